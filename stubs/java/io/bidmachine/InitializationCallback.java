/*
 * Stand-in for BidMachine (io.bidmachine.InitializationCallback of io.bidmachine:ads), which no
 * registry here serves.
 */
package io.bidmachine;

public interface InitializationCallback {
    void onInitialized();
}
