/*
 * Base fragment that passes orientation changes from NotificationCenter to an overridable hook and
 * holds RxJava subscriptions for subclasses to fill. The handler is registered in onStart and
 * removed in onDestroyView, which also clears the subscriptions, so both last only as long as the
 * view.
 */
package com.brimeto.ui.fragments;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.brimeto.core.AnalyticsHelper;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.notificationObjects.OrientationChangeNotificationData;

import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;

public abstract class BaseFragment extends Fragment {

    /**
     * Payload must be a HashMap whose NOTIFICATION_DATA entry is an
     * OrientationChangeNotificationData; any other shape throws ClassCastException.
     */
    private class OrientationChangeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HashMap<String, Object> messageData = (HashMap<String, Object>) msg.obj;
            OrientationChangeNotificationData data = (OrientationChangeNotificationData) messageData.get(NotificationCenter.Keys.NOTIFICATION_DATA);
            onOrientationChange(data.newConfig);
        }
    }

    private static final String TAG = BaseFragment.class.getSimpleName();

    public boolean dataForGoogleTagWasSended = false;

    /**
     * Dropped in onDestroyView and rebuilt in onStart when the view comes back.
     */
    private OrientationChangeHandler orientationChangeHandler = new OrientationChangeHandler();
    protected CompositeDisposable disposableContainer = new CompositeDisposable();

    @Override
    public void onStart() {
        super.onStart();

        if (orientationChangeHandler == null) {
            orientationChangeHandler = new OrientationChangeHandler();
        }

        // 12 is the orientation change notification
        NotificationCenter.getInstance().addObserver(orientationChangeHandler, 12);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        NotificationCenter.getInstance().removeHandler(orientationChangeHandler);

        // clear() disposes current subscriptions but leaves the container usable, unlike
        // dispose(), so a recreated view can add to it again.
        disposableContainer.clear();

        orientationChangeHandler = null;
    }

    /**
     * Does nothing by default; subclasses override it.
     */
    protected void onOrientationChange(Configuration newConfig) {

    }

    protected void trackScreen(String screenName) {
        AnalyticsHelper.trackScreen(screenName);
    }
    /**
     * Null before onCreateView or after the view is destroyed; throws ClassCastException if the
     * root view is not a ViewGroup.
     */
    protected ViewGroup getSelfLayout() {
        return (ViewGroup) super.getView();
    }

}
