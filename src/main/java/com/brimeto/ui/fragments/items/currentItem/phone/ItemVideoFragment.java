/*
 * Plays one YouTube video for a product inside a child YouTubePlayerSupportFragment. The video URL
 * and page index arrive as arguments, and the video id is extracted from the URL in onCreate. The
 * player fragment is attached and initialized only while the page is visible to the user, and
 * hiding the page releases the player and removes the child. After a successful initialization the
 * video is either loaded, which starts playback, or only cued, depending on the flag given to
 * newInstance. The player is released on stop, on saving state and when the view is destroyed, and
 * the orientation request is reset then.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.brimeto.AppContextHolder;
import com.brimeto.Keystore;
import com.brimeto.R;
import com.brimeto.BasketUtils;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.BaseFragment;

public class ItemVideoFragment extends BaseFragment implements YouTubePlayer.OnInitializedListener {
    private final static String TAG = ItemVideoFragment.class.getSimpleName();

    /**
     * Id derived from videoURL in onCreate; while it is null, the player is initialized but no
     * video is loaded or cued.
     */
    private String videoId;
    public String videoURL;

    private YouTubePlayer mYoutubePlayer;
    private YouTubePlayerSupportFragment mYouTubePlayerSupportFragment;
    private int mIndex;
    /**
     * Read on each fresh initialization: true calls loadVideo, which starts playback, and false
     * calls cueVideo, which prepares the video without playing it.
     */
    public boolean needPlayVideoImmediately;
    private boolean isFullScreenMode;

    static ItemVideoFragment videoFragment;

    public static ItemVideoFragment newInstance(String videoURL, int index, boolean playVideo) {

        ItemVideoFragment itemVideoFragment = new ItemVideoFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        // Arguments are kept across fragment recreation, so onCreate can read the URL and index
        // again.
        args.putString("videoURL", videoURL);
        args.putInt("index", index);

        itemVideoFragment.setArguments(args);
        itemVideoFragment.needPlayVideoImmediately = playVideo;

        return itemVideoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // Missing keys give an empty URL and an index of -1.
            videoURL = args.getString("videoURL", "");
            mIndex = args.getInt("index", -1);
        }

        if (videoURL != null) {
            videoId = BasketUtils.extractYoutubeId(videoURL);
            CoreUtils.logDebug(TAG, "videoId is " + videoId);
        }

        mYouTubePlayerSupportFragment = new YouTubePlayerSupportFragment();
        // Initializing only when the page is visible stops off-screen pager pages from each
        // creating a player; hidden pages are set up later in setUserVisibleHint.
        if (getUserVisibleHint()) {
            mYouTubePlayerSupportFragment.initialize(Keystore.getYoutubeApiKey(), this);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_youtube_player, mYouTubePlayerSupportFragment);
            transaction.commit();
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming hidden releases the player and removes the child fragment, while becoming
        // visible adds the same child again and re-initializes, which leads back to
        // onInitializationSuccess; the visible branch needs the child that onCreate creates.
        if (!isVisibleToUser && mYoutubePlayer != null) {
            mYoutubePlayer.release();
            mYoutubePlayer = null;
            getChildFragmentManager().beginTransaction().remove(mYouTubePlayerSupportFragment).commit();
        }
        if (isVisibleToUser && mYouTubePlayerSupportFragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_youtube_player, mYouTubePlayerSupportFragment).commit();
            mYouTubePlayerSupportFragment.initialize(Keystore.getYoutubeApiKey(), ItemVideoFragment.this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Releases the player before state is saved, so a new player is initialized on return; any
        // exception is only logged, and in that case the super call is skipped too.
        try {
            outState.putString("videoURL", videoURL);
            outState.putInt("index", mIndex);

            if (mYoutubePlayer != null) {
                mYoutubePlayer.release();
            }
            mYoutubePlayer = null;
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            CoreUtils.logDebug("CheckCrash", "ItemVideoFragment onSaveInstanceState " + e.getLocalizedMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.item_video_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved values replace the ones read from the arguments in onCreate.
        if (savedInstanceState != null) {
            videoURL = savedInstanceState.getString("videoURL");
            mIndex = savedInstanceState.getInt("index");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null player, for example after onStop or onSaveInstanceState released it, starts a new
        // initialization.
        if (mYoutubePlayer == null) {
            restoreData();
        }
    }

    public void restoreData() {
        mYouTubePlayerSupportFragment.initialize(Keystore.getYoutubeApiKey(), ItemVideoFragment.this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // On phones, being in landscape leads to a request for sensor-driven portrait, while
        // tablets go back to following the sensor in any orientation.
        if (!CoreUtils.isTablet()) {
            if (AppContextHolder.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Removing the child and releasing the player may throw once the host is going away, and
        // any exception is only logged.
        try {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mYouTubePlayerSupportFragment);
            transaction.commit();
            if (mYoutubePlayer != null) {
                mYoutubePlayer.release();
            }
        } catch (Exception e) {
            CoreUtils.logDebug(TAG, "exception is" + e.toString());
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored) {
        try {
            // Only a fresh player, with restored false, is stored and set up; a restored player is
            // neither stored in mYoutubePlayer nor configured here.
            if (!restored) {
                mYoutubePlayer = youTubePlayer;
                if (!CoreUtils.isTablet()) {
                    mYoutubePlayer.setFullscreenControlFlags(1);
                }
                if (videoId != null) {
                    if (needPlayVideoImmediately) {
                        mYoutubePlayer.loadVideo(videoId);
                    } else {
                        mYoutubePlayer.cueVideo(videoId);
                    }
                }

                mYoutubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(final boolean fullscreen) {
                        // The full-screen state is tracked so setFullScreenModeOff acts only while
                        // the player is in full-screen mode.
                        isFullScreenMode = fullscreen;
                    }
                });
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException while setting up the player starts a new initialization.
            mYouTubePlayerSupportFragment.initialize(Keystore.getYoutubeApiKey(), ItemVideoFragment.this);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        CoreUtils.showSnackbar("Ошибка инициализации Видео");
    }

    public void setFullScreenModeOff(boolean stopMonitorFullscreen) {
        try {
            if (mYoutubePlayer != null && isFullScreenMode) {
                // The argument goes straight to setFullscreen, so only false leaves full screen,
                // and nothing happens unless a player exists and is in full-screen mode.
                mYoutubePlayer.setFullscreen(stopMonitorFullscreen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Released before super.onStop; the null field makes onResume initialize a new player.
        if (mYoutubePlayer != null) {
            mYoutubePlayer.release();
        }
        mYoutubePlayer = null;
        super.onStop();
    }
}
