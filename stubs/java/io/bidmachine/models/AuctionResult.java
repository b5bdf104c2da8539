/*
 * Stand-in for BidMachine (io.bidmachine.models.AuctionResult of io.bidmachine:ads), which no
 * registry here serves: the won bid.
 */
package io.bidmachine.models;

public class AuctionResult {

    private final String id;
    private final double price;

    public AuctionResult(String id, double price) {
        this.id = id;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }
}
