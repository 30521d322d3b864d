/*
 * Stand-in for com.jama.carouselview.enums.OffsetType (CarouselView library, not served by any
 * registry here): whether a page rests at the start or in the centre of the carousel.
 */
package com.jama.carouselview.enums;

public enum OffsetType {
    START,
    CENTER
}
