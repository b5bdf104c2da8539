/*
 * Stand-in for BidMachine (io.bidmachine.interstitial.InterstitialRequest of io.bidmachine:ads),
 * which no registry here serves: an interstitial bid request (see io.bidmachine.AdRequest).
 */
package io.bidmachine.interstitial;

import io.bidmachine.AdRequest;

public class InterstitialRequest extends AdRequest<InterstitialRequest> {

    private InterstitialRequest(AdRequestListener<InterstitialRequest> listener) {
        super(listener);
    }

    public static class Builder {
        private AdRequestListener<InterstitialRequest> listener;

        public Builder setListener(AdRequestListener<InterstitialRequest> listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialRequest build() {
            return new InterstitialRequest(listener);
        }
    }
}
