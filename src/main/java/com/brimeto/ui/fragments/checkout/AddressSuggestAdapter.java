/*
 * Shows address suggestions as a list of chevron buttons and sends taps to a weakly held listener.
 * setSuggestions swaps in a list of AddressSuggestDTO items and redraws it. getItemViewType sorts
 * each item into one of three row kinds, and onCreateViewHolder builds a button with the matching
 * image mode and holder. onBindViewHolder fills the button and attaches a SuggestionClickListener.
 * That listener either asks for the location or hands back the row's address, depending on whether
 * the row text equals the location label literal.
 */
package com.brimeto.ui.fragments.checkout;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.newCore.dataTransferObjects.AddressSuggestDTO;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AddressSuggestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SimpleButtonWithChevron.ChevronClickListener {

    /**
     * setSuggestions replaces this with the caller's own list object, which may be null; that is
     * why getItemCount checks for null.
     */
    private ArrayList<AddressSuggestDTO> suggestions = new ArrayList<>();
    /**
     * Starts as a reference to null, so listener.get() can be tested without a null check on the
     * reference. Once the listener is garbage-collected, taps and chevron clicks are ignored.
     */
    private WeakReference<AddressSuggestListener> listener = new WeakReference<AddressSuggestListener>(null);

    @Override
    public int getItemCount() {
        return suggestions != null ? suggestions.size() : 0;
    }

    /**
     * LOCATION gives 0 and HISTORY gives 1. Any other type gives 1 when isInHistory is set and 2
     * otherwise, so a SUGGEST item already in history gets the same TIME_IMAGE row as history
     * items.
     */
    @Override
    public int getItemViewType(int i) {
        AddressSuggestDTO dto = suggestions.get(i);
        switch (dto.type) {
            case LOCATION:
                return 0;
            case HISTORY:
                return 1;
            default:
                return dto.isInHistory ? 1 : 2;
        }
    }

    /**
     * The row kind picks both the image mode and the holder class, and the casts in
     * onBindViewHolder rely on this pairing, so the two switches must stay in step.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        SimpleButtonWithChevron button = new SimpleButtonWithChevron(AppContextHolder.context);
        button.setLayoutParams(layoutParams);
        switch (i) {
            case 0:
                button.setModeForView(SimpleButtonWithChevron.ImageMode.LOCATION_BUTTON);
                return new LocationViewHolder(button);
            case 1:
                button.setModeForView(SimpleButtonWithChevron.ImageMode.TIME_IMAGE);
                return new TimeViewHolder(button);
            default:
                button.setModeForView(SimpleButtonWithChevron.ImageMode.NONE);
                return new PlainViewHolder(button);
        }
    }

    /**
     * Works out the row kind for position i again to know which holder class w is. Each branch
     * sets the text, a new click listener carrying that same text, and a main text size of 16.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder w, int i) {
        AddressSuggestDTO dto = suggestions.get(i);
        switch (getItemViewType(i)) {
            case 0:
                // A location row without an address shows the location label literal and gives
                // that literal to its click listener, which is how SuggestionClickListener
                // recognises it. A location row with an address behaves like an ordinary
                // suggestion.
                if (dto.address == null) {
                    ((LocationViewHolder) w).button.setMainText("Определить местоположение");
                    ((LocationViewHolder) w).button.setOnClickListener(new SuggestionClickListener("Определить местоположение"));
                    ((LocationViewHolder) w).button.setMainTextSize(16);
                } else {
                    ((LocationViewHolder) w).button.setMainText(dto.address);
                    ((LocationViewHolder) w).button.setOnClickListener(new SuggestionClickListener(dto.address));
                    ((LocationViewHolder) w).button.setMainTextSize(16);
                }
                break;
            case 1:
                ((TimeViewHolder) w).button.setMainText(dto.address);
                ((TimeViewHolder) w).button.setOnClickListener(new SuggestionClickListener(dto.address));
                ((TimeViewHolder) w).button.setMainTextSize(16);
                break;
            default:
                ((PlainViewHolder) w).button.setMainText(dto.address);
                ((PlainViewHolder) w).button.setOnClickListener(new SuggestionClickListener(dto.address));
                ((PlainViewHolder) w).button.setMainTextSize(16);
                break;
        }
    }

    /**
     * Only a weak reference is kept, so the caller must hold its own strong reference for clicks
     * to arrive.
     */
    public void setListener(AddressSuggestListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void setSuggestions(ArrayList<AddressSuggestDTO> suggestions) {
        this.suggestions = suggestions;
        notifyDataSetChanged();
    }

    public DividerItemDecoration createDivider(Context context) {
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The offset is emptied for the adapter's last position, so no divider space is
                // left below the final row.
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1)
                    outRect.setEmpty();
                else
                    super.getItemOffsets(outRect, view, parent, state);
            }
        };
        divider.setDrawable(ContextCompat.getDrawable(context, R.drawable.horizontal_recycler_view_divider));
        return divider;
    }

    /**
     * A chevron click is passed on as a location request; nothing happens if the listener is gone.
     */
    @Override
    public void onChevronClick() {
        if (listener.get() != null)
            listener.get().onLocationRequested();
    }

    public interface AddressSuggestListener {
        void onSuggestionSelected(final String address);
        void onLocationRequested();
    }

    private class PlainViewHolder extends RecyclerView.ViewHolder {
        private SimpleButtonWithChevron button;

        public PlainViewHolder(SimpleButtonWithChevron button) {
            super(button);
            this.button = button;
        }
    }

    private class TimeViewHolder extends RecyclerView.ViewHolder {
        private SimpleButtonWithChevron button;

        public TimeViewHolder(SimpleButtonWithChevron button) {
            super(button);
            this.button = button;
        }
    }

    private class LocationViewHolder extends RecyclerView.ViewHolder {
        private SimpleButtonWithChevron button;

        public LocationViewHolder(SimpleButtonWithChevron button) {
            super(button);
            this.button = button;
        }
    }

    /**
     * Sends a location request when the bound text equals the location label literal, and
     * otherwise passes the text on as the selected address.
     */
    private class SuggestionClickListener implements View.OnClickListener {
        private String text;

        private SuggestionClickListener(String text) {
            this.text = text;
        }

        @Override
        public void onClick(View view) {
            if (listener.get() != null) {
                if (text.equals("Определить местоположение"))
                    listener.get().onLocationRequested();
                else
                    listener.get().onSuggestionSelected(text);
            }
        }
    }
}
