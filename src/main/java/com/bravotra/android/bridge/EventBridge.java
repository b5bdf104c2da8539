/*
 * Receives lifecycle events from the JavaScript side for banner, interstitial and native ads, and
 * turns each one into an analytics event plus a call on the ad's listener. Each method logs the
 * analytics event first, even when no ad matches the identifier. It then looks the ad up through
 * static JsEngine methods and, if the ad has a listener, posts the listener call to the handler
 * wrapped in a RunnableTask built with the context. The listener is read when the event arrives,
 * so a listener set on the ad later misses calls already posted.
 */
package com.bravotra.android.bridge;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialAd;
import com.bravotra.android.Ads.NativeAd;
import com.bravotra.android.core.Logger;
import com.bravotra.android.core.analytics.AnalyticsManager;
import com.bravotra.android.core.javascriptengine.JsEngine;
import com.bravotra.android.core.util.RunnableTask;

public class EventBridge {
    /**
     * Passed to every RunnableTask that wraps a listener call.
     */
    Context context;
    /**
     * Listener calls run on this handler's thread rather than on the thread that invoked the
     * bridge method.
     */
    Handler handler;

    public EventBridge(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Reports a banner load failure. msg is appended to the analytics event name, so each distinct
     * message is logged as its own event, and it is passed unchanged to listener.loadFailed.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bannerFailed(String who, final String msg) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls bannerFailed(" + who + ", " + msg + ") ###");

        AnalyticsManager.getInstance().logEvent("onBannerError: " + msg, "banner", AnalyticsManager.getCallerLocation());

        final BannerInner bI = JsEngine.findBanner(who);

        if (bI != null) {
            // Captured now and used inside the posted task; it is effectively final, which lets
            // the anonymous class refer to it.
            BannerInner.BannerListener listener = bI.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onBannerLoadFailed(" + msg + ") ###");
                        listener.loadFailed(bI, msg);
                    }
                });
            }
        }
    }

    /**
     * Forwards to listener.loaded with the banner as the only argument; no data is stored on the
     * banner here.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bannerLoaded(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls bannerLoaded(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onBannerLoaded", "banner", AnalyticsManager.getCallerLocation());

        final BannerInner bI = JsEngine.findBanner(who);

        if (bI != null) {
            BannerInner.BannerListener listener = bI.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onBannerLoaded() ###");
                        listener.loaded(bI);
                    }
                });
            }
        }
    }

    /**
     * Calls listener.shown on the handler thread and changes no state on the banner itself.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bannerShown(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls bannerShown(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onBannerShown", "banner", AnalyticsManager.getCallerLocation());

        final BannerInner bI = JsEngine.findBanner(who);

        if (bI != null) {
            BannerInner.BannerListener listener = bI.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onBannerShown() ###");
                        listener.shown(bI);
                    }
                });
            }
        }
    }

    /**
     * The url from script is neither logged nor checked here; it reaches listener.clicked as
     * given, together with the banner.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bannerClicked(String who, final String url) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls bannerClicked(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onBannerClicked", "banner", AnalyticsManager.getCallerLocation());

        final BannerInner bI = JsEngine.findBanner(who);

        if (bI != null) {
            BannerInner.BannerListener listener = bI.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onBannerClicked() ###");
                        listener.clicked(bI, url);
                    }
                });
            }
        }
    }

    /**
     * Calls listener.finished. As with the other banner events, analytics gets the banner category
     * and the caller location from AnalyticsManager.getCallerLocation.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bannerFinished(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls bannerFinished(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onBannerFinished", "banner", AnalyticsManager.getCallerLocation());

        final BannerInner bI = JsEngine.findBanner(who);

        if (bI != null) {
            BannerInner.BannerListener listener = bI.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onBannerFinished() ###");
                        listener.finished(bI);
                    }
                });
            }
        }
    }

    /**
     * Only notifies the listener; unlike ControllerBridge.CloseAd, it does not close the banner or
     * remove it from JsEngine.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void bannerClosed(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls bannerClosed(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onBannerClosed", "banner", AnalyticsManager.getCallerLocation());

        final BannerInner bI = JsEngine.findBanner(who);

        if (bI != null) {
            BannerInner.BannerListener listener = bI.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onBannerClosed() ###");
                        listener.closed(bI);
                    }
                });
            }
        }
    }

    // Interstitial events

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void interstitialFailed(String who, final String msg) {
        // Interstitial events use the interstitial analytics category and InterstitialListener. As
        // with banners, the failure message is appended to the event name and passed to
        // loadFailed.
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls interstitialFailed(" + who + ", " + msg + ") ###");

        AnalyticsManager.getInstance().logEvent("onInterstitialError: " + msg, "interstitial", AnalyticsManager.getCallerLocation());

        final InterstitialAd iA = JsEngine.findInterstitial(who);

        if (iA != null) {
            InterstitialAd.InterstitialListener listener = iA.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onInterstitialLoadFailed(" + msg + ") ###");
                        listener.loadFailed(iA, msg);
                    }
                });
            }
        }
    }

    /**
     * Stores data on the interstitial before posting listener.loaded, so the listener sees the
     * data when it runs. If who matches no interstitial, the data is discarded.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void interstitialLoaded(String who, final String data) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls interstitialLoaded(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onInterstitialLoaded", "interstitial", AnalyticsManager.getCallerLocation());

        final InterstitialAd iA = JsEngine.findInterstitial(who);

        if (iA != null) {
            // Runs on the calling thread before the listener call is even posted, which is what
            // guarantees that ordering.
            iA.setData(data);
            InterstitialAd.InterstitialListener listener = iA.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onInterstitialLoaded() ###");
                        listener.loaded(iA);
                    }
                });
            }
        }
    }

    /**
     * Calls listener.shown with the interstitial; nothing else about the ad is changed.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void interstitialShown(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls interstitialShown(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onInterstitialShown", "interstitial", AnalyticsManager.getCallerLocation());

        final InterstitialAd iA = JsEngine.findInterstitial(who);

        if (iA != null) {
            InterstitialAd.InterstitialListener listener = iA.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onInterstitialShown() ###");
                        listener.shown(iA);
                    }
                });
            }
        }
    }

    /**
     * The click url from script reaches listener.clicked unchanged, alongside the interstitial.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void interstitialClicked(String who, final String url) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls interstitialClicked(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onInterstitialClicked", "interstitial", AnalyticsManager.getCallerLocation());

        final InterstitialAd iA = JsEngine.findInterstitial(who);

        if (iA != null) {
            InterstitialAd.InterstitialListener listener = iA.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onInterstitialClicked() ###");
                        listener.clicked(iA, url);
                    }
                });
            }
        }
    }

    /**
     * Calls listener.finished on the handler thread after logging the interstitial analytics
     * event.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void interstitialFinished(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls interstitialFinished(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onInterstitialFinished", "interstitial", AnalyticsManager.getCallerLocation());

        final InterstitialAd iA = JsEngine.findInterstitial(who);

        if (iA != null) {
            InterstitialAd.InterstitialListener listener = iA.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onInterstitialFinished() ###");
                        listener.finished(iA);
                    }
                });
            }
        }
    }

    /**
     * Only notifies the listener; the interstitial stays registered in JsEngine after this call.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void interstitialClosed(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls interstitialClosed(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onInterstitialClosed", "interstitial", AnalyticsManager.getCallerLocation());

        final InterstitialAd iA = JsEngine.findInterstitial(who);

        if (iA != null) {
            InterstitialAd.InterstitialListener listener = iA.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onInterstitialClosed() ###");
                        listener.closed(iA);
                    }
                });

            }
        }
    }

    // Native events

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void nativeError(String who, final String msg) {
        // Native failures use the native analytics category and reach listener.loadFailed with the
        // unchanged message.
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls nativeError(" + who + ", " + msg + ") ###");

        AnalyticsManager.getInstance().logEvent("onNativeError: " + msg, "native", AnalyticsManager.getCallerLocation());

        final NativeAd nI = JsEngine.findNative(who);

        if (nI != null) {
            NativeAd.NativeListener listener = nI.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onNativeLoadFailed(" + msg + ") ###");
                        listener.loadFailed(nI, msg);
                    }
                });
            }
        }
    }

    /**
     * Stores the data on the native ad and notifies no listener, although the analytics event is
     * named onNativeLoaded.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void nativeReady(String who, String data) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls nativeReady(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onNativeLoaded", "native", AnalyticsManager.getCallerLocation());

        final NativeAd nI = JsEngine.findNative(who);

        if (nI != null) {
            nI.setData(data);
        }
    }

    /**
     * Calls listener.clicked with just the native ad; unlike the banner and interstitial click
     * events, no URL is passed.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void nativeClick(String who) {
        Logger.logVerbose("BravotraSDK",  "dbg: ### CONTROLLER calls nativeClick(" + who + ") ###");

        AnalyticsManager.getInstance().logEvent("onNativeClick", "native", AnalyticsManager.getCallerLocation());

        final NativeAd nI = JsEngine.findNative(who);

        if (nI != null) {
            NativeAd.NativeListener listener = nI.getListener();
            if (listener != null) {
                this.handler.post(new RunnableTask(context) {
                    @Override
                    public void execute() {
                        Logger.logWarning("BravotraSDK",  "dbg: >>>> ### onNativeClicked() ###");
                        listener.clicked(nI);
                    }
                });
            }
        }
    }
}
