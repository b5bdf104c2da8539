/*
 * Stand-in for BidMachine (io.bidmachine.utils.BMError of io.bidmachine:ads), which no registry
 * here serves.
 */
package io.bidmachine.utils;

public class BMError {

    private final String message;

    public BMError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
