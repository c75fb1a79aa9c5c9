/*
 * Turns an inflated view and its layout resource id into the matching data-binding object. Most
 * layouts map one-to-one to a binding class through its static bind method. pseudo_navbar has two
 * layout variants under one id, so the view's tag chooses between a tablet and a simple binding.
 * Layout ids not listed get null.
 */
package android.databinding;

import android.view.View;

import com.brimeto.R;
import com.brimeto.databinding.AccessoriesViewBinding;
import com.brimeto.databinding.AccessoryItemViewBinding;
import com.brimeto.databinding.CommentsViewBinding;
import com.brimeto.databinding.CountdownViewBinding;
import com.brimeto.databinding.CustomProgressImageViewBinding;
import com.brimeto.databinding.DeleteProfileFragmentBinding;
import com.brimeto.databinding.DescriptionViewBinding;
import com.brimeto.databinding.ItemGiftPopupBinding;
import com.brimeto.databinding.ItemHeaderViewBinding;
import com.brimeto.databinding.ItemVideoPreviewViewBinding;
import com.brimeto.databinding.MakePreorderFragmentBinding;
import com.brimeto.databinding.NewBenefitsViewBinding;
import com.brimeto.databinding.ProgressImageViewBinding;
import com.brimeto.databinding.PseudoNavbarSimpleBinding;
import com.brimeto.databinding.PseudoNavbarTabletBinding;
import com.brimeto.databinding.QuestionsViewBinding;

// What the data-binding compiler generates: maps each bound layout of com.brimeto.databinding to its binding class.
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 21;

    /**
     * Takes the id of the layout the view was inflated from; bindingComponent is passed through
     * unchanged to whichever binding is built.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.accessories_view:
                return AccessoriesViewBinding.bind(view, bindingComponent);
            case R.layout.accessory_item_view:
                return AccessoryItemViewBinding.bind(view, bindingComponent);
            case R.layout.new_comments_view:
                return CommentsViewBinding.bind(view, bindingComponent);
            case R.layout.countdown_view:
                return CountdownViewBinding.bind(view, bindingComponent);
            // Resource names and binding class names differ here and in several other cases
            // (new_mm_image_view to CustomProgressImageViewBinding, new_comments_view to
            // CommentsViewBinding), so pair them by case, not by name.
            case R.layout.new_mm_image_view:
                return CustomProgressImageViewBinding.bind(view, bindingComponent);
            case R.layout.delete_profile_fragment:
                return DeleteProfileFragmentBinding.bind(view, bindingComponent);
            case R.layout.new_description_view:
                return DescriptionViewBinding.bind(view, bindingComponent);
            case R.layout.item_gift_popup:
                return ItemGiftPopupBinding.bind(view, bindingComponent);
            case R.layout.new_item_header_view:
                return ItemHeaderViewBinding.bind(view, bindingComponent);
            case R.layout.item_video_preview_view:
                return ItemVideoPreviewViewBinding.bind(view, bindingComponent);
            case R.layout.make_preorder_fragment:
                return MakePreorderFragmentBinding.bind(view, bindingComponent);
            case R.layout.new_benefits_view:
                return NewBenefitsViewBinding.bind(view, bindingComponent);
            case R.layout.progress_image_view:
                return ProgressImageViewBinding.bind(view, bindingComponent);
            case R.layout.new_questions_view:
                return QuestionsViewBinding.bind(view, bindingComponent);
            // Both variants share one id, so the root view's tag, which names the resource folder
            // and layout, decides; layout-sw600dp is the smallest-width 600dp variant and gets the
            // tablet binding.
            case R.layout.pseudo_navbar:
                if ("layout-sw600dp/pseudo_navbar_0".equals(view.getTag())) {
                    return new PseudoNavbarTabletBinding(bindingComponent, view);
                }
                if ("layout/pseudo_navbar_0".equals(view.getTag())) {
                    return new PseudoNavbarSimpleBinding(bindingComponent, view);
                }
                // A tag naming neither variant, including a null tag, fails here instead of
                // binding the wrong class; the message then shows "null".
                throw new IllegalArgumentException("The tag for pseudo_navbar is invalid. Received: " + view.getTag());
        }
        // Null tells the caller the id is not a bound layout; it must be checked.
        return null;
    }
}
