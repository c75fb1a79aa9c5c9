/*
 * Binds a list of square thumbnails for an article: positions below imagesCount show photos and
 * the remaining positions show videos, one for each URL. setData fills the fields and refreshes
 * the list, while clear empties them so that getItemCount becomes 0. getItemViewType selects the
 * holder class, and onBindViewHolder casts to the matching holder, loads its content and sets
 * margins that depend on the position. Tapping any item opens the photo gallery at that position
 * through NavigationActivity.
 */
package com.brimeto.ui.fragments.items.currentItem.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.VideoThumbnailView;

import java.util.ArrayList;

public class PhotoRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int PHOTO_VIEW = 0;
    private static final int VIDEO_VIEW = 1;

    /**
     * Pixel size requested when loading photo thumbnails; it does not affect the 240 dp layout
     * size set in onBindViewHolder.
     */
    private int height = CoreUtils.dpToPx(240.0);

    private ArrayList<String> videoUrls;
    private int imagesCount;
    private int videosCount;
    private int article;

    public void setData(int aImagesCount, ArrayList<String> aVideoUrls, int aArticleNo) {
        this.videoUrls = aVideoUrls;
        // A count of 0 or less becomes 1, so at least one photo position is always shown, for
        // example the article's first image.
        this.imagesCount = aImagesCount > 0 ? aImagesCount : 1;
        this.videosCount = aVideoUrls != null ? aVideoUrls.size() : 0;
        this.article = aArticleNo;
        notifyDataSetChanged();
    }

    public void setHeight(int aHeight) {
        this.height = aHeight;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == PHOTO_VIEW)
            return new PhotoViewHolder(new MMItemImageView(AppContextHolder.context));
        else
            return new VideoViewHolder(new VideoThumbnailView(AppContextHolder.context));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Each item gets a fixed 240 dp square with 16 dp margins. The first item has a 56 dp left
        // margin and the last item a 56 dp right margin, so a single item gets both.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(CoreUtils.dpToPx(240.0), CoreUtils.dpToPx(240.0));
        params.topMargin = CoreUtils.dpToPx(16.0);
        params.bottomMargin = CoreUtils.dpToPx(16.0);
        if (position == 0) {
            params.leftMargin = CoreUtils.dpToPx(56.0);
        } else {
            params.leftMargin = CoreUtils.dpToPx(16.0);
        }
        if (position == getItemCount() - 1) {
            params.rightMargin = CoreUtils.dpToPx(56.0);
        } else {
            params.rightMargin = CoreUtils.dpToPx(16.0);
        }


        // For video positions the URL index is position minus imagesCount: with 3 photos, position
        // 4 uses URL 1.
        if (getItemViewType(position) == PHOTO_VIEW) {
            ((PhotoViewHolder) holder).imageview.loadImage(article, position, height, height, true);
            ((PhotoViewHolder) holder).imageview.setLayoutParams(params);
        } else if (getItemViewType(position) == VIDEO_VIEW) {
            ((VideoViewHolder) holder).videoView.setVideoUrl(videoUrls.get(position - imagesCount));
            ((VideoViewHolder) holder).videoView.setLayoutParams(params);
        }

        // A new listener is set on each bind and captures this bind's position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the photo count and full URL list with the tapped position. For a video
                // position, the gallery's own page-change logic takes over from there.
                NavigationActivity.getInstance().showPhotoGallery(article, imagesCount, position, videoUrls, true);
            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        // Photos occupy the first imagesCount positions and videos follow.
        return position < imagesCount ? PHOTO_VIEW : VIDEO_VIEW;
    }

    @Override
    public int getItemCount() {
        return imagesCount + videosCount;
    }

    /**
     * Zeroing both counts makes getItemCount return 0 until setData is called again.
     */
    public void clear() {
        videoUrls = null;
        imagesCount = 0;
        videosCount = 0;
        article = 0;
        notifyDataSetChanged();
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        public MMItemImageView imageview;

        public PhotoViewHolder(MMItemImageView view) {
            super(view);
            imageview = view;
        }
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {
        public VideoThumbnailView videoView;

        public VideoViewHolder(VideoThumbnailView view) {
            super(view);
            videoView = view;
        }
    }
}
