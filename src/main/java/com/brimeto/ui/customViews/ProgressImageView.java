/*
 * Shows an image or a progress bar in the same spot, from an inflated view-binding layout.
 * setProgressState switches which one is visible.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.brimeto.databinding.ProgressImageViewBinding;

public class ProgressImageView extends FrameLayout {

    private ProgressImageViewBinding binding;

    public ProgressImageView(Context context) {
        super(context);
        initBinding(context);
    }

    private void initBinding(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this frame makes the bound layout this view's only content.
        binding = ProgressImageViewBinding.inflate(inflater, this, true);
    }

    public void setProgressState(boolean isProgress) {
        // Disabled while loading, so the view is not active while the progress bar shows.
        setEnabled(!isProgress);
        if (isProgress) {
            binding.imageView.setVisibility(GONE);
            binding.progressbar.setVisibility(VISIBLE);
        } else {
            binding.imageView.setVisibility(VISIBLE);
            binding.progressbar.setVisibility(GONE);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        binding.imageView.setImageBitmap(bitmap);
    }
}
