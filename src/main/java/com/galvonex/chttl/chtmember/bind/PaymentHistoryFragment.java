/*
 * Shows a payment list built from three parallel string arrays. newInstance stores the arrays in
 * the fragment's argument bundle, onCreate reads them back into fields, and onCreateView hands
 * them to an inner RecyclerView adapter. The adapter uses each row's status to pick one of two row
 * layouts, then fills the month, amount and status text from the same index. Because onCreate runs
 * before onCreateView, the fields are already set when the adapter is built; if no arguments were
 * set, they stay null.
 */
package com.galvonex.chttl.chtmember.bind;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

public class PaymentHistoryFragment extends Fragment {

    /**
     * Set from the argument bundle in onCreate and passed unchanged to the adapter in
     * onCreateView.
     */
    private String[] monthArray;
    private String[] moneyArray;
    private String[] statusArray;

    /**
     * Builds the fragment from three parallel arrays. Index i of each array describes one payment
     * row, so all three need at least as many entries as months.
     */
    public static PaymentHistoryFragment newInstance(String[] months,String[] amounts, String[] statuses) {
        Log.d("PaymentHistoryFragment", "newInstance()");
        PaymentHistoryFragment fragment = new PaymentHistoryFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate(Bundle). A mismatch leaves the arrays
        // null.
        args.putStringArray("month-array",months);
        args.putStringArray("money-array",amounts);
        args.putStringArray("status-array",statuses);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("PaymentHistoryFragment", "onCreateView()");
        // attachToRoot is false, so the layout is returned for the fragment manager to attach
        // instead of being added to container here.
        View view = inflater.inflate(R.layout.fragment_payment_history, container, false);
        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            PaymentHistoryAdapter adapter = new PaymentHistoryAdapter(monthArray,moneyArray,statusArray);
            RecyclerView recyclerView = (RecyclerView) view;
            // With nested scrolling off, the list scrolls together with an enclosing scrolling
            // parent. setHasFixedSize(false) tells RecyclerView that its size may change with its
            // contents.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PaymentHistoryFragment", "onCreate()");
        // Without arguments the three fields stay null, and the adapter is later built with nulls.
        if (getArguments() != null) {
            monthArray = getArguments().getStringArray("month-array");
            moneyArray = getArguments().getStringArray("money-array");
            statusArray = getArguments().getStringArray("status-array");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * {@link RecyclerView.Adapter} that displays the month, money and status of each payment.
     */
    public class PaymentHistoryAdapter extends RecyclerView.Adapter {

        private String[] months;
        private String[] moneys;
        private String[] statuses;

        /**
         * Keeps references to the caller's arrays rather than copies, so later changes to them
         * show up when rows are rebound.
         */
        public PaymentHistoryAdapter(String[] months, String[] moneys, String[] statuses) {
            this.months = months;
            this.moneys = moneys;
            this.statuses = statuses;
        }

        /**
         * This method is called from onCreateViewHolder, so pos carries the view type from
         * getItemViewType, not a row index. A value of 1 inflates item_payment_history and every
         * other value inflates item_payment_history2. Both layouts need the three text view ids
         * that the holder looks up.
         */
        public PaymentHistoryViewHolder newViewHolder(ViewGroup parent, int pos) {
            PaymentHistoryViewHolder h = null;
            if (pos == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_payment_history, parent, false);
                h = new PaymentHistoryViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_payment_history2, parent, false);
                h = new PaymentHistoryViewHolder(view);
            }
            return h;
        }

        /**
         * Fills the three views from one index. pos must be within all three arrays, because the
         * row count comes from months alone.
         */
        public void bindItem(PaymentHistoryViewHolder holder, int pos) {
            holder.monthView.setText(months[pos]);
            holder.moneyView.setText(moneys[pos]);
            holder.statusView.setText(statuses[pos]);
        }

        @Override
        public int getItemCount() {
            // The count follows months only, so moneys and statuses need at least as many entries.
            return months.length;
        }

        @Override
        public int getItemViewType(int pos) {
            // A status equal to the fixed status text, ignoring case, gets type 1; any other
            // wording gets type 2. For example, statuses {fixed text, "x"} give rows of types 1
            // and 2.
            if (statuses[pos].equalsIgnoreCase("已繳費")) return 1;
            else
                return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because newViewHolder only ever creates PaymentHistoryViewHolder.
            bindItem((PaymentHistoryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        /**
         * Looks up the three text views once per inflated row, so binding only has to set text.
         */
        public class PaymentHistoryViewHolder extends RecyclerView.ViewHolder {
            public final TextView monthView;
            public final TextView moneyView;
            public final TextView statusView;

            public PaymentHistoryViewHolder(View view) {
                super(view);
                monthView = (TextView) view.findViewById(R.id.payment_history_month);
                moneyView = (TextView) view.findViewById(R.id.payment_history_money);
                statusView = (TextView) view.findViewById(R.id.payment_history_status);
            }

            @Override
            public String toString() {
                // Appends the month text to the default holder description.
                return super.toString() + " '" + monthView.getText() + "'";
            }
        }
    }
}
