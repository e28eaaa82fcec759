/*
 * Supplies the menu pager's pages from a fixed list of fragments, in list order. When the site
 * does not use tabs, the pages registered under the list and keyboard tab titles are narrowed to
 * 88% of the pager's width, so part of the next page stays in view.
 */
package net.rendavia.orpheodroid.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;

import net.rendavia.orpheodroid.R;

public class MenuPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;
    /**
     * Maps a tab title string to that tab's page index; getPageWidth looks titles up from string
     * resources.
     */
    private HashMap<String, Integer> mTagTabIdPager;
    private Context mContext;

    public MenuPagerAdapter(FragmentManager fm, List<Fragment> fragments, HashMap<String, Integer> tagTabIdPager, Context context) {
        super(fm);
        this.fragments = fragments;
        mTagTabIdPager = tagTabIdPager;
        mContext = context;

    }


    @Override
    public Fragment getItem(int position) {


        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public float getPageWidth(int page) {

        Resources resources = mContext.getResources();

        // The null check must come first, because comparing a missing Integer with page unboxes it
        // and throws a NullPointerException. Example: if the list title maps to 2 and SiteUseTabs
        // is false, page 2 gets 0.88f; any other page falls through to the default width.
        if (mTagTabIdPager.get(mContext.getResources().getString(R.string.TabHost_ListTitle)) != null && mTagTabIdPager.get(mContext.getResources().getString(R.string.TabHost_ListTitle)) == page && !resources.getBoolean(R.bool.SiteUseTabs)) {

            return 0.88f;
        } else if (mTagTabIdPager.get(mContext.getResources().getString(R.string.TabHost_KeyboardTitle)) != null && mTagTabIdPager.get(mContext.getResources().getString(R.string.TabHost_KeyboardTitle)) == page && !resources.getBoolean(R.bool.SiteUseTabs)) {

            return 0.88f;
        } else {

            return super.getPageWidth(page);
        }
    }
}
