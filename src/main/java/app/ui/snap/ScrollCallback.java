/*
 * Callback pair called when a RecyclerView scroll begins and ends, each call passing its
 * horizontal and vertical scroll values.
 */
package app.ui.snap;

import androidx.recyclerview.widget.RecyclerView;

public interface ScrollCallback
{
    void onScrollBegin( RecyclerView recyclerView, int scrollDx, int scrollDy );
    void onScrollEnd( RecyclerView recyclerView, int scrollDx, int scrollDy );
}
