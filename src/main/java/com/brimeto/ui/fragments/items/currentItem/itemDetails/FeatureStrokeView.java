/*
 * Renders one row of an item's features, with a label, a value and an optional info icon inflated
 * into this LinearLayout. Every constructor inflates the layout and looks up the child views, so
 * setData can fill them any time after construction. Tapping the icon hands the feature's tooltip
 * to a weakly held delegate.
 */
package com.brimeto.ui.fragments.items.currentItem.itemDetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.Feature;

import java.lang.ref.WeakReference;

public class FeatureStrokeView extends LinearLayout {
    private TextView featureNameLabel;
    private TextView featureValue;
    private ImageView toolToopInfoView;

    public interface FeatureStrokeViewDelegate {
        void infoViewOpened(String info);
    }

    /**
     * Starts as an empty reference, so clicks before setDelegate are ignored instead of failing;
     * the weak reference means this view does not keep the delegate alive.
     */
    private WeakReference<FeatureStrokeViewDelegate> delegate = new WeakReference<>(null);

    public FeatureStrokeView(Context context) {
        super(context);
        init();
    }

    public FeatureStrokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeatureStrokeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        //Inflate XML layout.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's children its own, which is why initViews can
        // find them with this.findViewById.
        inflater.inflate(R.layout.feature_stroke_view, this, true);
        initViews();
    }

    private void initViews() {
        featureNameLabel = (TextView) this.findViewById(R.id.feature_stroke_view_feature_name);
        featureNameLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        featureValue = (TextView) this.findViewById(R.id.feature_stroke_view_feature_value);
        featureValue.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        toolToopInfoView = (ImageView) this.findViewById(R.id.feature_stroke_view_infoView);
    }

    public void setDelegate(FeatureStrokeViewDelegate deledate) {
        this.delegate = new WeakReference<>(deledate);
    }

    public void setData(Feature feature) {
        featureNameLabel.setText(feature.title);
        featureValue.setText(feature.value);

        // A null or empty tooltip hides the icon with INVISIBLE, which keeps its layout space, and
        // returns before any listener is set.
        if (feature.toolTip == null || feature.toolTip.isEmpty()) {
            toolToopInfoView.setVisibility(View.INVISIBLE);
            return;
        }

        // Copied to a final local so the listener keeps the tooltip passed in this call.
        final String toolTip = feature.toolTip;
        toolToopInfoView.setVisibility(View.VISIBLE);
        toolToopInfoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delegate may never have been set or may have been collected, so it is
                // checked on every click.
                if (delegate.get() != null) {
                    delegate.get().infoViewOpened(toolTip);
                }
            }
        });
    }
}
