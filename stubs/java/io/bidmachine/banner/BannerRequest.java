/*
 * Stand-in for BidMachine (io.bidmachine.banner.BannerRequest of io.bidmachine:ads), which no
 * registry here serves: a banner bid request (see io.bidmachine.AdRequest).
 */
package io.bidmachine.banner;

import io.bidmachine.AdRequest;

public class BannerRequest extends AdRequest<BannerRequest> {

    private final BannerSize size;

    private BannerRequest(BannerSize size, AdRequestListener<BannerRequest> listener) {
        super(listener);
        this.size = size;
    }

    /**
     * BidMachine's builder also sets price floors and targeting; this one takes only size and
     * listener.
     */
    public static class Builder {
        private BannerSize size;
        private AdRequestListener<BannerRequest> listener;

        public Builder setSize(BannerSize size) {
            this.size = size;
            return this;
        }

        public Builder setListener(AdRequestListener<BannerRequest> listener) {
            this.listener = listener;
            return this;
        }

        public BannerRequest build() {
            return new BannerRequest(size, listener);
        }
    }
}
