/*
 * Shows a vertical list of image-and-title rows built from three parallel arrays, and reports the
 * id of a tapped row to the host activity. newInstance stores the arrays in the arguments,
 * onCreate reads them back, and onCreateView hands them together with the listener to a
 * PidAdapter. onAttach requires the host to implement OnPidSelectedListener, and onDetach clears
 * the fragment's reference. For example, images {a, b}, titles {"x", "y"} and ids {7, 9} give two
 * rows, and tapping the second calls onPidSelected(9).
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
import android.widget.ImageView;
import android.widget.TextView;

import cht.chttl.test.chtPoint.R;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnPidSelectedListener} interface
 * to handle interaction events.
 * Use the {@link WhichPidFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WhichPidFragment extends Fragment {

    public interface OnPidSelectedListener {
        /**
         * Receives the entry of the id array at the tapped row's position, not the position
         * itself.
         */
        void onPidSelected(int id);
    }

    /**
     * Uses the three arrays by shared index; the row count comes from titles, so images and ids
     * need at least as many entries.
     */
    public class PidAdapter extends RecyclerView.Adapter<PidAdapter.PidViewHolder> {
        private int[] images;
        private String[] titles;
        /**
         * The empty default is always replaced by the constructor's argument.
         */
        private int[] ids = new int[0];
        private final OnPidSelectedListener listener;

        public class PidViewHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final ImageView image;
            public final TextView title;

            public PidViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                image = (ImageView) itemView.findViewById(R.id.image);
                title = (TextView) itemView.findViewById(R.id.textTitle);
            }

            @Override
            public String toString() {
                // Adds the displayed title to the default text for debugging output.
                return super.toString() + " '" + title.getText() + "'";
            }
        }

        public PidAdapter(int[] resImageId, String[] resStingId, int[] id, OnPidSelectedListener listener) {
            this.images = resImageId;
            this.titles = resStingId;
            this.ids = id;
            this.listener = listener;
        }

        public PidViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_member_bind_which_pid, parent, false);
            return new PidViewHolder(view);
        }

        /**
         * Each bind sets a new click listener that captures this position, replacing the one from
         * any earlier row the holder showed.
         */
        public void bindItem(PidViewHolder holder, final int position) {
            holder.image.setImageResource(images[position]);
            holder.title.setText(titles[position]);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter keeps the listener it was given at creation, so this check only
                    // matters if that value was null.
                    if (null != listener) {
                        listener.onPidSelected(ids[position]);
                    }
                }
            });
        }

        @Override
        public PidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(PidViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            // titles must be non-null; when the fragment had no arguments it is null and this call
            // fails.
            return titles.length;
        }
    }

    private int[] imageIds;
    private String[] titles;
    private int[] ids;
    private OnPidSelectedListener listener;

    public WhichPidFragment() {
    }

    public static WhichPidFragment newInstance(int[] resImagesId, String[] resTitlesId, int[] resIds) {
        WhichPidFragment fragment = new WhichPidFragment();

        Bundle arguments = new Bundle();
        // The keys must match those read in onCreate, and the arrays must be in the same row
        // order.
        arguments.putIntArray("image-array", resImagesId);
        arguments.putStringArray("title-array", resTitlesId);
        arguments.putIntArray("id-array", resIds);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member_bind_which_pid, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // onAttach runs before onCreateView, so the listener is already set here.
            recyclerView.setAdapter(new PidAdapter(imageIds, titles, ids, listener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callback, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnPidSelectedListener) {
            listener = (OnPidSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, all three arrays stay null.
        if (null != getArguments()) {
            this.imageIds = getArguments().getIntArray("image-array");
            this.titles = getArguments().getStringArray("title-array");
            this.ids = getArguments().getIntArray("id-array");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only clears the fragment's reference; an adapter that was already built keeps its own.
        listener = null;
    }
}
