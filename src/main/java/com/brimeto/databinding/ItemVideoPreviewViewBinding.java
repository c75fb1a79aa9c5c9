package com.brimeto.databinding;

import android.a.d;
import android.a.e;
import android.a.g;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeThumbnailView;
import com.brimeto.R;
import com.brimeto.ui.customViews.CustomProgressBar;

/**
 * Binding for item_video_preview_view. It holds a YouTubeThumbnailView, a play button and a
 * progress bar inside a RelativeLayout root.
 */
public class ItemVideoPreviewViewBinding
        extends g {
    private static final g.b sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    public final ImageView playVideoButton;
    public final CustomProgressBar progressBarForVideoPreview;
    private long mDirtyFlags = -1L;
    private final RelativeLayout rootLayout;
    public final YouTubeThumbnailView thumbView;

    static {
        sViewsWithIds = new SparseIntArray();
        // The slots are thumbnail 1, play button 2 and progress bar 3. The constructor casts rely
        // on these numbers.
        sViewsWithIds.put(R.id.thumbView, 1);
        sViewsWithIds.put(R.id.playVideoButton, 2);
        sViewsWithIds.put(R.id.progressBarForVideoPreview, 3);
    }

    public ItemVideoPreviewViewBinding(d bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 4 is the root at slot 0 plus the three ids.
        Object[] os = a(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.rootLayout = ((RelativeLayout) os[0]);
        // The root tag is cleared here. bind() needs "layout/item_video_preview_view_0".
        this.rootLayout.setTag(null);
        this.playVideoButton = ((ImageView) os[2]);
        this.progressBarForVideoPreview = ((CustomProgressBar) os[3]);
        this.thumbView = ((YouTubeThumbnailView) os[1]);
        a(root);
        c();
    }

    @Override
    public void c() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        g();
    }

    @Override
    public boolean d() {
        synchronized (this) {
            // True while the flag is nonzero, starting from the initial -1.
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected void b() {
        synchronized (this) {
            long localDirtyFlags = this.mDirtyFlags;
            // Cleared so that d() is false until c() runs.
            this.mDirtyFlags = 0L;
            return;
        }
    }

    public static ItemVideoPreviewViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, e.a());
    }

    public static ItemVideoPreviewViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, d bindingComponent) {
        // If a different binding type is returned, this cast throws ClassCastException.
        return (ItemVideoPreviewViewBinding) e.a(inflater, R.layout.item_video_preview_view, root, attachToRoot, bindingComponent);
    }

    public static ItemVideoPreviewViewBinding bind(View view, d bindingComponent) {
        // A null or foreign tag throws RuntimeException.
        if (!"layout/item_video_preview_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemVideoPreviewViewBinding(bindingComponent, view);
    }
}
