/*
 * Registers a search recent-suggestions provider under AUTHORITY that records past search queries
 * only, with no second line.
 */
package com.renverel.whererulib;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSuggestions extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.renverel.whererulib.RecentSuggestions";
	public final static int MODE = DATABASE_MODE_QUERIES;
			
	public RecentSuggestions()
	{
		setupSuggestions(AUTHORITY, MODE);
	}
}
