/*
 * Shows a list of point-book entries built from three parallel string arrays: month, points and
 * source. newInstance stores the arrays in the fragment arguments, onCreate reads them back, and
 * onCreateView puts them in a PointBookAdapter on a RecyclerView. The RecyclerView uses
 * WrapContentLayoutManager, which turns off its own scrolling and measures every row itself, so
 * the list takes its full content height and moves with its surroundings.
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

public class PointBookListFragment extends Fragment {

    private String[] monthArray;
    private String[] pointArray;
    private String[] sourceArray;

    /**
     * The arrays must be non-null, and points and sources at least as long as months. The row
     * count comes from months alone, and each row indexes the other two at the same position, so a
     * shorter array throws while binding.
     */
    public static PointBookListFragment newInstance(String[] months, String[] points, String[] sources){
        Log.d("MainPointBookListFragment", "newInstance()");
        PointBookListFragment fragment = new PointBookListFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate(Bundle) below.
        args.putStringArray("month-array", months);
        args.putStringArray("point-array", points);
        args.putStringArray("source-array", sources);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("MainPointBookListFragment", "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_main_point_book_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            PointBookAdapter adapter = new PointBookAdapter(monthArray, pointArray, sourceArray);
            RecyclerView recyclerView = (RecyclerView) view;
            // With nested scrolling off and vertical scrolling disabled in the layout manager,
            // drag gestures go to the enclosing scroll container.
            recyclerView.setNestedScrollingEnabled(false);
            // Not fixed size, because the list's measured size comes from its rows.
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(new WrapContentLayoutManager(view.getContext()));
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
        Log.d("MainPointBookListFragment", "onCreate()");

        // Read the arrays passed to newInstance()
        if (getArguments()!=null) {
            monthArray = getArguments().getStringArray("month-array");
            pointArray = getArguments().getStringArray("point-array");
            sourceArray = getArguments().getStringArray("source-array");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Measures the RecyclerView as the sum of its rows rather than from the space its parent
     * offers.
     */
    public class WrapContentLayoutManager extends LinearLayoutManager {
        public WrapContentLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }

        /** The rows are measured in onMeasure below, so the RecyclerView's own measuring is off. */
        @Override
        public boolean isAutoMeasureEnabled() {
            return false;
        }

        /**
         * Scratch array reused for every child: measureChild writes the width into [0] and the
         * height into [1].
         */
        private int[] mMeasuredDimension = new int[2];

        /**
         * For a vertical list the heights add up and the width comes from the first row; for
         * example, rows of 40, 60 and 40 px give a height of 140. An EXACTLY spec replaces the sum
         * with the spec's size, while AT_MOST and UNSPECIFIED leave the sum as is, even above the
         * AT_MOST limit.
         */
        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            final int widthMode = View.MeasureSpec.getMode(widthSpec);
            final int heightMode = View.MeasureSpec.getMode(heightSpec);
            final int widthSize = View.MeasureSpec.getSize(widthSpec);
            final int heightSize = View.MeasureSpec.getSize(heightSpec);
            int width = 0;
            int height = 0;
            // Every item is fetched and measured on each pass, so the cost grows with the item
            // count.
            for (int i = 0; i < getItemCount(); i++) {
                if (getOrientation() == HORIZONTAL) {
                    // Horizontal lists give each row unlimited width and take their height from
                    // the first row.
                    measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), heightSpec, mMeasuredDimension);

                    width = width + mMeasuredDimension[0];
                    if (i == 0) {
                        height = mMeasuredDimension[1];
                    }
                } else {
                    measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), mMeasuredDimension);

                    height = height + mMeasuredDimension[1];
                    if (i == 0) {
                        width = mMeasuredDimension[0];
                    }
                }
            }
            switch (widthMode) {
                case View.MeasureSpec.EXACTLY:
                    width = widthSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            switch (heightMode) {
                case View.MeasureSpec.EXACTLY:
                    height = heightSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            setMeasuredDimension(width, height);
        }

        /**
         * Takes the view for a position from the recycler, measures it against the given parent
         * specs, writes its decorated size plus margins into measuredDimension, and returns it to
         * the recycler. A GONE view counts as 0 by 0.
         */
        private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension) {
            View view = recycler.getViewForPosition(position);
            // Check if the view is invisible, we shoudn't take it into account
            if (view.getVisibility() == View.GONE) {
                measuredDimension[0] = 0;
                measuredDimension[1] = 0;
                return;
            }

            // For adding Item Decor Insets to view
            super.measureChildWithMargins(view, 0, 0);

            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            // Each child spec combines the parent spec, reduced by the manager's padding and the
            // decorated offsets, with the row's own layout width or height.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(
                    widthSpec,
                    getPaddingLeft() + getPaddingRight() + getDecoratedLeft(view) + getDecoratedRight(view),
                    ((RecyclerView.LayoutParams) view.getLayoutParams()).width
            );

            int childHeightSpec = ViewGroup.getChildMeasureSpec(
                    heightSpec,
                    getPaddingTop() + getPaddingBottom() + getDecoratedTop(view) + getDecoratedBottom(view),
                    p.height
            );
            // This second measurement, with the specs computed here, is the one whose size is read
            // below.
            view.measure(childWidthSpec, childHeightSpec);

            // Get decorated measurements
            measuredDimension[0] = getDecoratedMeasuredWidth(view) + p.leftMargin + p.rightMargin;
            measuredDimension[1] = getDecoratedMeasuredHeight(view) + p.bottomMargin + p.topMargin;
            // Hands the view back so the layout pass can reuse it instead of inflating a new row.
            recycler.recycleView(view);
        }
    }
    /**
     * Declared with the raw Adapter type, so onBindViewHolder receives a plain ViewHolder and
     * casts it.
     */
    public class PointBookAdapter extends RecyclerView.Adapter {

        public class PointBookViewHolder extends RecyclerView.ViewHolder {
            public final TextView monthView;
            public final TextView pointView;
            public final TextView sourceView;

            public PointBookViewHolder(View view) {
                super(view);
                monthView = (TextView) view.findViewById(R.id.point_book_list_month);
                pointView = (TextView) view.findViewById(R.id.point_book_list_point);
                sourceView = (TextView) view.findViewById(R.id.point_book_list_source);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + monthView.getText() + "'";
            }
        }

        private String[] monthValues;
        private String[] pointValues;
        private String[] sourceValues;

        public PointBookAdapter(String[] month, String[] point, String[] source) {
            monthValues = month;
            pointValues = point;
            sourceValues = source;
        }

        @Override
        public PointBookViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_main_point_book_list, parent, false);
            return new PointBookViewHolder(view);
        }

        /**
         * Row i shows element i of each of the three arrays.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((PointBookViewHolder) holder).monthView.setText(monthValues[position]);
            ((PointBookViewHolder) holder).pointView.setText(pointValues[position]);
            ((PointBookViewHolder) holder).sourceView.setText(sourceValues[position]);
        }

        @Override
        public int getItemCount() {
            // Only the months array sets the row count.
            return monthValues.length;
        }
    }
}
