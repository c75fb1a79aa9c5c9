/*
 * Supplies PromoBannerView rows for a sticky-header list from a BannerInfo list given to
 * setBanners. getCount reads that list rather than ArrayAdapter's own storage, which is created
 * empty with resource id 0. Each getView reuses or creates a banner view, then sets the
 * description or hides it, sets the image, and restarts the countdown to the campaign's finish
 * time. Every item has header id 0 and a blank header view, so the whole list forms one group with
 * an empty header.
 */
package com.brimeto.ui.fragments.campaigns;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.ui.customViews.PromoBannerView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.Date;

public class BannerAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

    private ArrayList<BannerInfo> banners;

    public BannerAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public int getCount() {
        // Before setBanners has been called the list is null and the adapter reports zero rows.
        return banners == null ? 0 : banners.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final BannerInfo currentItem = banners.get(position);
        ViewHolder holder;
        // New rows get a new holder; recycled rows reuse the holder that was stored as the tag at
        // the end of the previous bind.
        if (convertView == null) {
            convertView = new PromoBannerView(AppContextHolder.context);
            holder = new ViewHolder();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.view = (PromoBannerView) convertView;


        // A null or empty description hides the description area instead of showing blank text.
        if(currentItem.shortDescription!=null && !currentItem.shortDescription.equals("")) {
            holder.view.setShortDescription(currentItem.shortDescription);

        } else {
            holder.view.hideShortDescription();
        }
        holder.view.setImageForBanner(currentItem);

        // Formatting now with a whole-second pattern and parsing it back drops the milliseconds,
        // so 12:00:00.750 becomes 12:00:00.000.
        String dateConverted = CoreUtils.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ssZ");
        Date dueDate = CoreUtils.parseDate(dateConverted,"yyyy-MM-dd'T'HH:mm:ssZ");
        Date finishDate = currentItem.campaignFinishTime;
        // A recycled view may still run the previous banner's timer, so it is cancelled first,
        // whether or not this banner has a timer.
        holder.view.cancelTimer();
        if (!currentItem.campaignTimerDisabled) {
            // Date.getTime returns milliseconds, so the value passed to the timer is the time left
            // in milliseconds. campaignFinishTime is only read when the timer is enabled.
            long mSeconds = finishDate.getTime() - dueDate.getTime();
            holder.view.setValueOfTimer(mSeconds);
            holder.view.startTimer();
        }

        holder.position = position;
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        return new View(AppContextHolder.context);
    }

    @Override
    public long getHeaderId(int i) {
        return 0;
    }

    private static class ViewHolder {
        private PromoBannerView view;
        private int position = -1;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy and redraws the list.
     */
    public void setBanners(ArrayList<BannerInfo> banners) {
        this.banners = banners;
        notifyDataSetChanged();
    }
}
