/*
 * Shows a YouTube video's thumbnail, with a progress bar while it loads. setVideoUrl starts
 * initializing the thumbnail view with the API key. On success the loader is kept, this view
 * listens for its result, and the video id taken from the URL is loaded. The progress bar hides on
 * load, on load error or on failed initialization. Detaching releases the loader and marks the
 * view so that reattaching initializes it again.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brimeto.BasketUtils;
import com.brimeto.Keystore;
import com.brimeto.databinding.ItemVideoPreviewViewBinding;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

/**
 * Gallery cell of one item video: the video's YouTube thumbnail with a play button.
 */
public class VideoThumbnailView extends FrameLayout implements YouTubeThumbnailView.OnInitializedListener,
        YouTubeThumbnailLoader.OnThumbnailLoadedListener {

    private final ItemVideoPreviewViewBinding binding;
    private String videoUrl;
    private YouTubeThumbnailLoader thumbnailLoader;
    /**
     * Set only when detaching released a loader; it tells onAttachedToWindow to initialize again.
     */
    private boolean reloadOnAttach;

    public VideoThumbnailView(Context context) {
        super(context);
        binding = ItemVideoPreviewViewBinding.inflate(LayoutInflater.from(context), this, true);
    }

    public void setVideoUrl(String url) {
        // A null or unchanged URL is ignored, so binding the same URL again does not reload the
        // thumbnail.
        if (url == null || url.equals(videoUrl)) {
            return;
        }
        videoUrl = url;
        binding.progressBarForVideoPreview.setVisibility(VISIBLE);
        binding.thumbView.initialize(Keystore.getYoutubeApiKey(), this);
    }

    public void setSize(int size) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Does nothing until the view has layout params.
        if (params != null) {
            params.width = size;
            params.height = size;
            setLayoutParams(params);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
        // Initializing again for a new URL hands over a new loader, so the old one is released
        // first.
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
        }
        thumbnailLoader = loader;
        loader.setOnThumbnailLoadedListener(this);
        String videoId = BasketUtils.extractYoutubeId(videoUrl);
        if (videoId != null) {
            loader.setVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) {
        binding.progressBarForVideoPreview.setVisibility(GONE);
    }

    @Override
    public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
        binding.progressBarForVideoPreview.setVisibility(GONE);
    }

    @Override
    public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason reason) {
        binding.progressBarForVideoPreview.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Initializes again only after a detach released the loader and no loader has been set
        // since.
        if (reloadOnAttach && thumbnailLoader == null && videoUrl != null) {
            reloadOnAttach = false;
            binding.progressBarForVideoPreview.setVisibility(VISIBLE);
            binding.thumbView.initialize(Keystore.getYoutubeApiKey(), this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
            thumbnailLoader = null;
            reloadOnAttach = true;
        }
    }
}
