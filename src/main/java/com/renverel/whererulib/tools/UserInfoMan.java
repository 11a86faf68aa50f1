/*
 * Holds UserInfo, a user profile that Android can pass between components as a Parcelable;
 * writeToParcel and the Parcel constructor must handle the same fields in the same order.
 */
package com.renverel.whererulib.tools;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoMan {

	public static class UserInfo implements Parcelable{
		public int id;
		public int userId;
		public String userName = "";
		public String name = "";
		public String gender = "male";
		public String phoneNumber = "";
		public String email = "";
		public String birthday = "";
		public String address = "";
		public String stickerMimeType = "";
		public String stickerUrl = "";
		public byte[] clientSticker = null;
		public int stickerVer;
		public UserInfo(){

		}

		/**
		 * Field order must match writeToParcel exactly; reordering either side shifts every later
		 * field.
		 */
		UserInfo(Parcel source){
			id = source.readInt();
			userId = source.readInt();
			userName = source.readString();
			name = source.readString();
			gender = source.readString();
			phoneNumber = source.readString();
			email = source.readString();
			birthday = source.readString();
			address = source.readString();
			stickerMimeType = source.readString();
			stickerUrl = source.readString();
			// Pairs with writeByteArray, which stores the length before the bytes; a null array
			// comes back as null.
			clientSticker = source.createByteArray();
			stickerVer = source.readInt();
		}

		@Override
		public int describeContents() {
			// 0 declares that no file descriptors are carried in the parcel.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeInt(id);
			parcel.writeInt(userId);
			parcel.writeString(userName);
			parcel.writeString(name);
			parcel.writeString(gender);
			parcel.writeString(phoneNumber);
			parcel.writeString(email);
			parcel.writeString(birthday);
			parcel.writeString(address);
			parcel.writeString(stickerMimeType);
			parcel.writeString(stickerUrl);
			parcel.writeByteArray(clientSticker);
			parcel.writeInt(stickerVer);
		}
		
		/**
		 * Android looks up this static CREATOR field by name to rebuild UserInfo objects and
		 * arrays from a Parcel.
		 */
		public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>()
		{

			@Override
			public UserInfo createFromParcel(Parcel source) {
				return new UserInfo(source);
			}

			@Override
			public UserInfo[] newArray(int size) {
				return new UserInfo[size];
			}
				
		};
	}
	
}
