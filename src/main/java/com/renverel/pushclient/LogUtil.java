package com.renverel.pushclient;

/**
 * Utility class for creating log tags.
 */
public class LogUtil {
	/**
	 * The tag is the simple class name, so NotificationPacketListener.class gives
	 * "NotificationPacketListener".
	 */
	public static String makeLogTag(Class cls) {
		return cls.getSimpleName();
	}
}
