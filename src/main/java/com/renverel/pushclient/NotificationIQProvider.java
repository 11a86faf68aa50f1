/*
 * Builds a NotificationIQ from the parser that Smack hands over at the opening notification tag.
 * It walks the children and stops on the matching end tag.
 */
package com.renverel.pushclient;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses <notification xmlns="androidpn:iq:notification"> into a NotificationIQ. Smack sets the
 * IQ attributes (id, to, from, type) itself afterwards.
 */
public class NotificationIQProvider implements IQProvider {

	public NotificationIQProvider() {
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {

		NotificationIQ notification = new NotificationIQ();
		// Runs until the closing notification tag, leaving the parser on it. nextText consumes
		// each child's text and its end tag. Children with other names are passed over, and a
		// repeated child overwrites the earlier value.
		for (boolean done = false; !done;) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("id".equals(parser.getName())) {
					notification.setId(parser.nextText());
				} else if ("apiKey".equals(parser.getName())) {
					notification.setApiKey(parser.nextText());
				} else if ("title".equals(parser.getName())) {
					notification.setTitle(parser.nextText());
				} else if ("message".equals(parser.getName())) {
					notification.setMessage(parser.nextText());
				} else if ("uri".equals(parser.getName())) {
					notification.setUri(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& "notification".equals(parser.getName())) {
				done = true;
			}
		}

		return notification;
	}

}
