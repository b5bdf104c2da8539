/*
 * Stand-in for BidMachine's ad request (io.bidmachine.AdRequest of io.bidmachine:ads), which no
 * registry here serves. request() runs the auction on the stand-in exchange: it wins at the price
 * in system property "bidmachine.standin.price" (default 1.0); with "bidmachine.standin.error"
 * set, the request fails with that message. Listener calls arrive on the main thread.
 */
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

import java.util.UUID;

public abstract class AdRequest<SelfType extends AdRequest<SelfType>> {

    public interface AdRequestListener<AdRequestType extends AdRequest<AdRequestType>> {
        void onRequestSuccess(AdRequestType request, AuctionResult auctionResult);

        void onRequestFailed(AdRequestType request, BMError error);

        void onRequestExpired(AdRequestType request);
    }

    private final AdRequestListener<SelfType> listener;
    volatile AuctionResult auctionResult;

    protected AdRequest(AdRequestListener<SelfType> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void request(Context context) {
        final SelfType self = (SelfType) this;
        new Handler(Looper.getMainLooper()).post(() -> {
            String error = System.getProperty("bidmachine.standin.error");
            if (error != null && !error.isEmpty()) {
                if (listener != null) {
                    listener.onRequestFailed(self, new BMError(error));
                }
                return;
            }
            double price = Double.parseDouble(System.getProperty("bidmachine.standin.price", "1.0"));
            auctionResult = new AuctionResult(UUID.randomUUID().toString(), price);
            if (listener != null) {
                listener.onRequestSuccess(self, auctionResult);
            }
        });
    }
}
