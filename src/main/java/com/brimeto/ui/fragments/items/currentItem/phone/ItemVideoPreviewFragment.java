/*
 * Shows a preview picture for one video of an item's gallery. It loads that video's YouTube
 * thumbnail and sets it as the background of an image view, and a tap opens the full gallery. The
 * host first calls setImageForVideos, or the values come back from saved state, and then
 * onViewCreated creates a YouTubeThumbnailView and initializes it with the API key. The listener
 * stores the loader it receives, picks the video and asks for its thumbnail. The loaded drawable
 * is copied onto the image view, the progress bar is hidden, and onDestroyView releases the
 * loader.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.Keystore;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.BaseFragment;

import java.util.ArrayList;

public class ItemVideoPreviewFragment extends BaseFragment {

    private static final String TAG = ItemVideoPreviewFragment.class.getSimpleName();

    private ImageView itemImage;
    private int articleId;
    /**
     * imageIndex is this page's position among imageCount gallery entries. The listener's index
     * arithmetic treats the video list as filling the last entries of that range.
     */
    private int imageIndex;
    private int imageCount;

    private ArrayList<String> arrayListVideos;

    private CustomProgressBar progressBarForVideoPreview;

    private YouTubeThumbnailView thumbnailView;

    private YouTubeThumbnailLoader thumbnailLoader;

    /**
     * Runs when the thumbnail view finishes initializing. On success it owns the loader until the
     * next success or until onDestroyView.
     */
    private YouTubeThumbnailView.OnInitializedListener listener = new YouTubeThumbnailView.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, final YouTubeThumbnailLoader youTubeThumbnailLoader) {
            // A repeated initialization hands over a new loader, so the previous one is released
            // first rather than kept alongside it.
            if (thumbnailLoader != null) {
                thumbnailLoader.release();
            }
            thumbnailLoader = youTubeThumbnailLoader;
            // The loader is stored before this check so that onDestroyView can release it even
            // when there is no video to load.
            if (arrayListVideos == null || arrayListVideos.isEmpty()) {
                return;
            }
            youTubeThumbnailLoader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
                @Override
                public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String videoId) {
                    Drawable image = youTubeThumbnailView.getDrawable();
                    if (itemImage != null) {
                        // View.setBackground exists only from API 16 (Jelly Bean), so older
                        // devices take the deprecated setBackgroundDrawable.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            itemImage.setBackground(image);
                        } else {
                            itemImage.setBackgroundDrawable(image);
                        }
                    }
                    // Hidden only on success; the error callback just logs, so the indicator stays
                    // visible.
                    if(progressBarForVideoPreview != null) progressBarForVideoPreview.setVisibility(View.GONE);
                }

                @Override
                public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
                    CoreUtils.logDebug(TAG, "Произошла ошибка");
                }
            });

            try {
                // Maps the gallery position to a list index, with videos at the end of the
                // gallery. With imageCount 5, two videos and imageIndex 4, the index is 4 - (5 -
                // 2) = 1, the second video. An index outside the list throws and is caught below.
                String videoId = BasketUtils.extractYoutubeId(arrayListVideos.get(imageIndex - (imageCount - arrayListVideos.size())));
                CoreUtils.logDebug(TAG, "videoId is " + videoId);
                // No thumbnail is requested when no id can be extracted from the entry, so the
                // progress bar stays shown.
                if (videoId != null) {

                    youTubeThumbnailLoader.setVideo(videoId);
                }
            } catch (Exception e) {
                CoreUtils.logDebug(TAG, "Crash!!!!!");
            }
        }

        @Override
        public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
            CoreUtils.logDebug(TAG, "Произошла ошибка!!!!");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_video_preview_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Values passed to setImageForVideos do not survive recreation of the fragment, so they
        // are read back from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            articleId = savedInstanceState.getInt("articleId");
            imageIndex = savedInstanceState.getInt("imageIndex");
            imageCount = savedInstanceState.getInt("imageCount");
            arrayListVideos = savedInstanceState.getStringArrayList("arrayListVideos");
        }

        progressBarForVideoPreview = (CustomProgressBar) getSelfLayout().findViewById(R.id.progressBarForVideoPreview);
        progressBarForVideoPreview.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.SMALL);

        itemImage = (ImageView) getSelfLayout().findViewById(R.id.imageView_Videos);
        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().showPhotoGallery(articleId, imageCount, imageIndex, arrayListVideos, true);
            }
        });

        // Without videos no thumbnail is requested, and the image view keeps its layout
        // background.
        if (arrayListVideos != null && arrayListVideos.size() > 0) {
            progressBarForVideoPreview.setVisibility(View.VISIBLE);
            // Reused while the fragment still holds it. onDestroyView clears the reference, so a
            // new view is built for the next view hierarchy.
            if (thumbnailView == null) {
                thumbnailView = new YouTubeThumbnailView(AppContextHolder.context);
            }
            try {
                // The result arrives through listener; exceptions thrown directly by this call are
                // only logged.
                thumbnailView.initialize(Keystore.getYoutubeApiKey(), listener);
            } catch (Exception e) {
                CoreUtils.logDebug(TAG, "Произошла ошибка инициализации");
            }
        }
        itemImage.setTag(imageIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("articleId", articleId);
        outState.putInt("imageIndex", imageIndex);
        outState.putInt("imageCount", imageCount);
        outState.putStringArrayList("arrayListVideos", arrayListVideos);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled after release so that a later success callback does not release the same loader a
        // second time.
        if (thumbnailLoader != null) {
            thumbnailLoader.release();
            thumbnailLoader = null;
        }
        thumbnailView = null;
        itemImage.setOnClickListener(null);
    }

    /**
     * Must be called before the view is created, because onViewCreated reads these fields to
     * decide whether to load a thumbnail. The list is stored by reference.
     */
    public void setImageForVideos(ArrayList<String> stringArrayList, int _imageCount, int _imageIndex, int _articleId) {
        arrayListVideos = stringArrayList;
        imageIndex = _imageIndex;
        articleId = _articleId;
        imageCount = _imageCount;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public int getArticleId() {
        return articleId;
    }
}
