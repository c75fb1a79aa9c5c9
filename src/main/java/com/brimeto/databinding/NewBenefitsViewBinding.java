package com.brimeto.databinding;

import android.a.d;
import android.a.e;
import android.a.g;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.BenefitsView;

/**
 * Binding for new_benefits_view. It holds the article number, a BenefitsView, the
 * emptyBenefitsStub text and a read-all button.
 */
public class NewBenefitsViewBinding
        extends g {
    private static final g.b sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    public final TextView articleNumber;
    public final BenefitsView benefitsView;
    public final TextView emptyBenefitsStub;
    private long mDirtyFlags = -1L;
    private final LinearLayout rootLayout;
    public final TextView readAllBtn;

    static {
        sViewsWithIds = new SparseIntArray();
        // These use slots 1 to 4, and the constructor casts depend on them.
        sViewsWithIds.put(R.id.articleNumber, 1);
        sViewsWithIds.put(R.id.benefitsView, 2);
        sViewsWithIds.put(R.id.emptyBenefitsStub, 3);
        sViewsWithIds.put(R.id.readAllBtn, 4);
    }

    public NewBenefitsViewBinding(d bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 5 is the root slot plus four ids.
        Object[] os = a(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.articleNumber = ((TextView) os[1]);
        this.benefitsView = ((BenefitsView) os[2]);
        this.emptyBenefitsStub = ((TextView) os[3]);
        this.rootLayout = ((LinearLayout) os[0]);
        // This clears the root tag, which bind() compares with "layout/new_benefits_view_0".
        this.rootLayout.setTag(null);
        this.readAllBtn = ((TextView) os[4]);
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
            // The initial -1 and the 1 set by c() both count as pending.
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
            // From here, d() reads false until c() runs.
            this.mDirtyFlags = 0L;
            return;
        }
    }

    public static NewBenefitsViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, e.a());
    }

    public static NewBenefitsViewBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, d bindingComponent) {
        // The returned object must be this binding type, or the cast throws ClassCastException.
        return (NewBenefitsViewBinding) e.a(inflater, R.layout.new_benefits_view, root, attachToRoot, bindingComponent);
    }

    public static NewBenefitsViewBinding bind(View view, d bindingComponent) {
        // A null tag or any other tag throws RuntimeException.
        if (!"layout/new_benefits_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new NewBenefitsViewBinding(bindingComponent, view);
    }
}
