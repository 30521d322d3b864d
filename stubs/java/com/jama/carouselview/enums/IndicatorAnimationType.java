/*
 * Stand-in for com.jama.carouselview.enums.IndicatorAnimationType (CarouselView library, not
 * served by any registry here): how the page indicator moves between pages. Only the value the
 * app uses.
 */
package com.jama.carouselview.enums;

public enum IndicatorAnimationType {
    THIN_WORM
}
