/*
 * Snaps a horizontal RecyclerView so that the item whose start edge is nearest the container's
 * start padding lines up with that padding. findSnapView picks the item, and
 * calculateDistanceToFinalSnap gives the horizontal offset to scroll. calculateScrollDistance
 * limits a fling to half the available space in each direction. createScroller supplies a smooth
 * scroller when the layout manager provides no scroll vectors. The orientation helper is created
 * lazily and cached, and the Scroller and context exist only while attached.
 */
package app.ui.snap;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class CenterSnapHelper extends SnapHelper
{
    private Context context;
    /**
     * Upper bound in milliseconds for a smooth snap, applied in onTargetFound.
     */
    private int maxFlingDuration = 1000;
    /**
     * At 420 dpi this gives 100 / 420, about 0.24 ms per pixel.
     */
    private float millisecondsPerInch = 100f;
    /**
     * Cached on first use and always horizontal; it is not rebuilt if the layout manager changes.
     */
    private OrientationHelper orientationHelper = null;
    private Scroller scroller = null;
    /**
     * Zero means not yet computed; once set, it is never recalculated.
     */
    private int halfSpace = 0;

    // Offset of the view's start edge from the container's start padding
    private int distanceToCenter( View targetView, OrientationHelper helper )
    {
        return helper.getDecoratedStart( targetView ) - helper.getStartAfterPadding();
    }

    // Picks the child whose start edge lies closest to the container's start padding
    private View findCenterView( RecyclerView.LayoutManager layoutManager, OrientationHelper helper )
    {
        if( layoutManager == null )
        {
            return null;
        }

        final int childCount = layoutManager.getChildCount();

        if( childCount == 0 )
        {
            return null;
        }

        View closestChild = null;
        int closest = Integer.MAX_VALUE;

        final int containerCenter = helper.getStartAfterPadding();

        for( int i = 0; i < childCount; ++i )
        {
            final View child = layoutManager.getChildAt( i );
            final int childCenter = helper.getDecoratedStart( child );
            final int distance = Math.abs( childCenter - containerCenter );

            if( distance < closest )
            {
                closest = distance;
                closestChild = child;
            }
        }

        return closestChild;
    }

    private OrientationHelper getOrientationHelper( RecyclerView.LayoutManager layoutManager )
    {
        if( orientationHelper == null )
        {
            orientationHelper = OrientationHelper.createHorizontalHelper( layoutManager );
        }
        return orientationHelper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachToRecyclerView( RecyclerView recyclerView ) throws IllegalStateException
    {
        // The Scroller is prepared before the base class attaches. Detaching clears it together
        // with the context.
        if( recyclerView != null )
        {
            context = recyclerView.getContext();
            scroller = new Scroller( context, new DecelerateInterpolator() );
        }
        else
        {
            scroller = null;
            context = null;
        }

        super.attachToRecyclerView( recyclerView );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] calculateDistanceToFinalSnap( RecyclerView.LayoutManager layoutManager, View targetView )
    {
        final int[] result = new int[ 2 ];

        OrientationHelper helper = getOrientationHelper( layoutManager );

        // Only the horizontal offset is set and the vertical one stays 0. For example, a child
        // starting at 130 px with 16 px of start padding gives 114, which scrolls it back to the
        // padding edge.
        result[ 0 ] = distanceToCenter( targetView, helper );

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] calculateScrollDistance( int velocityX, int velocityY )
    {
        final int[] result = new int[ 2 ];
        final OrientationHelper helper = orientationHelper;

        // Until findSnapView or calculateDistanceToFinalSnap has created the helper, a fling adds
        // no distance.
        if( helper == null )
        {
            return result;
        }

        if( halfSpace == 0 )
        {
            // For example, if helper.i() returns 1080 and the start padding is 40, halfSpace is
            // 520.
            halfSpace = ( helper.i() - helper.getStartAfterPadding() ) / 2;
        }

        // The fling starts from 0, so its final X is held within -halfSpace to halfSpace; Y bounds
        // of 0 to 0 force the final Y to 0.
        scroller.fling( 0, 0, velocityX, velocityY, -halfSpace, halfSpace, 0, 0 );

        result[ 0 ] = scroller.getFinalX();
        result[ 1 ] = scroller.getFinalY();

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RecyclerView.SmoothScroller createScroller( RecyclerView.LayoutManager layoutManager )
    {
        // Layout managers that provide scroll vectors use the base smooth scroller. Otherwise a
        // scroller is built only while attached, and null is returned when detached.
        if( layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider )
        {
            return super.createScroller( layoutManager );
        }
        else if( context != null )
        {
            return new LinearSmoothScroller( context )
            {
                @Override
                protected void onTargetFound( View view, RecyclerView.State state, RecyclerView.SmoothScroller.Action action )
                {
                    int[] snapDistances = calculateDistanceToFinalSnap( layoutManager, view );

                    final int dx = snapDistances[ 0 ];
                    final int dy = snapDistances[ 1 ];
                    final int time = w( Math.abs( dx ) );

                    // The duration from w is clamped to 1 through maxFlingDuration, so 1500
                    // becomes 1000 and 0 becomes 1.
                    action.update( dx, dy, Math.max( 1, Math.min( maxFlingDuration, time ) ), j );
                }

                @Override
                protected float calculateSpeedPerPixel( DisplayMetrics displayMetrics )
                {
                    return millisecondsPerInch / displayMetrics.densityDpi;
                }
            };
        }
        else
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View findSnapView( RecyclerView.LayoutManager layoutManager )
    {
        // Goes through getOrientationHelper, which also caches the helper that
        // calculateScrollDistance needs.
        return findCenterView( layoutManager, getOrientationHelper( layoutManager ) );
    }
}
