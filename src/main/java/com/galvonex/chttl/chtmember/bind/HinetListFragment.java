/*
 * Shows a vertical list of number strings and opens HinetDetailActivity for the one the user taps.
 * newInstance stores the array in the arguments bundle, onCreate copies it into numbers, and
 * onCreateView hands it to a HinetListAdapter on the inflated RecyclerView. The list never scrolls
 * by itself, so the enclosing layout has to give it room for every row.
 */
package com.galvonex.chttl.chtmember.bind;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

import com.galvonex.chttl.chtmember.HinetDetailActivity;

@SuppressWarnings("unused")
public class HinetListFragment extends Fragment {

    /**
     * Filled only from the arguments bundle in onCreate. It stays null when the fragment was given
     * no arguments.
     */
    private String[] numbers;

    /**
     * The array goes into the bundle under "content-array", the same key onCreate(Bundle) reads back into
     * numbers.
     */
    @SuppressWarnings("unused")
    public static HinetListFragment newInstance(String[] numbers) {
        HinetListFragment fragment = new HinetListFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("content-array", numbers);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The framework can recreate the fragment through this empty public constructor, so the data
     * always arrives through the arguments bundle rather than through constructor parameters.
     */
    public HinetListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_device_hinet_list, container, false);

        // Only a RecyclerView root gets a layout manager and an adapter. Any other root view from
        // the layout is returned with no list contents.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // With nested scrolling off, scroll gestures go to the enclosing container.
            // MainDeviceFragment instead sizes this list's frame to hold every row.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new HinetListAdapter(numbers));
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

        if (getArguments() != null) {
            numbers = getArguments().getStringArray("content-array");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This is a non-static inner class so that the click handler can call the outer fragment's
     * startActivity.
     */
    public class HinetListAdapter
            extends RecyclerView.Adapter<HinetListAdapter.HinetViewHolder> {

        private String[] numbers;

        public HinetListAdapter(String[] numbers) {
            this.numbers = numbers;
        }

        @Override
        public HinetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_main_device_hinet_list, parent, false);
            return new HinetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final HinetViewHolder holder, int position) {
            holder.textView.setText(numbers[position]);
            // The number is copied into a final local so the anonymous listener keeps the value
            // bound to this row. When the holder is rebound to another position, a new listener
            // replaces this one.
            final String number = numbers[position];
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // HinetDetailActivity receives the tapped number as the "device_num" extra.
                    Intent intent = new Intent(view.getContext(), HinetDetailActivity.class);
                    intent.putExtra("device_num", number);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return numbers.length;
        }

        public class HinetViewHolder extends RecyclerView.ViewHolder {
            /**
             * Refers to the same view that the base class keeps in its own itemView field. The
             * adapter attaches the click listener to it.
             */
            public final View itemView;
            public final TextView textView;

            public HinetViewHolder(View view) {
                super(view);
                itemView = view;
                // The row layout must contain a TextView with id content. Otherwise textView is
                // null and the setText call in onBindViewHolder throws.
                textView = (TextView) view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                // Appends the row's current text to the default description, e.g.
                // "...'0212345678'", for logging.
                return super.toString() + " '" + textView.getText() + "'";
            }
        }
    }
}
