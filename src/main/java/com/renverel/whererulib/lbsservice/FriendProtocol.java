/*
 * Sends friend and tracker-sharing requests to the location service and reports each outcome
 * twice: as a FRIEND_OK or FRIEND_FAILED return value, and as a message posted through
 * Util.sendMessage to the caller's Handler. Every method builds a request with LBSHttpRequest,
 * runs it on the shared client from LBSHttpClient, reads the whole response body, then branches on
 * the HTTP status. A connect timeout posts 9 and any other execution failure posts 10, whatever
 * the operation. Later failures post the operation's own failure code, with the server's error
 * code in the Bundle when the status is not 200. Each call blocks until the body is read.
 */
package com.renverel.whererulib.lbsservice;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.renverel.whererulib.Util;
import com.renverel.whererulib.WhereRUApplication;
import com.renverel.whererulib.tools.Friends;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendProtocol {
	/**
	 * These are the return values of every method here; the Handler message carries the detail.
	 */
	public static int FRIEND_OK = 0;
	public static int FRIEND_FAILED = -1;

	private static final String LOG_TAG = "FriendProtocol";

	/**
	 * PUTs a JSON body holding friendUserName and verifyInfo, for example
	 * {"friendUserName":"u1","verifyInfo":"hi"}. It posts 101 on HTTP 200 and 100 on every failure
	 * except the two request-execution cases.
	 */
	public static int addFriend(String userName, String authInfo, Handler handler) {
		String url = "http://api.lbs-host.example:80/lbs/rest/friends.json";
		HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
		
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("friendUserName", userName);
			jsobj.put("verifyInfo", authInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			// In org.json, put throws only for a null key or a non-finite number, neither possible
			// with these fixed keys and string values, so this branch only satisfies the checked
			// exception.
			Util.sendMessage(handler, 100, null);
			return FRIEND_FAILED;
		}
		
		HttpEntity entity;
		try {
			// UTF-8 is a charset every Java platform must support, so the encoding exception below
			// cannot occur in practice.
			entity = new StringEntity(jsobj.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 100, null);
			return FRIEND_FAILED;
		}
		
		httpPut.setEntity(entity);

		Log.d(LOG_TAG, "addFriend url: " + url + " put body: " + jsobj.toString());

		HttpResponse httpResponse;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(httpPut);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 9,
					null);
			return FRIEND_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			Util.sendMessage(handler, 10, null);
			return FRIEND_FAILED;
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();

		String ret = "";
		try {
			// The body is read before the status is checked, so a non-200 reply can still be
			// searched for a server error code.
			ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 100, null);
			return FRIEND_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 100, null);
			return FRIEND_FAILED;
		}

		Log.d(LOG_TAG, "addFriend httpcode:" + statusCode + "; response:" + ret);

		// Only status 200 counts as success; any other status, including other 2xx codes such as
		// 201 or 204, takes the failure branch.
		if (HttpStatus.SC_OK == statusCode) {
			Util.sendMessage(handler, 101, null);
			return FRIEND_OK;
		} else {
			Bundle data = new Bundle();
			// LBSError.getErrorCode falls back to 6 when the body has no usable error_code, so the
			// Bundle always carries an int under this key.
			data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));

			Util.sendMessage(handler, 100, data);
			return FRIEND_FAILED;
		}
	}
	
	/**
	 * Issues a DELETE for the user id placed in the path, with no body. It tests for failure
	 * first, posting 102 on any non-200 status and 103 on 200.
	 */
	public static int deleteFriend(int userId, Handler handler) {
		String url = "http://api.lbs-host.example:80/lbs/rest/friends/" + userId + ".json";
		HttpDelete httpdel = LBSHttpRequest.getHttpDelete(url);
		
		Log.d(LOG_TAG, "deleteFriend url:" + url);
		
		HttpResponse httpResponse;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(httpdel);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 9,
					null);
			return FRIEND_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			Util.sendMessage(handler, 10, null);
			return FRIEND_FAILED;
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();

		String ret = "";
		try {
			ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 102, null);
			return FRIEND_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 102, null);
			return FRIEND_FAILED;
		}

		Log.d(LOG_TAG, "deleteFriend httpcode:" + statusCode + "; response:" + ret);

		if (HttpStatus.SC_OK != statusCode) {
			Bundle data = new Bundle();
			data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
			
			Util.sendMessage(handler, 102, data);
			return FRIEND_FAILED;
		} else {
			Util.sendMessage(handler, 103, null);
			return FRIEND_OK;
		}
	}
	
	/**
	 * Answers a pending request from requesterId with a body like {"accept":true} or
	 * {"accept":false}. A refusal and an acceptance both post 105 when the server replies 200, so
	 * the caller must remember which one it sent.
	 */
	public static int acceptFriend(int requesterId, boolean isAccepted, Handler handler) {
		String url = "http://api.lbs-host.example:80/lbs/rest/friends/" + requesterId + "/accept.json";
		
		HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
		
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("accept", isAccepted);
		} catch (JSONException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 104, null);
			return FRIEND_FAILED;
		}
		
		HttpEntity entity;
		try {
			entity = new StringEntity(jsobj.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 104, null);
			return FRIEND_FAILED;
		}
		
		httpPut.setEntity(entity);

		Log.d(LOG_TAG, "acceptFriend url: " + url + " put body: " + jsobj.toString());

		HttpResponse httpResponse;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(httpPut);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 9,
					null);
			return FRIEND_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			Util.sendMessage(handler, 10, null);
			return FRIEND_FAILED;
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();

		String ret = "";
		try {
			ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 104, null);
			return FRIEND_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 104, null);
			return FRIEND_FAILED;
		}

		Log.d(LOG_TAG, "acceptFriend httpcode:" + statusCode + "; response:" + ret);

		if (HttpStatus.SC_OK != statusCode) {
			Bundle data = new Bundle();
			data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
			
			Util.sendMessage(handler, 104, data);
			return FRIEND_FAILED;
		} else {
			Util.sendMessage(handler, 105, null);
			return FRIEND_OK;
		}
	}
	
	/**
	 * PUTs the given user ids as a JSON array, so userIds {3, 7} becomes {"userIds":[3,7]}. A null
	 * array sends an empty list rather than failing.
	 */
	public static int share(int trackerId, int[] userIds, Handler handler) {
		String url = "http://api.lbs-host.example:80/lbs/rest/trackers/" + trackerId + "/smartShare.json";
		
		HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
		
		JSONObject jsobj = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			if (null != userIds) {
				for (int i = 0; i < userIds.length; i++)
					array.put(userIds[i]);
			}
			jsobj.put("userIds", array);
		} catch (JSONException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 106, null);
			return FRIEND_FAILED;
		}
		
		HttpEntity entity;
		try {
			entity = new StringEntity(jsobj.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 106, null);
			return FRIEND_FAILED;
		}
		
		httpPut.setEntity(entity);

		Log.d(LOG_TAG, "share url: " + url + " put body: " + jsobj.toString());

		HttpResponse httpResponse;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(httpPut);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 9,
					null);
			return FRIEND_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			Util.sendMessage(handler, 10, null);
			return FRIEND_FAILED;
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();

		String ret = "";
		try {
			ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 106, null);
			return FRIEND_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 106, null);
			return FRIEND_FAILED;
		}

		Log.d(LOG_TAG, "share httpcode:" + statusCode + "; response:" + ret);

		if (HttpStatus.SC_OK != statusCode) {
			Bundle data = new Bundle();
			data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
			
			Util.sendMessage(handler, 106, data);
			return FRIEND_FAILED;
		} else {
			Util.sendMessage(handler, 107, null);
			return FRIEND_OK;
		}
	}
	
	// userIds is not sent; the body always carries a null list
	public static int cancelShare(int trackerId, int[] userIds, Handler handler) {
		// Reuses share's message codes 106 and 107, so a handler tells the two apart only by the
		// com.renverel.whererulib.trackerid int that this method adds to its success Bundle.
		String url = "http://api.lbs-host.example:80/lbs/rest/trackers/" + trackerId + "/shareCancel.json";
		
		HttpPut httpPut = LBSHttpRequest.getHttpPut(url);
		
		JSONObject jsobj = new JSONObject();
		try {
			// JSONObject.NULL makes the body contain "userIds":null; putting a plain Java null
			// would remove the key from the object instead.
			jsobj.put("userIds", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 106, null);
			return FRIEND_FAILED;
		}
		
		HttpEntity entity;
		try {
			entity = new StringEntity(jsobj.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 106, null);
			return FRIEND_FAILED;
		}
		
		httpPut.setEntity(entity);

		Log.d(LOG_TAG, "cancel share url: " + url + " put body: " + jsobj.toString());

		HttpResponse httpResponse;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(httpPut);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 9,
					null);
			return FRIEND_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			Util.sendMessage(handler, 10, null);
			return FRIEND_FAILED;
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();

		String ret = "";
		try {
			ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 106, null);
			return FRIEND_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 106, null);
			return FRIEND_FAILED;
		}

		Log.d(LOG_TAG, "cancel share httpcode:" + statusCode + "; response:" + ret);

		if (HttpStatus.SC_OK != statusCode) {
			Bundle data = new Bundle();
			data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
			
			Util.sendMessage(handler, 106, data);
			return FRIEND_FAILED;
		} else {
			Bundle data = new Bundle();
			data.putInt("com.renverel.whererulib.trackerid", trackerId);
			
			Util.sendMessage(handler, 107, data);
			return FRIEND_OK;
		}
	}

	/**
	 * Fetches the friend list, parses it with UserInfoResult and also stores it through
	 * Friends.updateFriendsList, so the local copy is refreshed as a side effect of every
	 * successful call.
	 */
	public static int getFriendList(Handler handler) {
		String url = "http://api.lbs-host.example:80/lbs/rest/friends.json?includeSticker=false";
		Log.d(LOG_TAG, "getfriend url: " + url);

		HttpGet get = LBSHttpRequest.getHttpGet(url);
		HttpResponse httpResponse;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(get);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 9,
					null);
			return FRIEND_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			Util.sendMessage(handler, 10, null);
			return FRIEND_FAILED;
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();

		String ret = "";
		try {
			ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 108,
					null);
			return FRIEND_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 108,
					null);
			return FRIEND_FAILED;
		}

		Log.d(LOG_TAG, "getfriendlist httpcode:" + statusCode + "; response:"
				+ ret);
		
		// One Bundle serves both branches, carrying the error code on failure or the parsed list
		// on success.
		Bundle data = new Bundle();
		if (HttpStatus.SC_OK != statusCode) {
			data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
			
			Util.sendMessage(handler, 108,
					data);
			return FRIEND_FAILED;
		} else {
			UserInfoResult friendList = new UserInfoResult(ret);
			friendList.Parse();
			
			// An empty list clears the stored copy by passing null and posts 109 with no Bundle,
			// so the list key is present only when at least one friend came back.
			if (friendList.getCount() == 0) {
				Friends.updateFriendsList(WhereRUApplication.getApplication(), null);
				Util.sendMessage(handler, 109, null);
			}
			else {
				data.putParcelableArrayList("com.renverel.whererulib.friendlist", friendList.getUserInfoList());
				
				Friends.updateFriendsList(WhereRUApplication.getApplication(), friendList.getUserInfoList());
				Util.sendMessage(handler, 109, data);
			}
			
			return FRIEND_OK;
		}
	}
	
	/**
	 * Same flow as getFriendList, but for the users a tracker is shared with, and nothing is
	 * stored locally. 110 signals success, with the list attached only when it is non-empty, and
	 * 111 signals failure.
	 */
	public static int getSharedFriendList(int trackerId, Handler handler) {
		String url = "http://api.lbs-host.example:80/lbs/rest/trackers/" + trackerId + "/shareFriends.json";
		Log.d(LOG_TAG, "getSharedFriendList url: " + url);

		HttpGet get = LBSHttpRequest.getHttpGet(url);
		HttpResponse httpResponse;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(get);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 9,
					null);
			return FRIEND_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			Util.sendMessage(handler, 10, null);
			return FRIEND_FAILED;
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();

		String ret = "";
		try {
			ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 111, null);
			return FRIEND_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 111, null);
			return FRIEND_FAILED;
		}

		Log.d(LOG_TAG, "getSharedFriendList httpcode:" + statusCode + "; response:"
				+ ret);
		
		Bundle data = new Bundle();
		if (HttpStatus.SC_OK != statusCode) {
			data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
			
			Util.sendMessage(handler, 111, data);
			return FRIEND_FAILED;
		} else {
			UserInfoResult friendList = new UserInfoResult(ret);
			friendList.Parse();
			
			if (friendList.getCount() == 0) {
				Util.sendMessage(handler, 110, null);
			}
			else {
				data.putParcelableArrayList("com.renverel.whererulib.friendlist", friendList.getUserInfoList());
				
				Util.sendMessage(handler, 110, data);
			}
			return FRIEND_OK;
		}
	}
	
	/**
	 * Lists the trackers a friend shares, reduced to their ids; 112 is posted on success and 113
	 * on failure.
	 */
	public static int getSharedTrackersList(int friendUserId, Handler handler) {
		String url = "http://api.lbs-host.example:80/lbs/rest/friends/" + friendUserId + "/trackers.json";
		Log.d(LOG_TAG, "getSharedTrackersList url: " + url);

		HttpGet get = LBSHttpRequest.getHttpGet(url);
		HttpResponse httpResponse;
		try {
			httpResponse = LBSHttpClient.getHttpClient().execute(get);
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 9,
					null);
			return FRIEND_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			Util.sendMessage(handler, 10, null);
			return FRIEND_FAILED;
		}

		int statusCode = httpResponse.getStatusLine().getStatusCode();

		String ret = "";
		try {
			ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 113, null);
			return FRIEND_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			Util.sendMessage(handler, 113, null);
			return FRIEND_FAILED;
		}

		Log.d(LOG_TAG, "getSharedTrackersList httpcode:" + statusCode + "; response:"
				+ ret);
		
		Bundle data = new Bundle();
		if (HttpStatus.SC_OK != statusCode) {
			data.putInt("com.renverel.whererulib.errorCode", LBSError.getErrorCode(ret));
			
			Util.sendMessage(handler, 113, data);
			return FRIEND_FAILED;
		} else {
			TrackersResult trRes = new TrackersResult(ret);
			trRes.Parse();
			
			// No shared trackers yields 112 with no Bundle, so the id array exists only when at
			// least one tracker came back.
			if (trRes.getCount() == 0) {
				Util.sendMessage(handler, 112, null);
			}
			else {
				// Copies only trackerID from each parsed entry, in response order; two trackers
				// with ids 5 and 9 give the array [5, 9] under com.renverel.whererulib.trackerids.
				int[] tids = new int[trRes.getCount()];
				for (int i = 0; i < trRes.getCount(); i++)
					tids[i] = trRes.getTrackersList().get(i).trackerID;
				
				data.putIntArray("com.renverel.whererulib.trackerids", tids);
				
				Util.sendMessage(handler, 112, data);
			}
			return FRIEND_OK;
		}
	}
}
