/*
 * Contact panel in the catalog: a phone row that opens the dialer with the shown number, and a
 * shops button whose click action and pressed look are set by the owner. initView inflates the
 * layout and fills the phone row from the saved CONTACT_CALL_PHONE setting. An empty setting hides
 * the row together with its divider. It then attaches a listener to its own SaleLocationManager.
 * When that manager reports a location group, the first selectable location's phone is saved back
 * to the setting and shown or hidden the same way.
 */
package com.brimeto.ui.fragments.catalog.cell;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.dataModels.SaleLocationListenerAdapter;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.SVGButton;

public class ContactView extends LinearLayout
{
    private LinearLayout phoneContainer;
    private View upperDivider;
    private TextView phoneNumberView;
    private SVGButton phoneButton;
    private LinearLayout shopsButtonContainer;
    private ImageView shopsIcon;
    private TextView shopsLabel;
    private SaleLocationListener listener;
    /**
     * Created in initView and given the listener whose callback updates the phone row.
     */
    private SaleLocationManager saleLocationFetcher;

    /////////////////////////////////////////////////////////////////
    //region CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    public ContactView(Context context)
    {
        this(context, null);
    }

    public ContactView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ContactView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    //endregion

    private void initView()
    {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tablet_catalog_contact_view, this, true);
        setBackgroundResource(R.drawable.catalog_white_cell_selector);
        upperDivider = findViewById(R.id.upper_divider);

        phoneContainer = (LinearLayout) findViewById(R.id.contact_phone);
        phoneContainer.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TelephonyManager manager = (TelephonyManager) AppContextHolder.context.getSystemService(Context.TELEPHONY_SERVICE);

                // On a device without a phone radio the click does nothing except make the row
                // non-clickable, so later taps are ignored.
                if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                {
                    phoneContainer.setClickable(false);
                }
                else
                {
                    if (phoneNumberView != null)
                    {
                        // Every non-digit is stripped and one plus sign is put in front, so "+7
                        // (900) 000-00-00" becomes "+79000000000" and the intent URI
                        // "tel:+79000000000"; ACTION_DIAL only opens the dialer with the number,
                        // it does not place the call.
                        String uri = "+" + phoneNumberView.getText().toString().replaceAll("[^0-9]", "");
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + uri));
                        // Started through NavigationActivity's static instance rather than this
                        // view's own context.
                        NavigationActivity.getInstance().startActivity(intent);
                    }
                }
            }
        });
        phoneButton = (SVGButton) findViewById(R.id.phone_svg_button);
        // The same asset is given for both states, so the icon looks the same when pressed.
        phoneButton.setImageUrls("images/icon_phone.svgz", "images/icon_phone.svgz");
        phoneButton.setDrawStyle(SVGButton.DrawStyle.ASPECT_FIT);
        String contactCallPhone = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.CONTACT_CALL_PHONE);
        phoneNumberView = (TextView) findViewById(R.id.phone_number);
        phoneNumberView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        // A null or empty setting hides the row and the divider above it together; any other value
        // shows both.
        if (contactCallPhone != null && !contactCallPhone.equals(""))
        {
            phoneNumberView.setText(contactCallPhone);
            phoneContainer.setVisibility(VISIBLE);
            upperDivider.setVisibility(VISIBLE);
        }
        else
        {
            phoneContainer.setVisibility(GONE);
            upperDivider.setVisibility(GONE);
        }

        shopsButtonContainer = (LinearLayout) findViewById(R.id.shops_button_container);
        shopsButtonContainer.setBackgroundResource(R.drawable.catalog_white_cell_selector);
        shopsIcon = (ImageView) findViewById(R.id.shops_button);
        shopsLabel = (TextView) findViewById(R.id.shops_label);
        shopsLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        shopsLabel.setText("Магазины");

        // The listener is attached here, but nothing in this class starts a fetch, so the phone
        // row stays as set from the setting until a group is reported.
        listener = new SaleLocationListener();
        saleLocationFetcher = new SaleLocationManager();
        saleLocationFetcher.setListener(listener);
    }

    /////////////////////////////////////////////////////////////////
    //region LISTENER
    /////////////////////////////////////////////////////////////////

    private class SaleLocationListener extends SaleLocationListenerAdapter
    {
        @Override
        public void saleLocationGroupInfoFetched(SaleLocationGroupInfo sli)
        {
            // Only the first selectable location counts, because the loop breaks after it; a null
            // list or a list with no selectable entry leaves the row and the saved setting
            // unchanged.
            if (sli.saleLocations != null)
            {
                for (int i = 0; i < sli.saleLocations.size(); i++)
                {
                    SaleLocation saleLocation = sli.saleLocations.get(i);
                    if (saleLocation.selectable)
                    {
                        // The phone is stored even when it is null or empty, which overwrites the
                        // saved number, so the next initView also hides the row.
                        UserSettingsManager.getInstance().putString(saleLocation.phone, UserSettingsManager.SettingsKeys.CONTACT_CALL_PHONE);
                        if (saleLocation.phone == null || saleLocation.phone.equals(""))
                        {
                            upperDivider.setVisibility(GONE);
                            phoneContainer.setVisibility(GONE);
                        }
                        else
                        {
                            phoneNumberView.setText(saleLocation.phone);
                            phoneContainer.setVisibility(VISIBLE);
                            upperDivider.setVisibility(VISIBLE);
                        }
                        break;
                    }
                }
            }
        }
    }

    //endregion

    public void hideContact()
    {
        // Hides the phone row, its divider and the shops button; nothing in this class makes the
        // shops button visible again, though a later location callback can show the phone row.
        phoneContainer.setVisibility(View.GONE);
        upperDivider.setVisibility(GONE);
        shopsButtonContainer.setVisibility(View.GONE);
    }

    /////////////////////////////////////////////////////////////////
    //region PUBLIC METHODS
    /////////////////////////////////////////////////////////////////

    public void setShopsButtonPressed(boolean pressed)
    {
        // Pressed swaps the background, label colour and icon to their inverted selectors, the
        // same pairing CategoryCell.setCurrent uses for the current cell.
        if (pressed)
        {
            shopsButtonContainer.setBackgroundResource(R.drawable.catalog_white_cell_selector_inverted);
            shopsLabel.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.black_text_selector_inverted));
            shopsIcon.setImageResource(R.drawable.icon_shops_button_selector_inverted);
        }
        else
        {
            shopsButtonContainer.setBackgroundResource(R.drawable.catalog_white_cell_selector);
            shopsLabel.setTextColor(ContextCompat.getColorStateList(AppContextHolder.context, R.color.black_text_selector));
            shopsIcon.setImageResource(R.drawable.icon_shops_button_selector);
        }
    }

    public void setClickListenerForShopsButton(OnClickListener listener)
    {
        // Replaces any listener set before; the listener is attached to the container, not to the
        // icon or the label.
        shopsButtonContainer.setOnClickListener(listener);
    }
    //endregion
}
