/*
 * Row view showing a blog category name next to a check image, forwarding taps to a weakly held
 * listener. setCategoryToShow stores the category and writes its name. onAttachedToWindow sets the
 * light font and installs the click handler, which passes the stored category's id and name to the
 * delegate if it is still reachable. category starts null, so setCategoryToShow must run with a
 * non-null category before any click or getCategoryId.
 */
package com.brimeto.ui.fragments.blog.postsList;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.blog.BlogCategoryTable;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.category_item_view)
public class CategoryItemView extends FrameLayout {

    public interface OnCategoryClickListener {
        void onCategoryClick(String categoryId, String categoryName);
    }

    /**
     * Weak so this view does not keep its listener alive; it starts empty, so clicks are ignored
     * until setDelegate is called.
     */
    private WeakReference<OnCategoryClickListener> delegate = new WeakReference<>(null);
    private BlogCategoryTable category;

    @ViewById(R.id.categoryName)
    TextView categoryName;

    @ViewById(R.id.chosenCategoryImage)
    ImageView categoryImage;


    public CategoryItemView(Context context) {
        super(context);
    }

    public void setDelegate(OnCategoryClickListener delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setCategoryToShow(BlogCategoryTable category) {

        // A null category is ignored, leaving the previous category and label text unchanged.
        if (category != null) {
            this.category = category;
            categoryName.setText(category.name);
        }
    }

    public String getCategoryId() {
        // Reads the stored category, so it depends on setCategoryToShow having received a non-null
        // value.
        return category.categoryId;
    }

    public void setChosenCategoryImageVisibility(int visibility) {
        categoryImage.setVisibility(visibility);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        categoryName.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        // Set on every attach, replacing the previous listener rather than adding another.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate.get() != null) {
                    delegate.get().onCategoryClick(category.categoryId, category.name);
                }
            }
        });
    }
}
