/*
 * Stand-in for the support library's LinearLayoutManager: lays a RecyclerView's rows out in one
 * vertical column.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;

    public LinearLayoutManager(Context context) {
    }

    public int getOrientation() {
        return RecyclerView.VERTICAL;
    }
}
