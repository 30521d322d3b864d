/*
 * Stand-in for com.jama.carouselview.CarouselView (the "CarouselView" library, not served by any
 * registry here). Only the members the app calls: a FrameLayout holding a horizontal RecyclerView
 * of `size` pages, each inflated from the given layout and filled by the CarouselViewListener,
 * with a row of indicator dots, optional snapping, spacing, scaling on scroll and auto play.
 */
package com.jama.carouselview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

public class CarouselView extends FrameLayout {
    private static final long AUTO_PLAY_DELAY = 3500;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final LinearLayout indicator;
    private final Handler autoPlayHandler = new Handler(Looper.getMainLooper());

    private int size;
    private int resource;
    private int spacing;
    private int currentItem;
    private boolean autoPlay;
    private boolean snapping;
    private boolean scaleOnScroll;
    private OffsetType offsetType = OffsetType.CENTER;
    private IndicatorAnimationType indicatorAnimationType = IndicatorAnimationType.THIN_WORM;
    private CarouselViewListener listener;
    private SnapHelper snapHelper;

    private final Runnable autoPlayStep = new Runnable() {
        @Override
        public void run() {
            if (size > 0) {
                recyclerView.smoothScrollToPosition((currentItem + 1) % size);
            }
            autoPlayHandler.postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = dp(8);
        addView(indicator, indicatorParams);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (scaleOnScroll) {
                    scaleChildren();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = findCurrentPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        currentItem = position;
                        updateIndicator();
                    }
                }
            }
        });
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private int findCurrentPosition() {
        if (snapHelper != null) {
            View snapView = snapHelper.findSnapView(layoutManager);
            if (snapView != null) {
                return layoutManager.getPosition(snapView);
            }
        }
        return offsetType == OffsetType.START ? layoutManager.findFirstVisibleItemPosition()
                : layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    private void scaleChildren() {
        float center = recyclerView.getWidth() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            float childCenter = (child.getLeft() + child.getRight()) / 2f;
            float distance = Math.min(1f, Math.abs(center - childCenter) / Math.max(1f, center));
            float scale = 1f - 0.15f * distance;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    private void updateIndicator() {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            indicator.getChildAt(i).setAlpha(i == currentItem ? 1f : 0.4f);
        }
    }

    private void buildIndicator() {
        indicator.removeAllViews();
        for (int i = 0; i < size; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.WHITE);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            indicator.addView(dot, params);
        }
        updateIndicator();
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    /**
     * The type is only stored and nothing reads it, so the dots here switch by alpha alone,
     * whereas the library animates its indicator in the chosen style.
     */
    public void setIndicatorAnimationType(IndicatorAnimationType type) {
        this.indicatorAnimationType = type;
    }

    public void setCarouselOffset(OffsetType offsetType) {
        this.offsetType = offsetType;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        recyclerView.invalidateItemDecorations();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void hideIndicator(boolean hide) {
        indicator.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void enableSnapping(boolean enable) {
        this.snapping = enable;
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        if (item >= 0 && item < size) {
            currentItem = item;
            recyclerView.scrollToPosition(item);
            updateIndicator();
        }
    }

    /** Builds the pages and the indicator from the values set so far. */
    public void show() {
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
            snapHelper = null;
        }
        if (snapping) {
            snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        }
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (listener != null) {
                    listener.onBindView(holder.itemView, position);
                }
            }

            @Override
            public int getItemCount() {
                return size;
            }
        });
        buildIndicator();
        autoPlayHandler.removeCallbacks(autoPlayStep);
        if (autoPlay && size > 1) {
            autoPlayHandler.postDelayed(autoPlayStep, AUTO_PLAY_DELAY);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        autoPlayHandler.removeCallbacks(autoPlayStep);
        if (autoPlay && size > 1 && recyclerView.getAdapter() != null) {
            autoPlayHandler.postDelayed(autoPlayStep, AUTO_PLAY_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        autoPlayHandler.removeCallbacks(autoPlayStep);
    }
}
