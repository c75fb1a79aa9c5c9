/*
 * Base type for the navigation-bar layout variants, holding their views in one set of public
 * fields so calling code can work with either variant. Subclasses map their own layout and pass
 * the views up. A view their layout lacks is passed as null, so callers must check fields such as
 * centerContainer or specialTitle for null before use.
 */
package com.brimeto.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PseudoNavbarBinding extends android.databinding.ViewDataBinding {

    public final LinearLayout centerContainer;
    /**
     * Public, unlike the private rootView of the other bindings, so subclasses can clear its tag
     * after this constructor runs.
     */
    public final FrameLayout rootView;
    public final ImageButton backButton;
    public final ImageView backButtonTablet;
    public final TextView cancelButton;
    public final TextView centerRightTitle;
    public final TextView saveButton;
    public final TextView specialTitle;
    public final LinearLayout tabletBackLayout;
    public final TextView tabletBackLabel;
    public final TextView title;

    /**
     * root_ is the layout root handed to the superclass, while rootView is the FrameLayout a
     * subclass read from its slot 0; localFieldCount goes straight to the superclass constructor.
     */
    protected PseudoNavbarBinding(android.databinding.DataBindingComponent bindingComponent, View root_, int localFieldCount
        , LinearLayout centerContainer
        , FrameLayout rootView
        , ImageButton backButton
        , ImageView backButtonTablet
        , TextView cancelButton
        , TextView centerRightTitle
        , TextView saveButton
        , TextView specialTitle
        , LinearLayout tabletBackLayout
        , TextView tabletBackLabel
        , TextView title
    ) {
        super(bindingComponent, root_, localFieldCount);
        this.centerContainer = centerContainer;
        this.rootView = rootView;
        this.backButton = backButton;
        this.backButtonTablet = backButtonTablet;
        this.cancelButton = cancelButton;
        this.centerRightTitle = centerRightTitle;
        this.saveButton = saveButton;
        this.specialTitle = specialTitle;
        this.tabletBackLayout = tabletBackLayout;
        this.tabletBackLabel = tabletBackLabel;
        this.title = title;
    }
}
