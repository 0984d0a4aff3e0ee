/*
 * Search suggestion provider that records recent query strings under a fixed authority.
 */
package pt.teldenex.Fastories.utils;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "pt.teldenex.Fastories.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        // This must run in the constructor, before the provider serves any query.
        setupSuggestions(AUTHORITY, MODE);

    }
}
