/*
 * Shows the delivery choice in one of three states: a default choice between pickup and delivery,
 * a chosen pickup point, or a delivery address with an optional date and time interval. Setters
 * store data and call updateView, which picks the state from the fields and toggles the child
 * views. Clicks on the back button and the option buttons go, with the current selection, to a
 * weakly held DeliveryTypeListener; the interval view is given the same listener.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.newCore.dataTransferObjects.PickupPointDTO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DeliveryTypeView extends FrameLayout
{
	private FrameLayout headerLayout;
	private TextView headerTitle, headerPriceLabel;
	private View headerDelimiter;
	private ImageView backButton;
	private SimpleButtonWithChevron pickupsButton;
	private PickupPointChevronView chosenPickupPointView;
	private SimpleButtonWithChevron deliveryButton;
	private SimpleButtonWithChevron deliveryDateButton;
	private DeliveryIntervalView deliveryIntervalView;
	private TextView intervalTitle;

	private PickupPointDTO pickupPoint;
	private String deliveryAddress;
	private Date deliveryDate;
	private Calendar[] availableDates;
	private DeliveryIntervalDTO currentInterval;
	private ArrayList<DeliveryIntervalDTO> availableIntervals;
	private BasketDTO basket;
	/**
	 * Weak, so this view does not keep its listener alive; every click handler does nothing while
	 * it is empty.
	 */
	private WeakReference<DeliveryTypeListener> delegate = new WeakReference<DeliveryTypeListener>(null);

	/**
	 * pickupsCount 0 and deliveryMinPrice -1 mean not yet loaded; in the default state they keep
	 * the matching button in its progress state.
	 */
	private int pickupsCount = 0;
	private int deliveryMinPrice = -1;
	/**
	 * Price of the current selection, -1 when nothing is chosen.
	 */
	private int price = -1;

	///////////////////////////////////////
	//// CONSTRUCTORS  ////////////////////
	//////////////////////////////////////

	public DeliveryTypeView(Context context)
	{
		this(context, null);
	}

	public DeliveryTypeView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public DeliveryTypeView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot adds the inflated views directly under this FrameLayout, so the bind calls
		// below must come after inflation for findViewById to find them.
		inflater.inflate(R.layout.delivery_type_view, this, true);

		bindHeader();
		bindPickupViews();
		bindDeliveryButton();
		bindDeliveryDateButton();
		bindIntervalViews();

		// All fields are still empty here, so this shows the default state with both buttons in
		// progress.
		updateView();
	}

	///////////////////////////////////////
	//// PRIVATE  ////////////////////////
	//////////////////////////////////////

	private void updateView()
	{
		// A pickup point wins over an address. setDeliveryValues and setPickupData each clear the
		// other side, so normally only one is set; with neither, the default state is shown.
		if(pickupPoint != null)
		{
			showPickupState();
		}
		else if(deliveryAddress != null)
		{
			showDeliveryState();
		}
		else
		{
			showDefaultState();
		}
	}

	private void bindHeader()
	{
		headerLayout = (FrameLayout) findViewById(R.id.delivery_type_view_header);

		backButton = (ImageView) findViewById(R.id.delivery_type_view_header_back_button);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				onBackClicked();
			}
		});

		headerTitle = (TextView) findViewById(R.id.delivery_type_view_header_title);
		headerTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

		headerPriceLabel = (TextView) findViewById(R.id.delivery_type_view_header_price_label);
		headerPriceLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

		headerDelimiter = findViewById(R.id.delivery_type_view_header_delimeter);
	}

	private void bindPickupViews()
	{
		pickupsButton = (SimpleButtonWithChevron) findViewById(R.id.delivery_type_view_pickups_button);
		pickupsButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				onPickupClicked();
			}
		});

		chosenPickupPointView = (PickupPointChevronView) findViewById(R.id.chosenPickupPointView);
		chosenPickupPointView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				onPickupClicked();
			}
		});
	}

	private void bindDeliveryButton()
	{
		deliveryButton = (SimpleButtonWithChevron) findViewById(R.id.delivery_type_view_delivery_button);
		deliveryButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				onDeliveryClicked();
			}
		});
	}

	private void bindDeliveryDateButton()
	{
		deliveryDateButton = (SimpleButtonWithChevron) findViewById(R.id.delivery_type_view_delivery_date_button);
		deliveryDateButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				onDateClicked();
			}
		});
	}

	private void bindIntervalViews()
	{
		intervalTitle = (TextView) findViewById(R.id.deliveryIntervalTitle);
		intervalTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		deliveryIntervalView = (DeliveryIntervalView) findViewById(R.id.deliveryIntervalView);
	}

	///////////////////////////////////////
	//// PUBLIC  /////////////////////////
	//////////////////////////////////////

	public void setDelegate(DeliveryTypeListener delegate)
	{
		this.delegate = new WeakReference<DeliveryTypeListener>(delegate);
		deliveryIntervalView.setDelegate(delegate);
	}

	/**
	 * Each count setter re-runs updateView, but the counts only appear in the default state, so
	 * while a selection exists they take effect after resetState.
	 */
	public void setPickupsCount(int cnt)
	{
		this.pickupsCount = cnt;
		updateView();
	}

	public void setDeliveryMinPrice(int minPrice)
	{
		this.deliveryMinPrice = minPrice;
		updateView();
	}

	public String getDeliverySecondaryText()
	{
		return deliveryButton.getSecondaryText();
	}

	public String getPickupsSecondaryText()
	{
		return pickupsButton.getSecondaryText();
	}

	/**
	 * Replaces the whole delivery selection and clears the pickup point, so a non-null address
	 * switches to the delivery state; a null address with no pickup falls back to the default
	 * state.
	 */
	public void setDeliveryValues(String address, int price,
			Date date, Calendar[] availDates,
			DeliveryIntervalDTO currInterval, ArrayList<DeliveryIntervalDTO> availIntervals)
	{
		pickupPoint = null;
		deliveryAddress = address;
		deliveryDate = date;
		availableDates = availDates;
		currentInterval = currInterval;
		availableIntervals = availIntervals;
		this.price = price;

		updateView();
	}

	/**
	 * Intervals are requested only when the basket has a delivery date. Otherwise null is passed,
	 * and for a non-preorder basket the interval view ends up hidden.
	 */
	public void setDeliveryData(BasketDTO basket)
	{
		this.basket = basket;
		final Date deliveryDate = basket.getDeliveryDate();
		setDeliveryValues(basket.deliveryAddress, basket.getDeliveryPrice(), basket.deliveryDate,
				basket.getAvailableDeliveryDates(),
				basket.getCurrentDeliveryInterval(),
				deliveryDate == null ? null :
						basket.getAvailableDeliveryIntervals(deliveryDate)
				);
	}

	/**
	 * pickupPoint must be non-null because its price is read directly.
	 */
	public void setPickupData(PickupPointDTO pickupPoint)
	{
		this.deliveryAddress = null;
		this.deliveryDate = null;
		this.currentInterval = null;
		this.availableIntervals = null;
		this.availableDates = null;
		this.pickupPoint = pickupPoint;
		this.price = pickupPoint.price;

		updateView();
	}

	/**
	 * Stores the basket first, since showDeliveryState later reads it to check for a preorder
	 * basket.
	 */
	public void setPickupData(BasketDTO basket)
	{
		this.basket = basket;
		setPickupData(basket.getPickupPoint());
	}

	/**
	 * Returns to the default state with both buttons in progress; availableDates and the stored
	 * basket are left as they were.
	 */
	public void resetState()
	{
		this.pickupPoint = null;
		this.deliveryAddress = null;
		this.deliveryDate = null;
		this.currentInterval = null;
		this.availableIntervals = null;
		this.price = -1;

		this.pickupsCount = 0;
		this.deliveryMinPrice = -1;

		updateView();
	}

	/**
	 * While in progress the button is also disabled, so its click handler does not fire until
	 * loading ends.
	 */
	public void setPickupButtonInProgressState(boolean isInProgress)
	{
		pickupsButton.setProgressState(isInProgress, pickupPoint == null);
		pickupsButton.setEnabled(!isInProgress);
	}

	public void setDeliveryButtonInProgressState(boolean isInProgress)
	{
		deliveryButton.setProgressState(isInProgress, deliveryAddress == null);
		deliveryButton.setEnabled(!isInProgress);
	}

	public void setDeliveryDateButtonInProgressState(boolean isInProgress)
	{
		deliveryDateButton.setProgressState(isInProgress);
		deliveryDateButton.setEnabled(!isInProgress);
		deliveryIntervalView.setDeliveryIntervalButtonInProgressState(true); // int is always in progress
	}

	public void setDeliveryIntervalButtonInProgressState(boolean isInProgress)
	{
		deliveryIntervalView.setDeliveryIntervalButtonInProgressState(isInProgress);
	}

	public void setPriceLabelInProgressState(boolean isInProgress)
	{
	}

	private void showDefaultState()
	{
		hideHeader();
		// Pickup must be shown before delivery because showDeliveryButton draws its top stripe
		// only when the pickup button is visible.
		showPickupButton(pickupsCount);
		showDeliveryButton(deliveryMinPrice);

		// Both show calls above clear the progress state, and these checks set it again from the
		// loaded values; a count of 0 keeps the pickup button spinning.
		if(pickupsCount > 0)
		{
			setPickupButtonInProgressState(false);
		}
		else
		{
			setPickupButtonInProgressState(true);
		}

		if(deliveryMinPrice > -1)
		{
			setDeliveryButtonInProgressState(false);
		}
		else
		{
			setDeliveryButtonInProgressState(true);
		}

		hideDateButton();
		hideChosenPickupPoint();
		hideIntervalView();
	}

	private void showPickupState()
	{
		// showChosenPickupPoint also hides the pickup button, since the chosen point takes its
		// place.
		showHeaderTitle("Самовывоз", price);
		showChosenPickupPoint(pickupPoint);
		hideDeliveryButton();
		hideDateButton();
		hideIntervalView();
	}

	private void showDeliveryState()
	{
		showHeaderTitle("Доставка", price);
		hideChosenPickupPoint();
		hidePickupButton();
		showDeliveryAddress(deliveryAddress);
		// Date and interval views are updated only for a non-preorder basket; with no basket or a
		// preorder basket they keep whatever visibility they had.
		if(basket != null && !basket.isPreorderBasket())
		{
			showDeliveryDate(deliveryDate);
			if(availableIntervals != null && !availableIntervals.isEmpty())
			{
				// The intervals are set before the view is made visible, so it appears already
				// filled.
				deliveryIntervalView.setIntervals(currentInterval, availableIntervals);
				deliveryIntervalView.setVisibility(VISIBLE);
			}
			else
			{
				hideIntervalView();
			}
		}
	}

	private void showHeaderTitle(String title, int price)
	{
		// Text is replaced only when it differs, which avoids a needless relayout on each update.
		final String currentText = headerTitle.getText().toString();
		if(!currentText.equals(title))
		{
			headerTitle.setText(title);
		}

		headerLayout.setVisibility(VISIBLE);
		headerDelimiter.setVisibility(VISIBLE);
	}

	private void hideHeader()
	{
		headerLayout.setVisibility(GONE);
		headerDelimiter.setVisibility(GONE);
	}

	/**
	 * The secondary text goes through formatPrice, so any value of 0 or less shows a dash;
	 * showDefaultState passes pickupsCount here.
	 */
	public void showPickupButton(int price)
	{
		pickupsButton.setMainText("Самовывоз");
		pickupsButton.setSecondaryText(formatPrice(price));
		pickupsButton.setDrawSecondaryText(true);
		pickupsButton.setVisibility(VISIBLE);
		setPickupButtonInProgressState(false);
	}

	private void showChosenPickupPoint(PickupPointDTO pickupPoint)
	{
		chosenPickupPointView.setVisibility(VISIBLE);
		chosenPickupPointView.setPickupPoint(pickupPoint);
		pickupsButton.setVisibility(GONE);
	}

	/**
	 * Hiding also puts the button into its progress state, which disables it until a show method
	 * clears that state.
	 */
	public void hidePickupButton()
	{
		pickupsButton.setVisibility(GONE);
		setPickupButtonInProgressState(true);
	}

	public void showPickupButtonWithoutPrice()
	{
		pickupsButton.setSecondaryText(formatPrice(0));
		pickupsButton.setDrawSecondaryText(true);
		pickupsButton.setVisibility(VISIBLE);
		setPickupButtonInProgressState(false);
	}

	public void showDeliveryButton(int price)
	{
		this.deliveryButton.setMainText("Доставка");
		this.deliveryButton.setSecondaryText(formatDeliveryPrice(price));
		this.deliveryButton.setDrawSecondaryText(true);
		// The top stripe is drawn only when the pickup button above is visible.
		if(pickupsButton.getVisibility() == VISIBLE)
		{
			this.deliveryButton.setDrawTopStripe(true);
		}
		else
		{
			this.deliveryButton.setDrawTopStripe(false);
		}
		this.deliveryButton.setVisibility(VISIBLE);
		setDeliveryButtonInProgressState(false);
	}

	private void showDeliveryAddress(String deliveryAddress)
	{
		// In the delivery state the button shows the address, or a hint when the address is null
		// or empty, and hides the price text.
		deliveryButton.setMainText(getAddressOrHint(deliveryAddress));
		deliveryButton.setDrawSecondaryText(false);
		setDeliveryButtonInProgressState(false);
		deliveryButton.setDrawTopStripe(false);
		deliveryButton.setDrawBottomStripe(true);
		deliveryButton.setVisibility(VISIBLE);
	}

	public void hideDeliveryButton()
	{
		deliveryButton.setVisibility(GONE);
		setDeliveryButtonInProgressState(true);
	}

	public void showDeliveryButtonWithoutPrice()
	{
		deliveryButton.setSecondaryText(formatDeliveryPrice(-1));
		deliveryButton.setDrawSecondaryText(true);
		if(pickupsButton.getVisibility() == VISIBLE)
		{
			deliveryButton.setDrawTopStripe(true);
		}
		else
		{
			deliveryButton.setDrawTopStripe(false);
		}
		deliveryButton.setVisibility(VISIBLE);
		setDeliveryButtonInProgressState(false);
	}

	private void showDeliveryDate(Date date)
	{
		// Clearing progress here also puts the interval view into its progress state, through
		// setDeliveryDateButtonInProgressState.
		setDeliveryDateButtonInProgressState(false);
		deliveryDateButton.setMainText(getDateOrHint(date));
		deliveryDateButton.setDrawTopStripe(false);
		deliveryDateButton.setDrawBottomStripe(true);
		deliveryDateButton.setVisibility(VISIBLE);
	}

	private void hideDateButton()
	{
		deliveryDateButton.setVisibility(GONE);
	}

	private void hideChosenPickupPoint()
	{
		chosenPickupPointView.setVisibility(GONE);
	}

	private void hideIntervalView()
	{
		deliveryIntervalView.setVisibility(GONE);
	}

	private void onBackClicked()
	{
		if(delegate.get() != null)
		{
			delegate.get().onBack();
		}
	}

	private void onPickupClicked()
	{
		if(delegate.get() != null)
		{
			// Passes the current point, which is null in the default state.
			delegate.get().onPickupSelected(pickupPoint);
		}
	}

	private void onDeliveryClicked()
	{
		if(delegate.get() != null)
		{
			delegate.get().onDeliverySelected(deliveryAddress);
		}
	}

	private void onDateClicked()
	{
		if(delegate.get() != null)
		{
			delegate.get().onDateSelected(availableDates, deliveryDate);
		}
	}

	///////////////////////////////////////
	//// HELPERS  /////////////////////////
	//////////////////////////////////////

	private String formatPrice(int price)
	{
		// Positive values are formatted by BasketUtils; zero and negatives, including the -1
		// not-loaded marker, show a dash.
		if(price > 0)
		{
			return BasketUtils.formatPointCount(price);
		}
		else
		{
			return "-";
		}
	}

	/**
	 * 250 gives "от 250.-", -1 gives a dash, and 0 or any other negative gives the last fixed
	 * string.
	 */
	private String formatDeliveryPrice(int price)
	{
		if(price > 0)
		{
			return "от " + String.valueOf(price) + ".-";
		}
		else if(price == -1)
		{
			return "-"; // price is not yet loaded
		}
		else
		{
			return "бесплатно";
		}
	}

	private String getAddressOrHint(String address)
	{
		return ((address == null) || (address.equals(""))) ? "Укажите адрес доставки" : address;
	}

	private String getDateOrHint(Date date)
	{
		// A null date, or a null result from CoreUtils.formatDate, falls back to the hint.
		String result = null;
		if(date != null)
		{
			result = CoreUtils.formatDate(date, "dd MMMM yyyy (EE)");
		}
		return result == null ? "Укажите дату доставки" : result;
	}

	///////////////////////////////////////
	//// INTERFACES ///////////////////////
	//////////////////////////////////////

	public interface DeliveryTypeListener
	{
		void onBack();
		void onIntervalSelected(DeliveryIntervalDTO currentInterval);
		/**
		 * Each argument is the view's current selection and can be null when nothing has been
		 * chosen yet.
		 */
		void onPickupSelected(PickupPointDTO currentPickupPoint);
		void onDeliverySelected(String currentAddress);
		void onDateSelected(Calendar[] availableDates, Date currentDate);
	}
}
