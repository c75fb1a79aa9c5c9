/*
 * Gives typed access to the seven views of new_questions_view, from its FrameLayout root down to
 * the progress bar, layouts and buttons; the layout has no bound variables. inflate() creates the
 * layout via DataBindingUtil, and bind() wraps an existing root tagged for it. Both go through the
 * constructor, which resolves all views in one mapBindings pass, registers the binding and
 * requests a rebind. executeBindings() only clears dirtyFlags, after which hasPendingBindings()
 * returns false until invalidateAll() runs again.
 */
package com.brimeto.databinding;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;

public class QuestionsViewBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * One slot per id, 1 to 6, with the root at 0; the constructor's array size of 7 is this count
     * plus one. Adding an id means raising that size too.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.newQuestionsProgressbar, 1);
        sViewsWithIds.put(R.id.newQuestionsMainLayout, 2);
        sViewsWithIds.put(R.id.emptyQuestionsStub, 3);
        sViewsWithIds.put(R.id.questionsLayout, 4);
        sViewsWithIds.put(R.id.showAllQuestionsBtn, 5);
        sViewsWithIds.put(R.id.sendQuestionBtn, 6);
    }

    public final TextView emptyQuestionsStub;
    public final LinearLayout questionsLayout;
    public final LinearLayout questionsMainLayout;
    public final ContentLoadingProgressBar questionsProgressbar;
    public final TextView sendQuestionButton;
    public final TextView showAllQuestionsButton;
    private final FrameLayout rootView;

    /**
     * -1 at creation, then 0x1 once the constructor has called invalidateAll().
     */
    private long dirtyFlags = -1;

    public QuestionsViewBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Field names drop the "new" prefix and "Btn" suffix of their ids; for example
        // questionsProgressbar reads newQuestionsProgressbar's slot 1, and sendQuestionButton
        // reads slot 6.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.emptyQuestionsStub = (TextView) bindings[3];
        this.rootView = (FrameLayout) bindings[0];
        // Clears the layout tag bind() checked, before setRootTag() stores the binding.
        this.rootView.setTag(null);
        this.questionsMainLayout = (LinearLayout) bindings[2];
        this.questionsProgressbar = (ContentLoadingProgressBar) bindings[1];
        this.questionsLayout = (LinearLayout) bindings[4];
        this.sendQuestionButton = (TextView) bindings[6];
        this.showAllQuestionsButton = (TextView) bindings[5];
        setRootTag(root);
        // This is the last step, so any rebind request sees all fields set.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only bit 0x1 is used. requestRebind() is called after the lock is dropped.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Nonzero means a rebind is still owed: 0x1 after construction or after any later
            // invalidateAll().
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // The layout has no bound variables, so this only clears the dirty flags.
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }

    public static QuestionsViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates with android.databinding.DataBindingUtil.getDefaultComponent() as the component. The cast in the other overload throws
        // ClassCastException if the result is not a QuestionsViewBinding.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static QuestionsViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates R.layout.new_questions_view, adding it to root only when attachToRoot is true.
        return (QuestionsViewBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.new_questions_view, root, attachToRoot, bindingComponent);
    }
    public static QuestionsViewBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // A tag other than "layout/new_questions_view_0", or a null tag, throws RuntimeException
        // quoting the tag.
        if (!"layout/new_questions_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new QuestionsViewBinding(bindingComponent, view);
    }
}
