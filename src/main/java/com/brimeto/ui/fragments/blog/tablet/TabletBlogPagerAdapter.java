/*
 * Splits a growing list of blog posts into pager pages of four and builds one page fragment for
 * each position. It forwards post clicks to a weakly held callback. addPosts appends posts and
 * marks a pending load. After the pager's next update, finishUpdate reports onPagesLoaded once and
 * clears that mark. clearPosts empties the list, and getItemPosition makes the pager rebuild
 * fragments the manager still holds, so pages refill after a data change.
 */
package com.brimeto.ui.fragments.blog.tablet;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.brimeto.core.data.blog.BlogItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabletBlogPagerAdapter extends FragmentStatePagerAdapter implements TabletBlogPageFragment.OnBlogClickListener {
    FragmentManager fragmentManager;
    private ArrayList<BlogItem> posts;
    /**
     * Starts as a reference to null, so listener.get() can be called before setListener without a
     * null field.
     */
    private WeakReference<PagerCallback> listener = new WeakReference<>(null);
    private boolean dataLoaded = false;
    /**
     * Latest fragment built for each position, overwritten when getItem rebuilds that position.
     */
    private Map<Integer, TabletBlogPageFragment> fragmentsByPosition;

    public interface PagerCallback {
        void onPostSelected(BlogItem post);
        void onPagesLoaded();
    }

    public TabletBlogPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        posts = new ArrayList<>();
        fragmentsByPosition = new HashMap<>();
    }

    public void addPosts(ArrayList<BlogItem> newPosts) {
        posts.addAll(newPosts);
        notifyDataSetChanged();
        dataLoaded = true;
    }

    public void clearPosts(){
        posts.clear();
        notifyDataSetChanged();
    }

    public void setListener(PagerCallback listener) {
        this.listener = new WeakReference<>(listener);
    }

    // Each page shows up to four posts
    @Override
    public Fragment getItem(int position) {
        TabletBlogPageFragment  fragment = new TabletBlogPageFragment_();
        ArrayList<BlogItem> pagePosts = new ArrayList<>();
        for(int i = 0; i<4; i++){
            // Indices run from position*4 to position*4+3 and are skipped past the end. Example:
            // with 10 posts, position 2 gets indices 8 and 9 only.
            if(position*4+i<posts.size())
                pagePosts.add(posts.get(position*4+i));
        }
        fragment.setOnBlogClickListener(this);
        fragment.setBlogs(pagePosts);
        fragmentsByPosition.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        if(posts == null || posts.isEmpty())
            return 0;
        if(posts.size()<=4)
            return 1;
        // A non-zero fractional part adds one page for the remainder. Example: 10 posts gives 2.5
        // - 2 > 0, so 3 pages; 8 posts gives 2.0 - 2 = 0, so 2 pages.
        return (posts.size()/4f-posts.size()/4)>0? posts.size()/4+1 : posts.size()/4;
    }

    @Override
    public void onBlogClick(BlogItem post) {
        if (listener.get() != null)
            listener.get().onPostSelected(post);
    }

    @Override
    public int getItemPosition(Object object) {
        return fragmentManager.getFragments().contains(object)? POSITION_NONE : POSITION_UNCHANGED;
    }

    public Fragment getFragmentAt(int position) {
        return fragmentsByPosition.get(position);
    }


    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // The dataLoaded check and reset make one addPosts produce a single onPagesLoaded, even
        // though finishUpdate runs on every pager update.
        if (listener.get() != null && getCount() > 0 && dataLoaded) {
            listener.get().onPagesLoaded();
            dataLoaded = false;
        }
    }
}
