/*
 * Stand-in for com.jama.carouselview.CarouselViewListener (CarouselView library, not served by any
 * registry here): fills the view of one carousel page.
 */
package com.jama.carouselview;

import android.view.View;

public interface CarouselViewListener {
    void onBindView(View view, int position);
}
