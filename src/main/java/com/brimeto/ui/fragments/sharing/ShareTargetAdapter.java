/*
 * Renders a list of share targets as ShareTargetView rows and reports which target was tapped.
 * getView reuses a recycled row when one is given, sets its logo and label, and draws a divider
 * under every row except the last. It also attaches a click handler bound to that row's target.
 * Taps reach the ShareTargetListener only while its weak reference still holds.
 */
package com.brimeto.ui.fragments.sharing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.social.ShareManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShareTargetAdapter extends ArrayAdapter {
    public interface ShareTargetListener {
        public void onShareTargetSelected(ShareManager.SocialTarget target);
    }

    private static final String logTag = ShareTargetAdapter.class.getSimpleName();

    private WeakReference<ShareTargetListener> listener = new WeakReference<ShareTargetListener>(null);
    private ArrayList<ShareManager.SocialTarget> targets;

    public ShareTargetAdapter(Context context, ArrayList<ShareManager.SocialTarget> targets) {
        super(context, 0);

        this.targets = targets;
    }

    @Override
    public int getCount() {
        return targets != null ? targets.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareManager.SocialTarget target = targets.get(position);

        View ret = null;
        // The cast below assumes any convertView came from this adapter, which only ever makes
        // ShareTargetView rows.
        if (convertView == null) {
            ret = new ShareTargetView(AppContextHolder.context);
        } else {
            ret = convertView;
        }
        ShareTargetView targetView = ((ShareTargetView)ret);
        targetView.setSocialTarget(target);

        // Both branches assign the flag because a recycled row may carry the previous value. With
        // four targets, positions 0 to 2 get a stripe and position 3 does not.
        if (position < targets.size() - 1) {
            targetView.setDrawBottomStripe(true);
        } else {
            targetView.setDrawBottomStripe(false);
        }

        // The handler captures the target itself rather than the position, so a tap reports the
        // target this row was last bound to.
        ret.setOnClickListener(new TargetClickHandler(target));

        return ret;
    }

    public void setListener(ShareTargetListener listener) {
        this.listener = new WeakReference<ShareTargetListener>(listener);
    }

    private class TargetClickHandler implements View.OnClickListener{
        private ShareManager.SocialTarget target;

        TargetClickHandler(ShareManager.SocialTarget target) {
            this.target = target;
        }

        @Override
        public void onClick(View view) {
            if (listener.get() != null){
                listener.get().onShareTargetSelected(target);
            }
        }
    }
}
