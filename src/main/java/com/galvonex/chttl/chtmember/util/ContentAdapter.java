/*
 * Lists ad items in a RecyclerView, with at most one extra status row at the end. A load-state
 * flag set by showLoading, showContent and showError decides whether that row exists and which
 * message it shows. Ad rows load their image with Picasso and pass taps and share-button presses
 * to an optional listener, along with the item's fields. Row count, view type and binding share
 * one rule: positions below items.size() are ad rows, and the position equal to items.size() is
 * the status row.
 */
package com.galvonex.chttl.chtmember.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts at 1, so a new adapter with an empty list shows a single empty-list message row.
     */
    private int loadState = 1; //0:loading,1:load success,2:load fail
    private Context context;

    /**
     * Gets the bound item's title, content, image URL and link when the row is tapped and when
     * each of the three share buttons is pressed.
     */
    public interface ItemActionListener {
        void onItemClick(String itemTitle, String itemContent, String itemImageUrl, String link);

        void onLineShare(String itemTitle, String itemContent, String itemImageUrl, String link, ImageView imageView);

        void onFacebookShare(String itemTitle, String itemContent, String itemImageUrl, String link);

        void onShare(String itemTitle, String itemContent, String itemImageUrl, String link);

    }

    /**
     * Held by reference; size and entries are read from it again on every count and bind.
     */
    private List<AdItem> items;
    private ItemActionListener listener = null;

    public ContentAdapter(Context context, List<AdItem> items, ItemActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * These setters only change the flag and do not notify the RecyclerView, so rows already shown
     * keep their content until they are rebound.
     */
    public void showContent() {
        loadState = 1;
    }

    public void showError() {
        loadState = 2;
    }

    public void showLoading() {
        loadState = 0;
    }

    @Override
    public int getItemCount() {
        // With 3 items, loading or error gives 4 rows and loaded gives 3. An empty list gives 1
        // row in every state.
        int size = items.size();
        //非載入成功或無資料時，多一列顯示狀態說明
        if (loadState == 1 && size != 0)
            return size;
        else
            return size + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Type 1 gets the status layout; type 0 and any other value get the ad layout.
        switch (viewType) {
            case 1:
                holder = new DescViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_desc, parent, false));
                break;
            default:
                holder = new AdViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_ad, parent, false));
        }
        return holder;
    }

    @Override
    public int getItemViewType(int pos) {
        // With 3 items, positions 0 to 2 are ad rows (type 0). Position 3, which exists only when
        // getItemCount added it, is the status row (type 1).
        if (pos <= items.size() - 1)
            return 0;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Uses the holder's own view type, so each cast below matches the layout that
        // onCreateViewHolder built for it.
        int itemType = holder.getItemViewType();
        if (itemType == 1) {
            DescViewHolder holder1 = (DescViewHolder) holder;
            // State 1 falls to the last branch because, in that state, the status row exists only
            // when the list is empty.
            if (loadState == 0) {
                holder1.contentView.setText("資料下載中...");
            } else if (loadState == 2) {
                holder1.contentView.setText("資料下載發生錯誤");
            } else {
                holder1.contentView.setText("目前無資料");
            }
        } else {
            final AdViewHolder holder1 = (AdViewHolder) holder;
            holder1.item = items.get(pos);
            // Holders are reused, so each bind resets lineButton to unclickable and shows the
            // progress bar again. onSuccess() re-enables the button once the image is in place, while
            // onError() only hides the bar and leaves lineButton off. onLineShare is also passed imageView.
            holder1.lineButton.setClickable(false);
            holder1.progressBar.setVisibility(View.VISIBLE);
            Picasso.with(context).load(holder1.item.imageUrl)
                    .into(holder1.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder1.progressBar.setVisibility(View.GONE);
                            holder1.lineButton.setClickable(true);
                        }

                        @Override
                        public void onError() {
                            holder1.progressBar.setVisibility(View.GONE);
                        }
                    });
            holder1.titleView.setText(holder1.item.title);
            holder1.contentView.setText(holder1.item.content);
            // Each listener reads holder1.item at click time, so it reports whichever item the
            // holder is bound to then. With a null listener, taps do nothing.
            holder1.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(holder1.item.title, holder1.item.content, holder1.item.imageUrl, holder1.item.link);
                    }
                }
            });
            holder1.lineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLineShare(holder1.item.title, holder1.item.content, holder1.item.imageUrl, holder1.item.link, holder1.imageView);
                    }
                }
            });
            holder1.facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFacebookShare(holder1.item.title, holder1.item.content, holder1.item.imageUrl, holder1.item.link);
                    }
                }
            });
            holder1.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onShare(holder1.item.title, holder1.item.content, holder1.item.imageUrl, holder1.item.link);
                    }
                }
            });
        }
    }

    /**
     * Caches the row's views and its bound item, so the click listeners can read the item's
     * fields.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * This field hides the base class's itemView and holds the same view.
         */
        public final View itemView;
        public final ImageView imageView;
        public final TextView contentView;
        public final TextView titleView;
        public final ImageButton lineButton;
        public final ImageButton facebookButton;
        public final ImageButton shareButton;
        public final ProgressBar progressBar;
        /**
         * Replaced on every bind.
         */
        public AdItem item;

        public AdViewHolder(View view) {
            super(view);
            itemView = view;
            imageView = (ImageView) view.findViewById(R.id.imageView);
            titleView = (TextView) view.findViewById(R.id.title);
            contentView = (TextView) view.findViewById(R.id.content);
            lineButton = (ImageButton) view.findViewById(R.id.btnLine);
            facebookButton = (ImageButton) view.findViewById(R.id.btnFacebook);
            shareButton = (ImageButton) view.findViewById(R.id.btnShare);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contentView.getText() + "'";
        }
    }

    /**
     * Holds only the message text view of the status row.
     */
    public class DescViewHolder extends RecyclerView.ViewHolder {
        public final TextView contentView;

        public DescViewHolder(View view) {
            super(view);
            contentView = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contentView.getText() + "'";
        }
    }

}
