package com.velvano.android.activities.onetoone;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;

import com.velvano.android.R;
import com.velvano.android.activities.fragment.SearchableAddressListFragment;
import com.velvano.android.activities.fragment.SocialSuggestionListFragment;

import roboguice.activity.RoboFragmentActivity;

/**
 * The "address book" tab of the contacts screen: the invite button and the social suggestions
 * (SocialSuggestionListFragment) above the phone's contacts together with the user's contacts on
 * the service, shown by SearchableAddressListFragment.
 */
public class AddressBookActivity extends RoboFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.address_book_activity);
        if (getSupportFragmentManager().findFragmentById(R.id.address_book_list) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.address_book_suggestions, new SocialSuggestionListFragment())
                    .add(R.id.address_book_list, new SearchableAddressListFragment()).commit();
        }
    }

    @Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        // SearchAddressActivity reads "flag": 0 searches the address book.
        appData.putInt("flag", 0);
        startSearch(null, false, appData, false);
        return true;
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery,
                            Bundle appSearchData, boolean globalSearch) {
        SearchManager searchManager;
        // As a tab, the search manager is taken from the parent activity.
        if (isChild()) {
            searchManager = (SearchManager) getParent().getSystemService(Context.SEARCH_SERVICE);
        } else {
            searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        }
        searchManager.startSearch(initialQuery, selectInitialQuery, getComponentName(),
            appSearchData, globalSearch);
    }
}
