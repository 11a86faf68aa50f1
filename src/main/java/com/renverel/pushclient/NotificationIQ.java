/*
 * Carries one push notification as a Smack IQ. NotificationIQProvider fills its five string fields
 * from incoming XML, and getChildElementXML writes them back out in a fixed child order.
 */
package com.renverel.pushclient;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The push notification IQ: <notification xmlns="androidpn:iq:notification"> with the children
 * id, apiKey, title, message and uri.
 */
public class NotificationIQ extends IQ {

	/**
	 * The notification's own id element, filled from the <id> child. It is separate from the IQ
	 * packet attributes that Smack sets.
	 */
	private String id;

	private String apiKey;

	private String title;

	private String message;

	private String uri;

	public NotificationIQ() {
	}

	@Override
	public String getChildElementXML() {
		// Each child is written only when its field is non-null, so an unset field produces no
		// element at all. Values are passed through escapeForXML, so a message containing < or &
		// stays well-formed inside the stanza.
		StringBuilder buf = new StringBuilder();
		buf.append("<notification xmlns=\"androidpn:iq:notification\">");
		if (id != null) {
			buf.append("<id>").append(StringUtils.escapeForXML(id)).append("</id>");
		}
		if (apiKey != null) {
			buf.append("<apiKey>").append(StringUtils.escapeForXML(apiKey)).append("</apiKey>");
		}
		if (title != null) {
			buf.append("<title>").append(StringUtils.escapeForXML(title)).append("</title>");
		}
		if (message != null) {
			buf.append("<message>").append(StringUtils.escapeForXML(message)).append("</message>");
		}
		if (uri != null) {
			buf.append("<uri>").append(StringUtils.escapeForXML(uri)).append("</uri>");
		}
		buf.append("</notification>");
		return buf.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

}
