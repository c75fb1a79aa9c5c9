/*
 * Supplies the pages of a product gallery to a ViewPager. The page count is the total number given
 * to the constructor, and the last pages, one per video URL, are video preview fragments while the
 * rest are photo fragments. On tablets each photo fragment reports taps to this adapter. The
 * adapter forwards each tap, with the page count and video URLs, to a weakly held delegate that
 * opens the full-screen gallery.
 */
package com.brimeto.ui.fragments.items.currentItem.phone;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brimeto.core.CoreUtils;
import com.brimeto.ui.fragments.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ItemGalleryAdapter extends FragmentStatePagerAdapter implements ItemPhotoFragment.ItemPhotoFragmentDelegate {

    private static final String TAG = ItemGalleryAdapter.class.getSimpleName();

    private WeakReference<ItemGalleryAdapterDelegate> delegate = new WeakReference<>(null);
    private int articleId = 0;
    /**
     * Total page count, including video previews as well as photos.
     */
    private int imageNumbers = 0;
    private ArrayList<String> arrayVideoURLs = null;
    private boolean clearDelegate = false;
    private FragmentManager fragmentManager;

    public ItemGalleryAdapter(FragmentManager fm, int articleId, int imageNumber, ArrayList<String> videoURLs) {
        super(fm);

        fragmentManager = fm;
        this.articleId = articleId;
        this.imageNumbers = imageNumber;
        arrayVideoURLs = videoURLs;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imageNumbers;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment result;

        // The last pages of the gallery are video previews
        if ((arrayVideoURLs != null) && (!arrayVideoURLs.isEmpty()) &&
            (position >= imageNumbers - arrayVideoURLs.size())) {
            // For example, with 5 pages and 2 video URLs, positions 3 and 4 become previews (5 - 2
            // = 3) and positions 0 to 2 are photos; the preview receives the whole URL list, the
            // total count and its position.
            ItemVideoPreviewFragment itemVideoPreviewFragment = new ItemVideoPreviewFragment();
            itemVideoPreviewFragment.setImageForVideos(arrayVideoURLs, imageNumbers, position, articleId);
            result = itemVideoPreviewFragment;
        } else {
            ItemPhotoFragment itemPhotoFragment = new ItemPhotoFragment();
            // Only tablets register this adapter as the delegate, so on phones photo taps are not
            // forwarded.
            if (CoreUtils.isTablet()) {
                itemPhotoFragment.setDelegate(this);
            }
            itemPhotoFragment.setArticleId(articleId);
            itemPhotoFragment.setImageIndex(position);

            result = itemPhotoFragment;
        }

        return result;
    }

    // Adapter state is neither saved nor restored
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    public void setDelegate(final ItemGalleryAdapterDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void clearDelegate() {
        // Walks every fragment the manager currently holds, not only those created here, and
        // detaches the delegate from each photo fragment; nothing happens when the gallery has no
        // pages.
        if (getCount() > 0)
            for (Fragment f : fragmentManager.getFragments()) {
                if ((f != null) && (f instanceof ItemPhotoFragment)) {
                    ((ItemPhotoFragment) f).setDelegate(null);
                }
            }
    }

    @Override
    public void openFullScreenGallery(final int articleId, final int photoIndex) {
        // The delegate is weakly held, so once it has been collected the request is dropped
        // without effect.
        ItemGalleryAdapterDelegate currentDelegate = delegate.get();
        if (currentDelegate != null) {
            currentDelegate.openFullScreenGallery(articleId, photoIndex, imageNumbers, arrayVideoURLs);
        }
    }

    public interface ItemGalleryAdapterDelegate {
        void openFullScreenGallery(final int articleId, final int photoIndex, final int imageCount, ArrayList<String> videoURLs);
    }
}
