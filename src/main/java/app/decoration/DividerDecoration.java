/*
 * A thin divider between the rows of a RecyclerView list, in the given orientation
 * (LinearLayoutManager.VERTICAL = 1 or HORIZONTAL = 0), drawn with the theme's list divider.
 */
package app.decoration;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
