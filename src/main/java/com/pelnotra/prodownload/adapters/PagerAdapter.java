/*
 * Backs the home screen's ViewPager. add appends a fragment class and its arguments, and getItem
 * builds a fragment from them by class name. instantiateItem and destroyItem keep mFragments in
 * step with the fragments the pager now holds, so getFragment can reach them. Titles come from the
 * MusicFragments constant at the same position, so pages must be added in that enum's order.
 */
package com.pelnotra.prodownload.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.ui.fragments.AlbumFragment;
import com.pelnotra.prodownload.ui.fragments.ArtistFragment;
import com.pelnotra.prodownload.ui.fragments.DownloadFragment;
import com.pelnotra.prodownload.ui.fragments.FavoriteFragment;
import com.pelnotra.prodownload.ui.fragments.LibraryFragment;
import com.pelnotra.prodownload.ui.fragments.SearchFragment;
import com.pelnotra.prodownload.ui.fragments.SongFragment;
import com.pelnotra.prodownload.utils.Lists;

import java.util.List;

/**
 * The home screen's pages, in the order they were added, and the fragments now showing them.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private final FragmentActivity mFragmentActivity;

    /**
     * mClasses and mParams are parallel lists: index n of each describes page n.
     */
    private final List<Class<? extends Fragment>> mClasses = Lists.newArrayList();

    private final List<Bundle> mParams = Lists.newArrayList();

    /**
     * Keyed by page position; holds only the pages now instantiated.
     */
    private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

    public PagerAdapter(final FragmentActivity fragmentActivity) {
        super(fragmentActivity.getSupportFragmentManager());
        mFragmentActivity = fragmentActivity;
    }

    public void add(final Class<? extends Fragment> className, final Bundle params) {
        mClasses.add(className);
        mParams.add(params);
        // Tells the pager the count grew so it can show the new page.
        notifyDataSetChanged();
    }

    /**
     * The page's fragment once the pager has made it, else null.
     */
    public Fragment getFragment(final int position) {
        return mFragments.get(position);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The base class may return a fragment the FragmentManager already holds instead of
        // calling getItem, so recording it here also catches restored pages.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        super.destroyItem(container, position, object);
        // From here on, getFragment returns null for this position until the pager makes the page
        // again.
        mFragments.remove(position);
    }

    @Override
    public Fragment getItem(final int position) {
        // Fragment.instantiate needs a public no-argument constructor on the class; the Bundle
        // becomes the fragment's arguments.
        return Fragment.instantiate(mFragmentActivity, mClasses.get(position).getName(), mParams.get(position));
    }

    @Override
    public int getCount() {
        return mClasses.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Example: position 2 reads LIBRARY's title, page_library, whatever class was added at 2.
        return mFragmentActivity.getString(MusicFragments.values()[position].mTitle);
    }

    /**
     * The pages in the order the home screen shows them.
     */
    public enum MusicFragments {
        SEARCH(SearchFragment.class, R.string.page_search),
        DOWNLOAD(DownloadFragment.class, R.string.page_downloads),
        LIBRARY(LibraryFragment.class, R.string.page_library),
        FAVORITE(FavoriteFragment.class, R.string.page_favorites),
        SONG(SongFragment.class, R.string.page_songs),
        ARTIST(ArtistFragment.class, R.string.page_artists),
        ALBUM(AlbumFragment.class, R.string.page_albums);

        private final Class<? extends Fragment> mFragmentClass;

        private final int mTitle;

        private MusicFragments(final Class<? extends Fragment> fragmentClass, final int title) {
            mFragmentClass = fragmentClass;
            mTitle = title;
        }

        public Class<? extends Fragment> getFragmentClass() {
            return mFragmentClass;
        }
    }
}
