/*
 * Configurable dialog: callers chain setters before showing it, and onViewCreated reads those
 * fields once to build the title, an optional custom view, one of two button layouts, a checkbox
 * and a text area. The text comes either from a fixed string or from a campaign description
 * fetched through PromoDataProvider. Every user action goes to a listener held by weak reference,
 * so nothing happens when it is unset or collected. Setter calls after the view is built do not
 * change what is shown, and buttons never dismiss the dialog; the listener must.
 */
package com.brimeto.ui.fragments;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.dataProviders.PromoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.jsonMirrors.promo.CampaignJM;
import com.brimeto.ui.customViews.CustomProgressBar;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

public class CustomDialogFragment extends DialogFragment implements View.OnClickListener {

    public interface CustomDialogListener {
        void positiveButtonClicked(CustomDialogFragment dialogFragment);

        void negativeButtonClicked(CustomDialogFragment dialogFragment);

        void negativeThirdButtonClicked(CustomDialogFragment dialogFragment);

        void checkBoxIsChanged(CompoundButton buttonView, boolean isChecked);

        void fragmentCancelled(CustomDialogFragment dialogFragment);

        void customViewClicked(CustomDialogFragment customDialogFragment, View v);
    }

    /**
     * Starts empty, so get() returns null and every callback is skipped until setListener is
     * called; the caller must keep its own strong reference to the listener.
     */
    private WeakReference<CustomDialogListener> listener = new WeakReference<CustomDialogListener>(null);
    /**
     * Only stored and returned; the dialog itself never reads it.
     */
    private int selectedIndex = 0;

    private TextView dialogTextView;
    private CustomProgressBar progressBar;
    private FrameLayout conditionsLayout;
    /**
     * Assigned in onSubscribe and disposed in onDestroyView so a late campaign result cannot reach
     * destroyed views.
     */
    private Disposable campaignDisposable;

    private String campaignId;
    private String text;
    private BasketDTO basket;
    /**
     * Carried so a listener can read it back through getItemCard.
     */
    private ItemCard itemCard;

    private View customView;

    private String title = "";
    private String positiveButtonText = "Default positive button text";
    private String negativeButtonText = "Default negative button text";
    private String negativeThirdButtonText = "Default negative button text";
    /**
     * -1 means keep the gravity set in the layout; only values above -1 are applied.
     */
    private int titleGravity = -1;
    private int extraCounter = -1;

    private boolean showTitle = true;
    private boolean showPositiveButton = true;
    private boolean showNegativeButton = true;
    private boolean showNegativeThirdButton = true;
    private boolean useIosStyle = false;
    private boolean showDontShowAgain = false;
    /**
     * These three flags are set only by their setters and never reset, so once a path is enabled
     * it stays enabled for this instance.
     */
    private boolean hasCustomView = false;
    private boolean hasCampaign = false;
    private boolean hasCustomText = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate so it is in place before the dialog window is built; the layout draws
        // its own title view.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custom_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = view.findViewById(R.id.title);
        Typeface normalFont = FontManager.loadTypeface(FontManager.Font.Regular);
        titleView.setTypeface(normalFont);
        titleView.setText(title);
        if (titleGravity > -1) {
            titleView.setGravity(titleGravity);
        }

        if (showTitle) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        FrameLayout frameLayout = view.findViewById(R.id.custom_view_container);
        frameLayout.setOnClickListener(null);
        // Only leaf views of the custom view get this fragment as click listener, so taps are
        // reported through customViewClicked. addView throws if customView already has a parent.
        if (hasCustomView && frameLayout != null && customView != null) {
            frameLayout.addView(customView);
            setClickListenerRecursive(customView);
            frameLayout.setVisibility(View.VISIBLE);
        } else {
            frameLayout.setVisibility(View.GONE);
        }

        LinearLayout iOSStyleLayout = view.findViewById(R.id.iOS_style_dialog);

        // All five buttons get listeners whatever the style; only the visible layout can be
        // tapped. The iOS-style cancel button reports negativeThirdButtonClicked.
        Button positiveButton_iOS = view.findViewById(R.id.positive_button_for_iOS_Style);
        positiveButton_iOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.get() != null) {
                    listener.get().positiveButtonClicked(CustomDialogFragment.this);
                }
            }
        });

        Button thirdNegativeButton_iOS = view.findViewById(R.id.cancel_button_for_iOS_Style);
        thirdNegativeButton_iOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.get() != null) {
                    listener.get().negativeThirdButtonClicked(CustomDialogFragment.this);
                }
            }
        });

        Button negativeButton_iOS = view.findViewById(R.id.negative_button_for_iOS_Style);
        negativeButton_iOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.get() != null) {
                    listener.get().negativeButtonClicked(CustomDialogFragment.this);
                }
            }
        });

        LinearLayout positiveNegativeButtonsLayout = view.findViewById(R.id.container_for_button);

        Button positiveButton = view.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.get() != null) {
                    listener.get().positiveButtonClicked(CustomDialogFragment.this);
                }
            }
        });
        Button negativeButton = view.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.get() != null) {
                    listener.get().negativeButtonClicked(CustomDialogFragment.this);
                }
            }
        });

        // The third button exists only in the iOS-style layout, so showNegativeThirdButton and its
        // text have no effect otherwise.
        if (useIosStyle) {
            positiveNegativeButtonsLayout.setVisibility(View.GONE);
            iOSStyleLayout.setVisibility(View.VISIBLE);
            if (showPositiveButton) {
                positiveButton_iOS.setText(positiveButtonText);
                positiveButton_iOS.setVisibility(View.VISIBLE);
            } else {
                positiveButton_iOS.setVisibility(View.GONE);
            }
            if (showNegativeButton) {
                negativeButton_iOS.setText(negativeButtonText);
                negativeButton_iOS.setVisibility(View.VISIBLE);
            } else {
                negativeButton_iOS.setVisibility(View.GONE);
            }
            if (showNegativeThirdButton) {
                thirdNegativeButton_iOS.setText(negativeThirdButtonText);
                thirdNegativeButton_iOS.setVisibility(View.VISIBLE);
            } else {
                thirdNegativeButton_iOS.setVisibility(View.GONE);
            }
        } else {
            positiveNegativeButtonsLayout.setVisibility(View.VISIBLE);
            iOSStyleLayout.setVisibility(View.GONE);
            if (showPositiveButton) {
                positiveButton.setText(positiveButtonText);
                positiveButton.setVisibility(View.VISIBLE);
            } else {
                positiveButton.setVisibility(View.GONE);
            }
            if (showNegativeButton) {
                negativeButton.setText(negativeButtonText);
                negativeButton.setVisibility(View.VISIBLE);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
        }

        CheckBox doNotShowAgainCBox = view.findViewById(R.id.dont_show_dialog_again);
        doNotShowAgainCBox.setImeOptions(EditorInfo.IME_NULL);
        // The listener is attached before setChecked(false), which fires it only if the box was
        // checked at that moment.
        doNotShowAgainCBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener.get() != null) {
                    listener.get().checkBoxIsChanged(buttonView, isChecked);
                }
            }
        });
        if (showDontShowAgain) {
            doNotShowAgainCBox.setVisibility(View.VISIBLE);
            doNotShowAgainCBox.setChecked(false);
        } else {
            doNotShowAgainCBox.setVisibility(View.GONE);
        }

        // Both text paths below write into these views.
        conditionsLayout = view.findViewById(R.id.conditions_layout);
        dialogTextView = view.findViewById(R.id.dialog_text_view);
        final Typeface lightFont = FontManager.loadTypeface(FontManager.Font.Regular);
        dialogTextView.setTypeface(lightFont);

        // onSubscribe runs during subscribe, so the big progress indicator and conditions area
        // appear at once; observeOn delivers the result on the main thread, where showCampaign
        // swaps the indicator for text. onError only logs, so after a failure the indicator stays
        // visible.
        if (hasCampaign) {
            PromoDataProvider.getInstance().getCampaign(campaignId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<CampaignJM>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            campaignDisposable = d;
                            // Looked up here, before any onNext, so showCampaign can hide it.
                            progressBar = view.findViewById(R.id.progress_bar_dialog);
                            progressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.BIG);
                            conditionsLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNext(CampaignJM campaignJM) {
                            showCampaign(campaignJM);
                        }

                        @Override
                        public void onError(Throwable e) {
                            CoreUtils.logError(e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                        }

                        public void showCampaign(CampaignJM campaign) {

                            String description = campaign.shortDescription;
                            // With no description, the indicator is hidden and the text view keeps
                            // whatever the layout gave it.
                            if (description == null) {
                                progressBar.setVisibility(View.GONE);
                                conditionsLayout.invalidate();
                                conditionsLayout.setVisibility(View.VISIBLE);
                            } else {
                                // Turn the HTML-ish description into plain text
                                description = description.replace("<br>", "\n").replace("\\\"", "\"").replace("&nbsp;", " ");
                                // For example "A<br>B&nbsp;C" becomes "A", a newline, then "B C",
                                // and a backslash before a quote is dropped.
                                progressBar.setVisibility(View.GONE);
                                conditionsLayout.invalidate();
                                dialogTextView.setText(description);
                                conditionsLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }

        // Runs after the campaign subscription has started. If both are set, this hides the
        // indicator and shows the fixed text, and a later non-null description replaces it.
        if (hasCustomText) {
            progressBar = view.findViewById(R.id.progress_bar_dialog);
            progressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.BIG);
            progressBar.setVisibility(View.GONE);
            conditionsLayout.invalidate();
            conditionsLayout.setVisibility(View.VISIBLE);
            dialogTextView.setText(text);
        }

    }

    /**
     * Reached only from leaf views of the custom view, wired in setClickListenerRecursive.
     */
    @Override
    public void onClick(View v) {
        if (listener.get() != null) {
            listener.get().customViewClicked(this, v);
        }
    }

    /**
     * Called for back press or a touch outside, when cancelable; button taps do not come here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener.get() != null) {
            listener.get().fragmentCancelled(CustomDialogFragment.this);
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog's teardown from
        // dismissing the fragment, so it can be shown again after a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        // Disposed before super so no campaign result is delivered once views are released.
        if (campaignDisposable != null) {
            campaignDisposable.dispose();
            campaignDisposable = null;
        }
        super.onDestroyView();
    }

    /**
     * Each call replaces the reference; passing null turns all callbacks off.
     */
    public CustomDialogFragment setListener(CustomDialogListener listener) {
        this.listener = new WeakReference<CustomDialogListener>(listener);
        return this;
    }

    @Override
    public void setCancelable(boolean choice) {
        super.setCancelable(choice);
    }

    public CustomDialogFragment setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public CustomDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public CustomDialogFragment setTitleGravity(int gravity) {
        this.titleGravity = gravity;
        return this;
    }

    public CustomDialogFragment setShowPositiveButton(boolean showPositiveButton) {
        this.showPositiveButton = showPositiveButton;
        return this;
    }

    public CustomDialogFragment setPositiveButtonText(String textForButton) {
        this.positiveButtonText = textForButton;
        return this;
    }

    public String getPositiveButtonText() {
        return this.positiveButtonText;
    }

    public CustomDialogFragment setShowNegativeButton(boolean showNegativeButton) {
        this.showNegativeButton = showNegativeButton;
        return this;
    }

    public CustomDialogFragment setNegativeButtonText(String textForButton) {
        this.negativeButtonText = textForButton;
        return this;
    }

    public CustomDialogFragment setNegativeThirdButtonText(String negativeThirdButtonText) {
        this.negativeThirdButtonText = negativeThirdButtonText;
        return this;
    }

    public String getNegativeButtonText() {
        return this.negativeButtonText;
    }

    public CustomDialogFragment setUseIosStyle(boolean useIosStyle) {
        this.useIosStyle = useIosStyle;
        return this;
    }

    public CustomDialogFragment setShowNegativeThirdButton(boolean showNegativeThirdButton) {
        this.showNegativeThirdButton = showNegativeThirdButton;
        return this;
    }

    public CustomDialogFragment setShowDontShowAgain(boolean showDontShowAgain) {
        this.showDontShowAgain = showDontShowAgain;
        return this;
    }

    /**
     * Turns the campaign path on; there is no way to turn it off again.
     */
    public CustomDialogFragment setCampaignId(String campaignId) {
        hasCampaign = true;
        this.campaignId = campaignId;
        return this;
    }

    /**
     * Turns the fixed-text path on; if a campaign is also set, its description may later overwrite
     * this text.
     */
    public CustomDialogFragment setText(String text) {
        hasCustomText = true;
        this.text = text;
        return this;
    }

    /**
     * Must be called before the view is created, and the view must not already have a parent.
     */
    public CustomDialogFragment setCustomView(View view) {
        this.customView = view;
        hasCustomView = true;
        return this;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setBasket(BasketDTO basket) {
        this.basket = basket;
    }

    /**
     * This RxJava annotation is informational; nothing here checks for null.
     */
    public void setItemCard(@NonNull ItemCard itemCard) {
        this.itemCard = itemCard;
    }

    public ItemCard getItemCard() {
        return itemCard;
    }

    /**
     * ViewGroups themselves get no listener, only their leaves: a LinearLayout holding a TextView
     * and an ImageView gives both children the listener but not the LinearLayout.
     */
    private void setClickListenerRecursive(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setClickListenerRecursive(((ViewGroup) view).getChildAt(i));
            }
        } else {
            view.setOnClickListener(this);
        }
    }
}
