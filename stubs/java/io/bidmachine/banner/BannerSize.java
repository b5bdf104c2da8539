/*
 * Stand-in for BidMachine (io.bidmachine.banner.BannerSize of io.bidmachine:ads), which no
 * registry here serves.
 */
package io.bidmachine.banner;

public enum BannerSize {
    Size_320x50
}
