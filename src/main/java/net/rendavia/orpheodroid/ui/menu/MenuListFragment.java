/*
 * Shows a list of menu shortcuts, each with an icon and a label, and tapping one opens another
 * screen of the app. The host activity must be a MenuActivity. onCreateView builds the list view
 * and its click handler, and setData then fills menuEntries from the site's configuration and
 * installs a fresh adapter. The adapter and the click handler both read menuEntries, so row
 * positions and list indexes always match. After a tap the chosen activity starts and the host is
 * asked to hide the list.
 */
package net.rendavia.orpheodroid.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.R;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.ui.bookmarks.BookmarksActivity;
import net.rendavia.orpheodroid.ui.news.NewsActivity;
import net.rendavia.orpheodroid.ui.score.ScoreActivity;

public class MenuListFragment extends Fragment {

    /**
     * The order of this list is the on-screen order, because the adapter and the click listener
     * both index it by row position.
     */
    private List<MenuEntry> menuEntries = new ArrayList<MenuEntry>();
    public boolean isHidden = false;
    private ListView listView;
    private Context mContext;
    /**
     * Kept from onAttach so the click handler can reach the host. Because the instance is
     * retained, this is replaced by the new host each time the fragment reattaches after a
     * configuration change.
     */
    private Activity menuActivity;
    private Site mSite;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // This context is used later to build the intents in setData and to inflate rows in the
        // adapter.
        mContext = inflater.getContext();
        View layout = inflater.inflate(R.layout.menu_list, container, false);
        listView = (ListView) layout.findViewById(R.id.menuListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int pos, long id) {
                // pos is the row index, which is also the index into menuEntries, because getCount
                // and getView read the same list.
                MenuEntry m = menuEntries.get(pos);
                // The chosen screen starts first, and then the host, cast to MenuActivity, hides
                // the list; a host of any other type fails that cast with a ClassCastException
                // after the activity has already started.
                startActivity(m.intent);

                ((MenuActivity) menuActivity).hideMenuList();
            }
        });
        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        menuActivity = activity;
        // Keeps this instance, with its entries and site, across the host's configuration changes
        // instead of creating a new one.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Needs onCreateView to have run first (listView, mContext) and the fragment to be attached
     * (getResources). Each call lists the enabled entries anew (the retained fragment is given
     * its data again when its host is recreated). The order is bookmarks, news, score.
     */
    public void setData(Site site) {

        mSite = site;
        // Clearing first stops repeated calls from appending duplicate rows.
        menuEntries.clear();

        //If bookmarks are enabled
        if (mSite.getConf().isBookmarksAvailable()) {
            MenuEntry m = new MenuEntry();
            m.text = getResources().getString(R.string.TabHost_BookmarksTitle);
            m.icon = getResources().getDrawable(R.drawable.tab_bookmark_on);
            Intent intent = new Intent(mContext, BookmarksActivity.class);
            m.intent = intent;
            menuEntries.add(m);
        }
        //If news are enabled and not set through tabs
        if (mSite.getConf().isNewsAvailable() && !getResources().getBoolean(R.bool.SiteUseTabs)) {
            // News gets a row only when the resources say the site does not use tabs. Example:
            // with bookmarks off, news on, SiteUseTabs false and score on, the list holds news at
            // row 0 and score at row 1.
            MenuEntry m = new MenuEntry();
            m.text = getResources().getString(R.string.TabHost_NewsTitle);
            m.icon = getResources().getDrawable(R.drawable.tab_news_on);
            Intent intent = new Intent(mContext, NewsActivity.class);
            // The base news address is passed under the key URL, which BrowserActivity's loader
            // reads and extends with a language page.
            intent.putExtra("URL", mSite.getConf().getNewsURL());
            // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an instance already in the task
            // rather than stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            m.intent = intent;
            menuEntries.add(m);
        }

        //If score is  enabled
        if (mSite.getConf().isScoreAvailable()) {
            MenuEntry m = new MenuEntry();
            m.text = getResources().getString(R.string.TabHost_ScoreTitle);
            m.icon = getResources().getDrawable(R.drawable.tab_score_on);
            Intent intent = new Intent(mContext, ScoreActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            m.intent = intent;
            menuEntries.add(m);
        }
        // A new adapter on each call makes the list redraw from the rebuilt entries.
        listView.setAdapter(new MenuListAdapter());
    }

    /**
     * Holds one row: its label, its icon, and the intent launched when the row is tapped.
     */
    private class MenuEntry {
        Drawable icon;
        String text;
        Intent intent;
    }

    private class MenuListAdapter extends BaseAdapter {
        public MenuListAdapter() {

        }

        public int getCount() {
            return ((menuEntries != null) ? menuEntries.size() : 0);
        }

        public MenuEntry getItem(int index) {
            return ((menuEntries != null) ? menuEntries.get(index) : null);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * When the list recycles a row, convertView is reused and menu_list_item is inflated only
         * the first time. Both text and icon are overwritten, so a recycled row shows none of its
         * old content.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.menu_list_item, parent, false);
            }

            TextView titleView = (TextView) row.findViewById(R.id.listText);
            titleView.setText(menuEntries.get(position).text);

            ImageView imageView = (ImageView) row.findViewById(R.id.listImage);
            imageView.setImageDrawable(menuEntries.get(position).icon);


            return row;
        }
    }
}
