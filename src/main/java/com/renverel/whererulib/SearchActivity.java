/*
 * An Activity subclass with no behaviour of its own, holding only a log tag.
 */
package com.renverel.whererulib;

import android.app.Activity;

public class SearchActivity extends Activity {

	private static final String LOG_TAG = "SearchActivity";
}
