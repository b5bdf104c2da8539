package com.bravotra.android.Ads;

/**
 * A native ad: its data (JSON text) comes from the controller and the app lays it out itself.
 */
public class NativeAd {

    public interface NativeListener {
        void loadFailed(NativeAd ad, String error);

        void clicked(NativeAd ad);
    }

    private NativeListener listener;
    private String data;

    public void setListener(NativeListener listener) {
        this.listener = listener;
    }

    public NativeListener getListener() {
        return listener;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
