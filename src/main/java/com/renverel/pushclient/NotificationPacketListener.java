/*
 * Handles incoming XMPP notification packets: each NotificationIQ whose child element XML names
 * the androidpn notification namespace is acknowledged with a result IQ, relayed as a
 * permission-guarded SHOW_NOTIFICATION broadcast, then parsed, stored and shown through the
 * application. The packet title is read as an integer category, and the message body carries a
 * type code that picks how the stored item and the displayed text are built. The broadcast and the
 * handling run whether or not the acknowledgement could be sent.
 */
package com.renverel.pushclient;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renverel.whererulib.R;
import com.renverel.whererulib.WhereRUApplication;
import com.renverel.whererulib.lbsservice.NotificationMessage;
import com.renverel.whererulib.tools.Messages;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class NotificationPacketListener implements PacketListener {

	/**
	 * The tag is the simple class name, as built by LogUtil.
	 */
	private static final String LOGTAG = LogUtil
			.makeLogTag(NotificationPacketListener.class);

	/**
	 * Supplies both the context and, at each packet, the connection used for the acknowledgement.
	 */
	private final XmppManager xmppManager;
	
	/**
	 * Captured once from the manager when the listener is built.
	 */
	private Context mContext;
	
	public NotificationPacketListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
		mContext = this.xmppManager.getContext();
	}

	@Override
	public void processPacket(Packet packet) {
		Log.d(LOGTAG, "NotificationPacketListener.processPacket()...");
		Log.d(LOGTAG, "packet.toXML()=" + packet.toXML());

		// Any other packet type is only logged.
		if (packet instanceof NotificationIQ) {
			NotificationIQ notification = (NotificationIQ) packet;
			// A plain substring test on the serialized child element decides whether the packet is
			// handled.
			if(notification.getChildElementXML().contains("androidpn:iq:notification")) {
				String notificationId = notification.getId();
				String notificationApiKey = notification.getApiKey();
				String notificationTitle = notification.getTitle();
				String notificationMessage = notification.getMessage();
				String notificationUri = notification.getUri();
				
				// Create intent for the notification broadcast.
				Intent intent = new Intent("com.renverel.pushclient.SHOW_NOTIFICATION");
				intent.putExtra("NOTIFICATION_ID", notificationId);
				intent.putExtra("NOTIFICATION_API_KEY",
						notificationApiKey);
				intent.putExtra("NOTIFICATION_TITLE", notificationTitle);
				intent.putExtra("NOTIFICATION_MESSAGE",
						notificationMessage);
				intent.putExtra("NOTIFICATION_URI", notificationUri);
				// The result IQ answers the incoming notification and is built before the send is
				// tried.
				IQ result = NotificationIQ.createResultIQ(notification);
				// If sending throws, the catch prints the trace, broadcasts, handles the message
				// and returns, so the code after the try runs only on success; either way each
				// matching packet produces one broadcast.
				try{
					xmppManager.getConnection().sendPacket(result);
				}catch(Exception ex)
				{
					ex.printStackTrace();
					// Send broadcast
					mContext.sendBroadcast(intent, "com.renverel.whereru.permission.PUSH");
					// A title that is not a decimal integer makes parseInt throw
					// NumberFormatException out of processPacket, after the broadcast has already
					// been sent.
					HandleNotification(Integer.parseInt(notificationTitle), notificationMessage); 
					return;
				}

				// Send broadcast
				mContext.sendBroadcast(intent, "com.renverel.whereru.permission.PUSH");
				HandleNotification(Integer.parseInt(notificationTitle), notificationMessage); 
			}
		}
	}

	/**
	 * Parses the body, picks a branch by its message type, stores the item for most types and
	 * finally shows a title and body through the application.
	 */
	private void HandleNotification(int categoryId, String message) {
		NotificationMessage nomsg = new NotificationMessage(message);
		// Parse must run before any getter on nomsg is used below.
		nomsg.Parse(xmppManager.getContext());

		Messages.MessageItem msgItem = new Messages.MessageItem();

		// The item is filled before the branch is chosen; some branches set extra fields before
		// storing it.
		msgItem.userId = WhereRUApplication.getApplication().getUserId();
		msgItem.categoryId = categoryId;
		msgItem.msgid = nomsg.getMsgId();
		msgItem.datetime = nomsg.getTime();
		msgItem.message = message;

		Messages msgs = null;
		try {
			// If the message store cannot be opened, the method returns with nothing stored or
			// shown.
			msgs = new Messages();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Starting from empty lets the branches append with += as if assigning.
		String msgTitle = "";
		String msgBody = "";

		if (nomsg.getMsgType().equals("10101")){
			Log.d(LOGTAG, "notification add spot");
			msgs.Add(msgItem);
			
			// The empty string is passed as the format argument for the resource.
			msgTitle += mContext.getString(R.string.succeedaddtrackor, "");
			msgBody = mContext.getString(R.string.succeedaddtrackor, "");

			msgBody += "   name:" + nomsg.getName() + " control:"
					+ nomsg.getControlNumber() + " time:" + nomsg.getTime();
		} else if (nomsg.getMsgType().equals("10102")) {
			Log.d(LOGTAG, "notification delete spot");
			msgs.Add(msgItem);
			
			msgTitle += mContext.getString(R.string.succeeddeletetrackor, "");
			msgBody = mContext.getString(R.string.succeeddeletetrackor, "");

			msgBody += "   name:" + nomsg.getName() + " control:"
					+ nomsg.getControlNumber() + " time:" + nomsg.getTime();
		} else if (nomsg.getMsgType().equals("10201")) {
			Log.d(LOGTAG, "notification set contacts");
			
			// This type is not stored, yet a notification is still shown.
			msgTitle += mContext.getString(R.string.succeedsetcontacts, "");
			msgBody = mContext.getString(R.string.succeedsetcontacts, "");

			msgBody += "   guardian2:" + nomsg.getGuardian2() + " guardian3:"
					+ nomsg.getGuardian3() + " guardian4:" + nomsg.getGuardian4();
		} else if (nomsg.getMsgType().equals("30101")) {
			Log.d(LOGTAG, "notification fence alarm");
			msgs.Add(msgItem);
			
			msgTitle += mContext.getString(R.string.fence_alarm, "");

			if (nomsg.isEnterFenceAlarm())
				msgBody = nomsg.getTime() + "   trackID :" + nomsg.getTrackerID()
						+ " " + mContext.getString(R.string.fence_alarm_in);
			else
				msgBody = nomsg.getTime() + "   trackID :" + nomsg.getTrackerID()
						+ " " + mContext.getString(R.string.fence_alarm_out);

		} else if (nomsg.getMsgType().equals("30102")) {
			Log.d(LOGTAG, "notification fence alarm dismiss");
			msgs.Add(msgItem);
			
			msgTitle += mContext.getString(R.string.fence_alarm_dismiss, "");

			msgBody = nomsg.getTime() + "   trackID :" + nomsg.getTrackerID();
		} else if (nomsg.getMsgType().equals("10401")) {
			// This type closes the store and returns: nothing stored, nothing shown.
			msgs.close();
			return;
		} else if (nomsg.getMsgType().equals("30201")) {
			Log.d(LOGTAG, "notification lower battery");
			msgs.Add(msgItem);
			
			msgTitle += mContext.getString(R.string.lowbattery_label, "");

			msgBody = mContext.getString(R.string.lowbattery_label, "") + "   name:"
					+ nomsg.getName() + " time:" + nomsg.getTime();
		} else if (nomsg.getMsgType().equals("30202")) {
			Log.d(LOGTAG, "notification battery restore");
			msgs.Add(msgItem);
			
			msgTitle += mContext.getString(R.string.battery_restore, "");

			msgBody = mContext.getString(R.string.battery_restore, "") + "   name:"
					+ nomsg.getName() + " time:" + nomsg.getTime();
		} else if (nomsg.getMsgType().equals("10501")) {
			Log.d(LOGTAG, "gps state changed");
			msgs.Add(msgItem);

			if (nomsg.isGPSEnable()) {
				msgTitle += mContext.getString(R.string.gps_open, "");
				msgBody = mContext.getString(R.string.gps_open, "");
			} else {
				msgTitle += mContext.getString(R.string.gps_close, "");
				msgBody = mContext.getString(R.string.gps_close, "");
			}
			
			msgBody += "   name:" + nomsg.getName() + " control:"
					+ nomsg.getControlNumber() + " time:" + nomsg.getTime();
		} else if (nomsg.getMsgType().equals("10701")) {
			Log.d(LOGTAG, "saving state changed");
			// Same as above: the store is closed and nothing is stored or shown.
			msgs.close();
			return;
		} else if (nomsg.getMsgType().equals("10801")) {
			Log.d(LOGTAG, "mute state changed");
			msgs.Add(msgItem);

			if (nomsg.isMuteEnable()) {
				// A true mute flag selects the mutesetting_off text and false selects
				// mutesetting_on.
				msgTitle += mContext.getString(R.string.mutesetting_off, "");
				msgBody = mContext.getString(R.string.mutesetting_off, "");
			} else {
				msgTitle += mContext.getString(R.string.mutesetting_on, "");
				msgBody = mContext.getString(R.string.mutesetting_on, "");
			}
			
			msgBody += "   name:" + nomsg.getName() + " control:"
					+ nomsg.getControlNumber() + " time:" + nomsg.getTime();
		} else if (nomsg.getMsgType().equals("40101")) {
			Log.d(LOGTAG, "adding friend quest");
			// Friend requests are stored as unhandled, and the row id returned by Add is kept on
			// the item, narrowed to int.
			msgItem.status = Messages.STATUS_UNHANDLED;
			long n = msgs.Add(msgItem);
			// The row id returned by Add is kept on the item after a narrowing cast, so for
			// example a row id of 2147483648 would become -2147483648.
			msgItem.id = (int) n;
			Log.d(LOGTAG, "adding msg: " + n);

			msgTitle += nomsg.getUserName()
					+ mContext.getString(R.string.add_you_as_friend);

			msgBody = msgTitle + " time:" + nomsg.getTime();
		} else if (nomsg.getMsgType().equals("40102")) {
			Log.d(LOGTAG, "adding friend confirm");
			msgs.Add(msgItem);

			if (nomsg.isAccept()) {
				msgTitle += nomsg.getUserName()
						+ mContext.getString(R.string.accept_you_as_friend);
			} else {
				msgTitle += nomsg.getUserName()
						+ mContext.getString(R.string.reject_you_as_friend);
			}

			msgBody = msgTitle + " time:" + nomsg.getTime();
		} else if (nomsg.getMsgType().equals("40201")) {
			Log.d(LOGTAG, "tracker share");
			msgs.Add(msgItem);

			msgTitle += nomsg.getUserName()
					+ mContext.getString(R.string.share_his_device) + ": "
					+ nomsg.getName();

			msgBody = msgTitle + " time:" + nomsg.getTime();
		} else if(nomsg.getMsgType().equals("20101")){
			Log.d(LOGTAG, "welcome");
			msgs.Add(msgItem);
			msgTitle += nomsg.getUserName() + " "
					+ mContext.getString(R.string.welcome);

			msgBody = msgTitle + " time:" + nomsg.getTime();
		} else if(nomsg.getMsgType().equals("10901")){
			msgs.Add(msgItem);
			// The title comes straight from the parsed content, and the body repeats it with the
			// time.
			msgTitle = nomsg.getContent();
			
			msgBody = msgTitle + " time:" + nomsg.getTime();
		} else if(nomsg.getMsgType().equals("20201")){
			msgs.Add(msgItem);
			// This branch and the next show an empty title with only a body.
			msgTitle = "";
			
			msgBody = "God, Socket server does not work! time:" + nomsg.getTime();
		} else if(nomsg.getMsgType().equals("30301")){
			msgs.Add(msgItem);
			msgTitle = "";
			
			msgBody = nomsg.getName() + " " + "SOS Alarm!";
		}
		else {
			// Unknown types close the store and return without storing or showing anything.
			Log.d(LOGTAG, "Not supported notification");
			msgs.close();
			return;
		}

		// Every branch that falls through reaches this single close; the early returns close the
		// store themselves.
		msgs.close();

		// Each branch that reaches here produces exactly one notification.
		WhereRUApplication.getApplication().showNotification(msgTitle,
				msgBody);

	}
}
