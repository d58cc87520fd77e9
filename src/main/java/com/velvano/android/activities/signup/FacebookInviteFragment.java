/*
 * Shows the user's Facebook friends as a paged, multi-select list. FriendLoader fetches one page
 * of the Graph me/friends result per load and remembers the paging next link for the following
 * load. Each page is appended to a FriendCursor, an in-memory cursor over every friend loaded so
 * far, and the adapter is refreshed. Binding the last loaded row while the loading footer is
 * attached asks for another page, and the empty page sent once the end is reached removes the
 * footer. A select-all box checks or clears every row, and the invite button gathers the ids of
 * checked friends.
 */
package com.velvano.android.activities.signup;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.cache.HalloImageWorker;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import roboguice.fragment.RoboListFragment;

public class FacebookInviteFragment extends RoboListFragment implements View.OnClickListener,
LoaderManager.LoaderCallbacks<JsonElement> {
    @Inject private Facebook facebook;
    /**
     * Holds every friend loaded so far; onLoaderReset swaps in an empty one and points the adapter
     * at it.
     */
    private FriendCursor cursor;
    private SimpleCursorAdapter adapter;
    private Button inviteButton;
    private CheckedTextView selectBox;
    /**
     * Whether this footer is still attached decides if binding the last row asks for more pages;
     * it is removed once the loader reports no more friends.
     */
    private View loadingFooter;
    private HalloImageWorker iWork;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cursor = new FriendCursor();
        iWork = new HalloImageWorker(getActivity());
    }

    @Override
    public Loader<JsonElement> onCreateLoader(int id, Bundle args) {
        return new FriendLoader(getActivity(), facebook);
    }

    @Override
    public void onLoadFinished(Loader<JsonElement> loader, JsonElement data) {
        // Null arrives when a request failed or a page had no data member; nothing is added and
        // the footer stays.
        if (data != null) {
            JsonArray friends = data.getAsJsonArray();
            // An empty array is what onStartLoading delivers once the last page has been seen,
            // though a page holding no friends also lands here.
            if (friends.size() == 0)
                // All friends have been loaded, remove the loader FooterView.
                getListView().removeFooterView(loadingFooter);
            else {
                cursor.addFriends(friends);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<JsonElement> loader) {
        if (getView() == null)
            return;
        ListView list = getListView();
        // The footer may have been removed at the end of the previous run, so it is restored to
        // let paging begin again.
        if (getListView().getFooterViewsCount() == 0)
            list.addFooterView(loadingFooter);
        cursor = new FriendCursor();
        adapter.swapCursor(cursor);
        loader.startLoading();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.boarding_facebook_invite, container, false);
        inviteButton = (Button) v.findViewById(R.id.boarding_facebook_invite_button);
        selectBox = (CheckedTextView) v.findViewById(R.id.boarding_facebook_invite_select_button);
        loadingFooter = inflater.inflate(R.layout.world_message_loading_row, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = getListView();
        // The footer is added before setAdapter, which older Android releases require for footer
        // views.
        list.addFooterView(loadingFooter);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Each name in columns is looked up in FriendCursor and shown in the view id at the same
        // index: name in contact_name, picture in contact_image. The adapter also relies on the
        // cursor's _id column.
        String[] columns = new String[] { "name", "picture" };
        adapter = new SimpleCursorAdapter(
                getActivity(), R.layout.boarding_facebook_invite_row, cursor, columns,
                new int[] { R.id.contact_name, R.id.contact_image }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                // Only the last loaded row triggers a fetch, and only while the footer shows that
                // more pages may exist; with 10 friends loaded, binding row 9 starts the next
                // page.
                if (cursor.isLast() && getListView().getFooterViewsCount() > 0)
                    // Only call loader when it is about to go empty.
                    getLoaderManager().getLoader(0).startLoading();
            }

            @Override
            public void setViewImage(ImageView v, String value) {
                // The picture column holds a URL string, so it goes to the image worker instead of
                // the default ImageView handling.
                iWork.loadImage(value, v);
            }
        };
        list.setAdapter(adapter);
        selectBox.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        // startLoading runs the loader's onStartLoading, which fetches a page or, after the end,
        // delivers an empty array.
        getLoaderManager().initLoader(0, null, this).startLoading();
    }
    
    @Override
    public void onClick(View v) {
        ListView list = getListView();
        // The list count includes the footer row, so it can be one more than the cursor's count.
        int len = list.getCount();        
        if (v == selectBox) {
            selectBox.toggle();
            boolean checked = selectBox.isChecked();
            for (int i = 0; i < len; i++)
                list.setItemChecked(i, checked);
        }
        else if (v == inviteButton) {
            SparseBooleanArray pos = list.getCheckedItemPositions();
            ArrayList<Long> selectedUsers = new ArrayList<Long>(len);
            for (int i = 0; i < len; i++)
                if (pos.get(i) && i < cursor.getCount()) {
                    cursor.moveToPosition(i);
                    selectedUsers.add(cursor.getLong(2));
                }
        }
    }

    /**
     * Presents the loaded friends' JSON objects as cursor rows with columns _id, name, id and
     * picture, reading each value on demand.
     */
    private static class FriendCursor extends AbstractCursor {
        private static final String[] columns = new String[] { "_id", "name", "id", "picture" };
        private JsonArray friendArray;

        public FriendCursor(){
            friendArray = new JsonArray();
        }

        public void addFriends(JsonArray friends) {
            friendArray.addAll(friends);
            onChange(true);
        }

        @Override
        public String[] getColumnNames() {
            return columns;
        }

        @Override
        public int getCount() {
            return friendArray.size();
        }

        /**
         * Column 0 returns the row position, which serves as _id; columns 1 to 3 read the name, id
         * and picture members of the friend at mPos, and any other index gives null. For a friend
         * with id "1234" at row 2, get(0) is 2 and get(2) is 1234L.
         */
        public Object get(int column) {
            Object o;
            if (column == 0)
                o = mPos;
            else {
                JsonObject friend = friendArray.get(mPos).getAsJsonObject();
                if (column == 1)
                    o = friend.get("name").getAsString();
                else if (column == 2)
                    o = friend.get("id").getAsLong();
                else if (column == 3)
                    o = friend.get("picture").getAsString();
                else
                    o = null;
            }
            return o;
        }

        @Override
        public String getString(int column) {
            return String.valueOf(get(column));
        }

        @Override
        public short getShort(int column) {
            // The numeric getters parse strings and narrow numbers, so getInt(0) gives the row
            // position; a non-numeric string such as a name throws NumberFormatException.
            Object value = get(column);
            return (value instanceof String) ? Short.valueOf((String) value) : ((Number) value).shortValue();
        }

        @Override
        public int getInt(int column) {
            Object value = get(column);
            return (value instanceof String) ? Integer.valueOf((String) value) : ((Number) value).intValue();
        }

        @Override
        public long getLong(int column) {
            Object value = get(column);
            return (value instanceof String) ? Long.valueOf((String) value) : ((Number) value).longValue();
        }

        @Override
        public float getFloat(int column) {
            Object value = get(column);
            return (value instanceof String) ? Float.valueOf((String) value) : ((Number) value).floatValue();
        }

        @Override
        public double getDouble(int column) {
            Object value = get(column);
            return (value instanceof String) ? Double.valueOf((String) value) : ((Number) value).doubleValue();
        }

        @Override
        public boolean isNull(int column) {
            return get(column) == null;
        }
    }

    /**
     * Loads one page of friends per load: the first through the Facebook client, later ones from
     * the stored paging next URL. deliverResult keeps the paging state and passes on just the data
     * array.
     */
    private static class FriendLoader extends AsyncTaskLoader<JsonElement> {
        private Facebook facebook;
        /**
         * Null until a page with a paging next link is delivered; it decides which request
         * loadInBackground makes.
         */
        private String nextPage = null;
        /**
         * Set once a page arrives with no next link; from then on starting the loader yields an
         * empty array instead of a request.
         */
        private boolean endReached = false;

        public FriendLoader(Context context, Facebook facebook) {
            super(context);
            this.facebook = facebook;
        }

        @Override
        public JsonElement loadInBackground() {
            try {
                if (nextPage == null) {
                    // First page to be loaded
                    Bundle params = new Bundle();
                    params.putString("fields", "id,name,picture");
                    params.putString("limit", "10");
                    String response = facebook.request("me/friends", params);
                    JsonParser parser = new JsonParser();
                    return parser.parse(response);
                }
                URL url = new URL(nextPage);
                JsonParser parser = new JsonParser();
                InputStreamReader reader = new InputStreamReader(url.openStream());
                try {
                    return parser.parse(reader);
                } finally {
                    reader.close();
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }
            // Request errors are swallowed and reported as a null result.
            return null;
        }

        @Override
        protected void onStartLoading () {
            // Do not reload old data.
            if (endReached)
                super.deliverResult(new JsonArray());
            else
                forceLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            // Clearing nextPage makes the next load start again from the first page.
            nextPage = null;
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public void deliverResult(JsonElement data) {
            if (data == null) {
                super.deliverResult(null);
                return;
            }
            JsonObject result = data.getAsJsonObject();
            // A response without a paging member is treated as having no next link.
            JsonObject paging = result.has("paging") ? result.get("paging").getAsJsonObject() : new JsonObject();
            if (paging.has("next")) {
                String newPage = paging.get("next").getAsString();
                // Drop the result if the next page link did not advance.
                if (newPage.equals(nextPage))
                    return;
                nextPage = newPage;
            } else
                endReached = true;
            // Only the data array goes to onLoadFinished, or null when the page has none.
            super.deliverResult(result.get("data"));
        }
    }
}
