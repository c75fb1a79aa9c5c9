/*
 * Shows one bonus history row. Once BonusHistoryItemViewImpl has bound the three text views,
 * setItemToShow fills them from a UserBonuses record, and onAttachedToWindow applies the light
 * font to all three. setItemToShow needs those views bound before it runs.
 */
package com.brimeto.ui.fragments.profile.hitroshoping;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.user.UserBonuses;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * View of item for recyclerview bonus history adapter.
 */
@EViewGroup(R.layout.bonus_history_item_view)
public class BonusHistoryItemView
	extends LinearLayout
{
	@ViewById(R.id.amount) TextView amountView;
	@ViewById(R.id.totalBonuses) TextView totalView;
	@ViewById(R.id.dateTextView) TextView dateView;

	/**
	 * Each row view has its own pair of formatters. The record's date string must match the server
	 * pattern exactly, or parse throws.
	 */
	SimpleDateFormat serverDateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	SimpleDateFormat displayDateFormat = new SimpleDateFormat( "dd MMMM yyyy" );

	public BonusHistoryItemView(Context context)
	{
		super( context );
	}

	@Override protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		Typeface light = FontManager.loadTypeface( FontManager.Font.Light );
		amountView.setTypeface( light );
		totalView.setTypeface( light );
		dateView.setTypeface( light );
	}

	public void setItemToShow(UserBonuses bonuses)
	{
		// A null record leaves every view unchanged.
		if (bonuses != null)
		{
			String sign = String.valueOf( bonuses.bonusesAmount );

			// Positive amounts get a leading plus and the first color, so 5.0 shows as +5.0. Zero
			// and negatives use the second color with no added sign, so -3.0 stays -3.0 and zero
			// shows as 0.0.
			if (bonuses.bonusesAmount > 0.0F)
			{
				amountView.setTextColor( Color.parseColor( "#1EA100" ) );
				sign = "+" + sign;
			}
			else
				amountView.setTextColor( Color.parseColor( "#ED1C24" ) );

			amountView.setText( sign );
			totalView.setText( String.valueOf( bonuses.totalBonuses ) );

			try
			{
				dateView.setText( displayDateFormat.format( serverDateFormat.parse( bonuses.date ) ) );
			}
			catch (ParseException e)
			{
				// When parsing fails, the date view keeps its earlier text, which on a reused row
				// is the previous record's date.
				e.printStackTrace();
			}
		}
	}
}
