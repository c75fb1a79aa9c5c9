/*
 * Shows one product photo, chosen by article id and image index, as a gallery page. Both values
 * are set through setters before the fragment is shown, and they are saved to and restored from
 * the instance state so the same photo loads again after recreation. On tablets a tap on the image
 * goes to a weakly held delegate that opens the full-screen gallery. The delegate and views are
 * dropped when the view is destroyed.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.customViews.ArticleImageView;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.BaseFragment;

import java.lang.ref.WeakReference;

public class ItemPhotoFragment extends BaseFragment {

    private final static String TAG = ItemPhotoFragment.class.getSimpleName();
    /**
     * Heights in pixels requested for phones and tablets, and the side margin subtracted from the
     * screen width; all are computed once, when the class loads, from the application context.
     */
    private final static int DEFAULT_HEIGHT_SMART = CoreUtils.dpToPx(130.0);
    private final static int DEFAULT_HEIGHT_TABLET = CoreUtils.dpToPx(340.0);
    private final static int DEFAULT_SIDE_MARGIN =
            (int) AppContextHolder.context.getResources().getDimension(R.dimen.image_initial_right_margin);

    private WeakReference<ItemPhotoFragmentDelegate> delegate = new WeakReference<>(null);
    private int articleId;
    private int imageIndex;
    private ArticleImageView itemImage;
    private CustomProgressBar progressBarForVideoPreview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_photo_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restored values replace those from the setters, so a recreated fragment still shows the
        // same photo.
        if (savedInstanceState != null) {
            articleId = savedInstanceState.getInt("articleId");
            imageIndex = savedInstanceState.getInt("imageIndex");
        }

        progressBarForVideoPreview = (CustomProgressBar) getSelfLayout().findViewById(R.id.progressBarForVideoPreview);
        progressBarForVideoPreview.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.SMALL);

        // The requested width is the screen width minus one margin on each side; for example, a
        // 1080 px screen with a 48 px margin asks for 984 px.
        int width = CoreUtils.getScreenWidth() - 2 * DEFAULT_SIDE_MARGIN;

        int height;
        if (!CoreUtils.isTablet()) {
            height = DEFAULT_HEIGHT_SMART;
        } else {
            height = DEFAULT_HEIGHT_TABLET;
        }

        itemImage = (ArticleImageView) getSelfLayout().findViewById(R.id.carousel_item_image_view);
        itemImage.showImage(articleId, imageIndex, width, height);

        if (CoreUtils.isTablet()) {
            // The tap handler is attached only on tablets, the same condition under which the
            // gallery adapter sets the delegate.
            itemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (delegate.get() != null) {
                        delegate.get().openFullScreenGallery(articleId, imageIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("articleId", articleId);
        outState.putInt("imageIndex", imageIndex);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the delegate cleared here, taps after the view is recreated do nothing until
        // setDelegate is called again.
        setDelegate(null);

        itemImage.setOnClickListener(null);
        itemImage = null;
        progressBarForVideoPreview = null;
    }

    public void setDelegate(final ItemPhotoFragmentDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    public interface ItemPhotoFragmentDelegate {
        void openFullScreenGallery(final int articleId, final int photoIndex);
    }
}
