package app.feed.list;

import android.content.SearchRecentSuggestionsProvider;

import com.bein.sports.fulHD4k.R;

/** The recent searches offered as suggestions (authority: the app's package + ".suggestion.provider"). */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        setupSuggestions(R.class.getPackage().getName() + ".suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
