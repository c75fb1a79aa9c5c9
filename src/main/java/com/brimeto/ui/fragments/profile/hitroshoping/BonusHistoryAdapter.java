/*
 * Feeds a list of bonus records to a RecyclerView. setBonuses stores the list and forces a full
 * redraw, onCreateViewHolder builds one BonusHistoryItemView per holder, and onBindViewHolder
 * hands the record at each position to that view's setItemToShow.
 */
package com.brimeto.ui.fragments.profile.hitroshoping;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brimeto.AppContextHolder;
import com.brimeto.core.data.user.UserBonuses;

import java.util.ArrayList;

/**
 * RecyclerView adapter for bonus history
 */
public class BonusHistoryAdapter
	extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

	/**
	 * Held by reference, not copied, and null until setBonuses is first called; getItemCount
	 * reports that null state as zero rows.
	 */
	private ArrayList<UserBonuses> bonuses;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The row is built from the application context rather than from the parent's context, and
		// is sized to full width with its height fitted to its content.
		final BonusHistoryItemView itemView = BonusHistoryItemViewImpl.build( AppContextHolder.context );
		itemView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
		final BonusViewHolder bonusViewHolder = new BonusViewHolder( itemView );
		return bonusViewHolder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		final UserBonuses itemToShow = bonuses.get( position );
		final BonusViewHolder bonusViewHolder = (BonusViewHolder) holder;
		bonusViewHolder.bonusView.setItemToShow( itemToShow );
	}

	@Override
	public int getItemCount()
	{
		return bonuses != null ? bonuses.size() : 0;
	}

	public void setBonuses(ArrayList<UserBonuses> bonuses)
	{
		this.bonuses = bonuses;
		notifyDataSetChanged();
	}

	private class BonusViewHolder
		extends RecyclerView.ViewHolder
	{
		BonusHistoryItemView bonusView;

		public BonusViewHolder(View itemView)
		{
			super( itemView );
			bonusView = (BonusHistoryItemView) itemView;
		}
	}
}
