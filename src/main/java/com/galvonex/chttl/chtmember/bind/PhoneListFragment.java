/*
 * Shows a read-only vertical list of number strings passed in through newInstance. The array
 * travels in the arguments bundle, onCreate copies it into numbers, and onCreateView hands it to a
 * PhoneListAdapter that binds one string per row. Rows have no click handling. Nested scrolling is
 * off, so the enclosing frame, which MainDeviceFragment sizes at 56dp per row, must hold every
 * row.
 */
package com.galvonex.chttl.chtmember.bind;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

@SuppressWarnings("unused")
public class PhoneListFragment extends Fragment {

    /**
     * Filled only in onCreate from the arguments bundle. It stays null when no arguments were set.
     */
    private String[] numbers;

    /**
     * The array goes into the bundle under "content-array", the same key onCreate(Bundle) reads back into
     * numbers.
     */
    @SuppressWarnings("unused")
    public static PhoneListFragment newInstance(String[] numbers) {
        PhoneListFragment fragment = new PhoneListFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("content-array", numbers);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The framework can recreate the fragment through this empty public constructor, so the data
     * always comes back through the arguments bundle.
     */
    public PhoneListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_device_phone_list, container, false);

        // Only a RecyclerView root receives the adapter. Any other root is returned with no list
        // contents.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // Scroll gestures pass to the enclosing container instead of scrolling this list.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(new PhoneListAdapter(numbers));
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
     * The adapter keeps its own reference to the array, and getItemCount returns its length, so
     * three numbers give three rows. A zero-length array shows an empty list.
     */
    public class PhoneListAdapter
            extends RecyclerView.Adapter<PhoneListAdapter.PhoneViewHolder> {

        private String[] numbers;

        public PhoneListAdapter(String[] numbers) {
            this.numbers = numbers;
        }

        @Override
        public PhoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_main_device_phone_list, parent, false);
            return new PhoneViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PhoneViewHolder holder, int position) {
            // Only the text is set and no listener is attached, so tapping a phone row does
            // nothing.
            holder.textView.setText(numbers[position]);
        }

        @Override
        public int getItemCount() {
            return numbers.length;
        }

        public class PhoneViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            public final TextView textView;

            public PhoneViewHolder(View view) {
                super(view);
                itemView = view;
                // The row layout must contain a TextView with id content. Otherwise textView is
                // null and onBindViewHolder throws.
                textView = (TextView) view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                // Adds the row's current text to the default description for logging.
                return super.toString() + " '" + textView.getText() + "'";
            }
        }
    }
}
