// Stand-in for the YouTube Android Player API's YouTubeThumbnailView: an ImageView whose loader fetches nothing (no network).
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason);
    }

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The key is ignored and initialisation always succeeds, unlike the YouTube API, which can
     * report failure.
     */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubeThumbnailView.this, new YouTubeThumbnailLoader() {
                    private OnThumbnailLoadedListener loadedListener;

                    @Override
                    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
                        loadedListener = listener;
                    }

                    @Override
                    public void setVideo(String videoId) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (loadedListener != null) {
                                    loadedListener.onThumbnailError(YouTubeThumbnailView.this, YouTubeThumbnailLoader.ErrorReason.NETWORK_ERROR);
                                }
                            }
                        });
                    }

                    @Override
                    public void release() {
                        loadedListener = null;
                    }
                });
            }
        });
    }
}
