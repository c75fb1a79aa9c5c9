/*
 * RecyclerView adapter for a staggered grid of blog posts followed by an optional progress footer.
 * addItems wraps posts in PostItem, decides which span the full width, and refreshes.
 * getItemViewType treats the position just past the last post as the footer, and getItemCount
 * counts it unless its visibility is GONE. onBindViewHolder sets span params and binds each
 * BlogPostView with this adapter as its delegate, so post clicks come back through onPostClicked
 * to the weakly held PostClickListener.
 */
package com.brimeto.ui.fragments.blog.postsList;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.ui.customViews.ListProgressBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements com.brimeto.ui.fragments.blog.postsList.BlogPostView.BlogPostClickListener {

    /**
     * View type codes compared in getItemViewType, onCreateViewHolder and onBindViewHolder.
     */
    private final int itemType = 0;
    private final int footerType = 1;
    private ArrayList<PostItem> items = new ArrayList<>();

    private int footerVisibility = View.VISIBLE;
    private WeakReference<PostClickListener> clickListener = new WeakReference<>(null);

    public interface PostClickListener {
        void onPostClick(BlogItem post, int position);
    }

    /**
     * Pairs a post with whether it spans all grid columns.
     */
    private class PostItem {
        BlogItem post;
        boolean big = false;
    }

    public PostsAdapter() {

    }

    public void addItems(ArrayList<BlogItem> blogItems) {
        int i = 0;
        for (BlogItem post : blogItems) {
            PostItem item = new PostItem();
            item.post = post;
            items.add(item);
        }

        // Sizes are recomputed over the whole list, not just the new posts, so indices 0, 5, 10
        // and so on stay big across appended pages; adding 3 posts to 4 existing ones gives
        // indices 4 to 6, and index 5, the second new post, becomes big.
        if (items.size() > 0) {

            // every fifth post, starting with the first, spans the full width
            for (PostItem item : items) {
                if (i % 5 == 0 || i == 0) {
                    item.big = true;
                } else {
                    item.big = false;
                }

                i++;
            }
        }

        notifyDataSetChanged();
    }

    public void setFooterVisibility(int visibility) {
        footerVisibility = visibility;
        notifyDataSetChanged();
    }

    /**
     * Unlike addItems, this does not notify the RecyclerView, so the cleared list appears only
     * after a later call that does, such as addItems or setFooterVisibility.
     */
    public void clearItems() {
        items.clear();
    }

    public void setClickListener(PostClickListener listener) {
        clickListener = new WeakReference<>(listener);
    }

    private class PostViewHolder extends RecyclerView.ViewHolder {

        BlogPostView postView;

        public PostViewHolder(View itemView) {
            super(itemView);
            postView = (BlogPostView) itemView;
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        ListProgressBarView footerView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerView = (ListProgressBarView) itemView;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer's index is items.size(); when the footer is GONE, getItemCount excludes that
        // index, so it is never requested.
        return position == items.size() ? footerType : itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == footerType) {
            // Both view kinds are created from the application context in AppContextHolder rather
            // than the parent's context.
            ListProgressBarView progressBarView = new ListProgressBarView(AppContextHolder.context);
            progressBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new FooterViewHolder(progressBarView);
        } else {
            BlogPostView postView = BlogPostView_.create(AppContextHolder.context);
            postView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new PostViewHolder(postView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Fresh staggered-grid params on every bind replace the plain params set at creation, so a
        // reused holder takes the span of its new position.
        StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (getItemViewType(position) == itemType) {

            params.setFullSpan(false);

            // Big posts span every column; the others take one column.
            if (items.get(position).big) {
                params.setFullSpan(true);
            }

            ((PostViewHolder)holder).postView.setLayoutParams(params);

            ((PostViewHolder)holder).postView.setIsBigSpan(items.get(position).big);
            ((PostViewHolder)holder).postView.bind(items.get(position).post, position);
            ((PostViewHolder)holder).postView.setDelegate(this);

        } else {
            // The footer always spans the full width, below all columns.
            params.setFullSpan(true);
            ((FooterViewHolder)holder).footerView.setLayoutParams(params);
            ((FooterViewHolder)holder).footerView.setVisibility(footerVisibility);
            ((FooterViewHolder)holder).footerView.setBackgroundColor(Color.parseColor("#ffe8e8e8"));
        }
    }

    @Override
    public int getItemCount() {
        // Post count plus one for the footer while it is VISIBLE or INVISIBLE; 7 posts give 8 with
        // the footer VISIBLE and 7 with it GONE.
        return items == null ? 0 : footerVisibility != View.GONE ? items.size() + 1 : items.size();
    }

    @Override
    public void onPostClicked(BlogItem post, int index) {
        // If the listener has already been collected, the click is dropped.
        if (clickListener.get() != null) {
            clickListener.get().onPostClick(post, index);
        }
    }
}
