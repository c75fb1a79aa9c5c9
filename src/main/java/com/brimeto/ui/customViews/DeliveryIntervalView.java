/*
 * Shows a three-way switch of delivery-interval groups and, below it, a list of checkable rows for
 * the intervals of the chosen group. setIntervals is the entry point. It sorts the given intervals
 * into the standard, precise and special buckets, enables a switch button only when its bucket is
 * non-empty, and then restores the previous choice or picks the first non-empty bucket. Choosing a
 * switch button or tapping a row disables the switch or the rows and forwards the interval to the
 * weakly held listener. The switch stays disabled until the next setIntervals call, and the rows
 * stay disabled until they are rebuilt.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.DeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.ui.fragments.comments.commentFilters.FilterItemView;
import com.brimeto.ui.fragments.comments.commentFilters.TitleValueCheckableView_;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.delivery_interval_view)
public class DeliveryIntervalView extends LinearLayout implements SwitcherView.Delegate, FilterItemView.FilterItemDelegate
{
	@ViewById(R.id.intervalTypesSwitch)
	SwitcherView switcherView;
	@ViewById(R.id.intervalSpinner)
	AppCompatSpinner intervalSpinner;
	@ViewById(R.id.deliveryIntervalsContainer)
	LinearLayout deliveryIntervalsContainer;
	@ViewById(R.id.intervalsInfoContainer)
	LinearLayout intervalsInfoContainer;
	@ViewById(R.id.intervalProgressBar)
	ProgressBar intervalProgressBar;

	/**
	 * Buckets for the left, center and right switch buttons, emptied and refilled on each
	 * setIntervals call.
	 */
	private ArrayList<DeliveryIntervalDTO> standardIntervals = new ArrayList<>();
	private ArrayList<DeliveryIntervalDTO> preciseIntervals = new ArrayList<>();
	private ArrayList<DeliveryIntervalDTO> specialIntervals = new ArrayList<>();

	/**
	 * Interval passed to the last setIntervals call; null means there is no previous choice, which
	 * makes restoreSelection pick the first non-empty bucket.
	 */
	private DeliveryIntervalDTO selectedInterval;
	private ArrayList<DeliveryIntervalDTO> placeholderIntervals;
	/**
	 * Weak so this view does not keep the listener alive; every use checks get() for null first.
	 */
	private WeakReference<DeliveryTypeView.DeliveryTypeListener> delegate = new WeakReference<>(null);

	public DeliveryIntervalView(final Context context)
	{
		super(context);
	}

	public DeliveryIntervalView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DeliveryIntervalView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setDelegate(final DeliveryTypeView.DeliveryTypeListener delegate)
	{
		this.delegate = new WeakReference<>(delegate);
	}

	/**
	 * Runs once the injected views are bound, so switcherView and intervalProgressBar are non-null
	 * here. SRC_ATOP tints the progress spinner drawable with the pink color while keeping its
	 * shape.
	 */
	@AfterViews
	void setupViews()
	{
		ensurePlaceholder();
		setupSwitcher();
		intervalProgressBar.getIndeterminateDrawable()
		.setColorFilter(ContextCompat.getColor(App.context, R.color.standard_pink_color), PorterDuff.Mode.SRC_ATOP);

	}

	private void setupSwitcher()
	{
		switcherView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		// The switch is used with all three buttons, so the center one is made visible.
		switcherView.setCenterButtonVisivility(View.VISIBLE);
		switcherView.setTextSize(13);
		switcherView.setLeftButtonText("Стандартная");
		switcherView.setCenterButtonText("Точная");
		switcherView.setRightButtonText("Экспресс");
	}

	private void ensurePlaceholder()
	{
		{
			if(placeholderIntervals == null)
			{
				placeholderIntervals = new ArrayList<>();
				DeliveryIntervalDTO interval = new DeliveryIntervalDTO();
				interval.timeString = "Выберите время доставки";
				placeholderIntervals.add(interval);
			}
		}
	}

	/**
	 * Builds the rows for intervals with the row equal to selectedInterval checked, then moves the
	 * spinner to the index whose id matches selectedInterval's id. For example, ids a, b, c with b
	 * selected give position 1. With a null selection, a null id or no match, the position stays
	 * 0.
	 */
	private void selectInterval(final DeliveryIntervalDTO selectedInterval, final ArrayList<DeliveryIntervalDTO> intervals)
	{
		if(intervals != null && intervals.size() > 0)
		{
			int searchedPosition = 0;

			addIntervalViews(intervals, selectedInterval);

			final int count2 = intervals.size();
			for(int j = 0; j < count2; j++)
			{
				final DeliveryIntervalDTO deliveryIntervalDTO = intervals.get(j);
				final String deliveryIntervalId = deliveryIntervalDTO.id;
				if(selectedInterval != null && selectedInterval.id != null && selectedInterval.id.equals(deliveryIntervalId))
				{
					searchedPosition = j;
					break;
				}
			}
			intervalSpinner.setSelection(searchedPosition);
		}
		else
		{
			//placeholder time
			DeliveryIntervalDTO placeholderInterval = new DeliveryIntervalDTO();
			placeholderInterval.timeString = "Выберите время доставки";
			ArrayList<DeliveryIntervalDTO> placeholderList = new ArrayList<>();
			placeholderList.add(placeholderInterval);

			addIntervalViews(intervals, selectedInterval);
			intervalSpinner.setSelection(0);
		}
	}

	/**
	 * Order matters here. Buckets and rows are cleared before refilling, and the spinner listener
	 * is removed so the setSelection calls in restoreSelection reach no earlier listener. The
	 * switch delegate is set only after restoreSelection has set the switch state. intervals must
	 * be non-null, since categorizeIntervals iterates it.
	 */
	public void setIntervals(final DeliveryIntervalDTO selectedInterval, final ArrayList<DeliveryIntervalDTO> intervals)
	{
		this.selectedInterval = selectedInterval;

		standardIntervals.clear();
		preciseIntervals.clear();
		specialIntervals.clear();

		clearIntervalViews();

		// Re-enables the switch clicks that a button handler disabled.
		switcherView.enableButtonClicks();

		if(intervalSpinner.getOnItemSelectedListener() != null)
		{
			intervalSpinner.setOnItemSelectedListener(null);
		}

		categorizeIntervals(intervals);

		updateButtonsEnabled();

		restoreSelection();

		intervalSpinner.setVisibility(View.GONE);
		switcherView.setDelegate(this);
	}

	/**
	 * Null entries are skipped, and types other than STANDARD and PRECISE fall through the switch
	 * and are dropped. A null intervalType throws from the enum switch, and a PRECISE entry needs
	 * a non-null deliveryOfferId for contains.
	 */
	private void categorizeIntervals(final ArrayList<DeliveryIntervalDTO> intervals)
	{
		for(final DeliveryIntervalDTO deliveryIntervalDTO : intervals)
		{
			if(deliveryIntervalDTO == null)
			{
				continue;
			}

			switch(deliveryIntervalDTO.intervalType)
			{
				case STANDARD:
					standardIntervals.add(deliveryIntervalDTO);
					break;
				case PRECISE:
					// precise intervals of these delivery offers go to the right (express) button
					if(deliveryIntervalDTO.deliveryOfferId.contains(DeliveryDTO.EXPRESS_RELEASE_ID)
							|| deliveryIntervalDTO.deliveryOfferId.contains(DeliveryDTO.EXPRESS_TEST_ID))
					{
						specialIntervals.add(deliveryIntervalDTO);
					}
					else
					{
						preciseIntervals.add(deliveryIntervalDTO);
					}
					break;
			}
		}
	}

	/**
	 * Each button's enabled state mirrors whether its bucket has entries, which the button
	 * handlers rely on before calling get(0).
	 */
	private void updateButtonsEnabled()
	{
		if(standardIntervals.isEmpty())
		{
			switcherView.setLeftButtonEnabled(false);
		}
		else
		{
			switcherView.setLeftButtonEnabled(true);
		}
		if(preciseIntervals.isEmpty())
		{
			switcherView.setCenterButtonEnabled(false);
		}
		else
		{
			switcherView.setCenterButtonEnabled(true);
		}
		if(specialIntervals.isEmpty())
		{
			switcherView.setRightButtonEnabled(false);
		}
		else
		{
			switcherView.setRightButtonEnabled(true);
		}
	}

	/**
	 * With a selection, the bucket that contains it (found by equals) gets its button selected and
	 * its rows built; if no bucket contains it, the switch state is left unchanged and no rows are
	 * built. Without a selection, buckets are tried in the order standard, precise, special. The
	 * first non-empty one is shown with no row checked, and its first interval is reported to the
	 * listener as the default choice.
	 */
	private void restoreSelection()
	{
		if(selectedInterval != null)
		{
			// Hides the progress bar and shows the info container; in this method that only
			// happens when a selection is present.
			setDeliveryIntervalButtonInProgressState(false);

			if(standardIntervals.contains(selectedInterval))
			{
				switcherView.setState(SwitcherView.State.LeftButtonSelected);
				selectInterval(selectedInterval, standardIntervals);
			}
			else if(preciseIntervals.contains(selectedInterval))
			{
				switcherView.setState(SwitcherView.State.CenterButtonSelected);
				selectInterval(selectedInterval, preciseIntervals);
			}
			else if(specialIntervals.contains(selectedInterval))
			{
				switcherView.setState(SwitcherView.State.RightButtonSelected);
				selectInterval(selectedInterval, specialIntervals);
			}
		}
		else
		{
			if(!standardIntervals.isEmpty())
			{
				switcherView.setState(SwitcherView.State.LeftButtonSelected);
				selectInterval(selectedInterval, standardIntervals);

				if(delegate.get() != null)
				{
					delegate.get().onIntervalSelected(standardIntervals.get(0));
				}
			}
			else if(!preciseIntervals.isEmpty())
			{
				switcherView.setState(SwitcherView.State.CenterButtonSelected);
				selectInterval(selectedInterval, preciseIntervals);

				if(delegate.get() != null)
				{
					delegate.get().onIntervalSelected(preciseIntervals.get(0));
				}
			}
			else if(!specialIntervals.isEmpty())
			{
				switcherView.setState(SwitcherView.State.RightButtonSelected);
				selectInterval(selectedInterval, specialIntervals);

				if(delegate.get() != null)
				{
					delegate.get().onIntervalSelected(specialIntervals.get(0));
				}
			}
		}
	}

	/**
	 * Replaces all rows with one checkable row per interval, each reporting taps back to this
	 * view. A row is checked when its interval equals selectedInterval, and the last row hides its
	 * divider: with three intervals, rows 0 and 1 keep dividers and row 2 does not. An empty list
	 * leaves the container empty.
	 */
	private void addIntervalViews(ArrayList<DeliveryIntervalDTO> intervals, DeliveryIntervalDTO selectedInterval)
	{
		clearIntervalViews();

		int size = intervals.size();

		for(int i = 0; i < size; i++)
		{
			DeliveryIntervalDTO interval = intervals.get(i);

			FilterItemView filterInterval = TitleValueCheckableView_.create(App.context);
			deliveryIntervalsContainer.addView(filterInterval);

			filterInterval.setInProgress(false);
			filterInterval.setFilterChecked(interval.equals(selectedInterval));
			filterInterval.setDeliveryIntervalToShow(interval);

			filterInterval.setDelegate(this);

			if(i == intervals.size() - 1)
			{
				filterInterval.setDividerVisible(false);
			}
		}
	}

	private void clearIntervalViews()
	{
		if(deliveryIntervalsContainer.getChildCount() > 0)
		{
			deliveryIntervalsContainer.removeAllViews();
		}
	}

	/**
	 * Switches between loading and content. true disables the spinner and shows the progress bar
	 * in place of the info container. Either way the rows are removed, so the caller has to
	 * rebuild them afterwards, for example through setIntervals.
	 */
	public void setDeliveryIntervalButtonInProgressState(boolean is)
	{
		intervalSpinner.setEnabled(!is);

		clearIntervalViews();

		if(is)
		{
			intervalProgressBar.setVisibility(VISIBLE);
			intervalsInfoContainer.setVisibility(GONE);
		}
		else
		{
			intervalProgressBar.setVisibility(GONE);
			intervalsInfoContainer.setVisibility(VISIBLE);
		}
	}

	/**
	 * Each switch handler disables further switch clicks until the next setIntervals call and
	 * rebuilds its bucket's rows with the first interval checked. It then treats the first row as
	 * tapped, so the listener hears about it at once. get(0) needs a non-empty bucket;
	 * updateButtonsEnabled disables any button whose bucket is empty.
	 */
	@Override
	public void leftButtonSelected()
	{
		switcherView.disableButtonClicks();
		addIntervalViews(standardIntervals, standardIntervals.get(0));

		onDeliveryIntervalSelected(standardIntervals.get(0), (FilterItemView) deliveryIntervalsContainer.getChildAt(0));
	}

	@Override
	public void centerButtonSelected()
	{
		switcherView.disableButtonClicks();
		addIntervalViews(preciseIntervals, preciseIntervals.get(0));

		onDeliveryIntervalSelected(preciseIntervals.get(0), (FilterItemView) deliveryIntervalsContainer.getChildAt(0));
	}

	@Override
	public void rightButtonSelected()
	{
		switcherView.disableButtonClicks();
		addIntervalViews(specialIntervals, specialIntervals.get(0));

		onDeliveryIntervalSelected(specialIntervals.get(0), (FilterItemView) deliveryIntervalsContainer.getChildAt(0));
	}

	/**
	 * FilterItemDelegate callbacks that this view does not use; both do nothing.
	 */
	@Override
	public void onTitleFilterChanged(final boolean isChecked, final String filterTitle)
	{

	}

	@Override
	public void onStarsFilterChanged(final boolean isChecked, final int starsCount)
	{

	}

	/**
	 * Every row is disabled and unchecked, including the tapped one, which shows progress instead.
	 * The rows stay disabled until they are rebuilt. The interval is then passed to the listener
	 * if it is still alive.
	 */
	@Override
	public void onDeliveryIntervalSelected(final DeliveryIntervalDTO interval, final FilterItemView view)
	{
		final int count = deliveryIntervalsContainer.getChildCount();
		for(int i = 0; i < count; i++)
		{
			final View v = deliveryIntervalsContainer.getChildAt(i);
			v.setEnabled(false);
			if(v instanceof FilterItemView)
			{
				((FilterItemView) v).setFilterChecked(false);
			}
		}

		view.setInProgress(true);
		if(delegate.get() != null)
		{
			delegate.get().onIntervalSelected(interval);
		}
	}
}
