/*
 * Flattens an AvailabilitiesData into one RecyclerView list of up to three sections: services,
 * then warranties, then gifts taken from data.items. Each non-empty section contributes one header
 * row followed by one row per entry. getItemCount, getItemViewType, getHeaderTitle and getLine
 * each recompute the same section sizes and walk the sections in the same order, so a change to
 * one must be made to all four. View type 1 is a header TextView and type 2 is a BasketLineView.
 * Bound lines report taps back to the adapter, which forwards them to the delegate given to
 * setDelegate.
 */
package com.brimeto.ui.fragments.basket.newBasket;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.ui.fragments.basket.BasketLineView;
import com.brimeto.ui.fragments.basket.newBasket.model.AvailabilitiesData;

import java.lang.ref.WeakReference;

public class AvailabilitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BasketLineView.BasketLineDelegate {

    /**
     * Snapshot shown by the list; null or empty data yields zero rows. It is replaced only through
     * setData, which triggers a full rebind.
     */
    private AvailabilitiesData data;
    /**
     * Held weakly so the adapter does not keep its delegate alive. It starts with a null referent,
     * so onLineClick drops taps that arrive before setDelegate or after the delegate has been
     * collected.
     */
    private WeakReference<BasketLineView.BasketLineDelegate> delegateRef = new WeakReference<>(null);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Type 2 builds a line row, and every other type, including 1, builds a header. Views are
        // created from the context held in AppContextHolder rather than from the parent's context.
        switch (viewType) {
            case 2: {
                // Create view holder for basket item line
                BasketLineView itemLine = new BasketLineView(AppContextHolder.context);

                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                itemLine.setLayoutParams(lp);

                vh = new BasketLineViewHolder(itemLine);
                break;
            }
            default: {
                // Create view holder for header
                TextView header = new TextView(AppContextHolder.context);
                // Header styling uses 15dp text, 16dp left and top padding, 9dp bottom padding and
                // no right padding.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
                );
                header.setLayoutParams(lp);
                header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                header.setBackgroundResource(R.drawable.light_background_with_gray_stroke);
                header.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color));
                header.setPadding(CoreUtils.dpToPx(16.0),
                        CoreUtils.dpToPx(16.0), 0, CoreUtils.dpToPx(9.0));

                header.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                vh = new HeaderViewHolder(header);
                break;
            }
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast to each holder class is valid because onCreateViewHolder chose the holder class
        // from the same getItemViewType value.
        switch (getItemViewType(position)) {
            case 1:
                ((HeaderViewHolder) holder).titleView.setText(getHeaderTitle(position));
                break;

            case 2: {
                BasketLineDTO lineDto = getLine(position);
                // getLine returns null when the position falls outside every section; the row then
                // keeps whatever it showed before.
                if (lineDto != null) {
                    // The DTO subtype decides which setter fills the line, and a line of any other
                    // subtype is left unbound. Each branch registers the adapter as the line's
                    // delegate, so taps pass through onLineClick.
                    if (lineDto instanceof BasketServiceDTO) {
                        ((BasketLineViewHolder) holder).line.setService((BasketServiceDTO) lineDto);
                        ((BasketLineViewHolder) holder).line.setDelegate(this);

                    } else if (lineDto instanceof BasketWarrantyDTO) {
                        ((BasketLineViewHolder) holder).line.setWarranty((BasketWarrantyDTO) lineDto);
                        ((BasketLineViewHolder) holder).line.setDelegate(this);

                    } else if (lineDto instanceof BasketItemDTO) {
                        ((BasketLineViewHolder) holder).line.setGift((BasketItemDTO) lineDto);
                        ((BasketLineViewHolder) holder).line.setDelegate(this);
                    }
                }
            }
            break;
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Example: 2 services, no warranties and 3 gifts give (1 + 2) + (1 + 3) = 7 rows. An empty
        // or null section adds no header.
        if (data != null && !data.isEmpty()) {
            int servicesCount = (data.services != null) ? data.services.size() : 0;
            int warrantiesCount = (data.warranties != null) ? data.warranties.size() : 0;
            int itemsCount = (data.items != null) ? data.items.size() : 0;

            // Add header view
            if (servicesCount > 0) {
                count += 1;
                count += servicesCount;
            }
            if (warrantiesCount > 0) {
                count += 1;
                count += warrantiesCount;
            }
            if (itemsCount > 0) {
                count += 1;
                count += itemsCount;
            }
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (data != null && !data.isEmpty()) {
            int servicesCount = (data.services != null) ? data.services.size() : 0;
            int warrantiesCount = (data.warranties != null) ? data.warranties.size() : 0;
            int itemsCount = (data.items != null) ? data.items.size() : 0;

            // lastPosition is the index of the last row already assigned. The pre-increment lands
            // on the next section's header, and adding the section size moves to that section's
            // last entry. With 2 services and 3 warranties, position 0 is a header, 1 to 2 are
            // lines, 3 is a header and 4 to 6 are lines.
            int lastPosition = -1;
            if (servicesCount > 0) {
                if (position == ++lastPosition) {
                    return 1;
                }
                lastPosition += servicesCount;
                if (position <= lastPosition) {
                    return 2;
                }
            }
            if (warrantiesCount > 0) {
                if (position == ++lastPosition) {
                    return 1;
                }
                lastPosition += warrantiesCount;
                if (position <= lastPosition) {
                    return 2;
                }
            }
            if (itemsCount > 0) {
                if (position == ++lastPosition) {
                    return 1;
                }
                lastPosition += itemsCount;
                if (position <= lastPosition) {
                    return 2;
                }
            }
        }
        // Positions past the last row, and every position when there is no data, fall back to the
        // header type.
        return 1;
    }

    @Override
    public void onLineClick(BasketLineDTO line) {
        // The delegate is the fragment, which turns a tap into an add request.
        if (delegateRef.get() != null) {
            delegateRef.get().onLineClick(line);
        }
    }

    public void setDelegate(BasketLineView.BasketLineDelegate delegate) {
        delegateRef = new WeakReference<>(delegate);
    }

    /**
     * Null is accepted and empties the list. notifyDataSetChanged redraws every row because the
     * adapter keeps no per-row identity.
     */
    public void setData(AvailabilitiesData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    private String getHeaderTitle(int position) {
        if (data != null && !data.isEmpty()) {
            int servicesCount = (data.services != null) ? data.services.size() : 0;
            int warrantiesCount = (data.warranties != null) ? data.warranties.size() : 0;
            int itemsCount = (data.items != null) ? data.items.size() : 0;

            // Uses the same walk as getItemViewType but stops only on header positions; any other
            // position returns the empty string.
            int lastPosition = -1;
            if (servicesCount > 0) {
                if (position == ++lastPosition) {
                    return "Мощный сервис";
                }
                lastPosition += servicesCount;
            }
            if (warrantiesCount > 0) {
                if (position == ++lastPosition) {
                    return "Гарантия +";
                }
                lastPosition += warrantiesCount;
            }
            if (itemsCount > 0) {
                if (position == ++lastPosition) {
                    return "Подарки";
                }
            }
        }
        return "";
    }

    private BasketLineDTO getLine(int position) {
        if (data != null && !data.isEmpty()) {
            int servicesCount = (data.services != null) ? data.services.size() : 0;
            int warrantiesCount = (data.warranties != null) ? data.warranties.size() : 0;
            int itemsCount = (data.items != null) ? data.items.size() : 0;

            // overflow becomes the position relative to the current section's header, so the
            // header sits at 0 and the entries at 1 to size, hence get(overflow - 1). Subtracting
            // size + 1 skips a whole section together with its header. With 2 services and 3
            // warranties, position 4 gives 4 > 2, then overflow 4 - 3 = 1, then warranties.get(0).
            // The method is meant only for positions that getItemViewType reports as type 2.
            int overflow = position;
            if (servicesCount > 0) {
                if (overflow <= servicesCount) {
                    return data.services.get(overflow - 1);
                } else {
                    overflow -= servicesCount + 1;
                }
            }

            if (warrantiesCount > 0) {
                if (overflow <= warrantiesCount) {
                    return data.warranties.get(overflow - 1);
                } else {
                    overflow -= warrantiesCount + 1;
                }
            }

            if (itemsCount > 0) {
                if (overflow <= itemsCount) {
                    return data.items.get(overflow - 1);
                }
            }
        }
        return null;
    }

    /**
     * Header row; the root view itself is the title TextView.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View titleView) {
            super(titleView);
            this.titleView = (TextView) titleView;
        }
    }

    /**
     * Line row; it keeps the BasketLineView typed so binding can call its setters directly.
     */
    public class BasketLineViewHolder extends RecyclerView.ViewHolder {
        public BasketLineView line;

        public BasketLineViewHolder(BasketLineView line) {
            super(line);
            this.line = line;
        }
    }
}
