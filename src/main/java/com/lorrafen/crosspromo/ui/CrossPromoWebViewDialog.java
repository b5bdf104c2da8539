/*
 * Full-screen dialog that hosts a JavaScript-enabled WebView with a close button. Page load
 * progress goes out on progressSubject as 0, then 1 on start and 2 on finish, and load errors call
 * showCloseButton so the user can leave. While resumed it locks the activity to the current
 * orientation and restores the earlier request on pause. On Android P and later it moves the close
 * button below a display cutout.
 */
package com.lorrafen.crosspromo.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.crosspromo.R;
import com.lorrafen.crosspromo.logging.CrossPromoLogger;
import com.lorrafen.utils.WebViewUtils;

import io.reactivex.subjects.BehaviorSubject;

public abstract class CrossPromoWebViewDialog extends CrossPromoFullscreenDialog implements View.OnClickListener {

    WebView webView;
    View closeButton;
    /**
     * Holds the latest page state and replays it to new subscribers; CrossPromoBaseDialog hands it
     * to RewardTimer.
     */
    BehaviorSubject<Integer> progressSubject;

    /**
     * The activity's orientation request, saved in onResume and written back in onPause.
     */
    private int savedOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressSubject = BehaviorSubject.createDefault(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.eb_cross_promo_web_dialog, container, false);

        closeButton = view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);

        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages are always fetched from the network rather than the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page audio and video start without a tap.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setWebViewClient(new WebViewClient() {

            // Both overloads load every link in this same WebView instead of handing it to another
            // app. Returning true tells WebView the load was handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CrossPromoLogger.logFine("onPageFinished");
                progressSubject.onNext(2);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                CrossPromoLogger.logFine("onPageStarted");
                progressSubject.onNext(1);
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                CrossPromoLogger.logFine("onPageErrorReceived %s", error.getDescription());
                // Both error overloads show the close button, so a failed load still offers a way
                // to close the dialog.
                showCloseButton();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                CrossPromoLogger.logFine("onPageErrorReceived %s", description);
                showCloseButton();
            }

        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adjustForCutout();
    }

    @Override
    public void onPause() {
        webView.onPause();

        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(savedOrientation);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            // Saves the activity's own request first, then locks to the sensor variant of the
            // current orientation. For example, a portrait screen gets SENSOR_PORTRAIT, which
            // still allows upside-down portrait but not landscape.
            savedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears and destroys the WebView along with the view. The fields are nulled because a new
        // view is built on the next onCreateView.
        WebViewUtils.clear(webView);
        webView.destroy();
        webView = null;
        closeButton = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnClose) {
            dismiss();
        }
    }

    protected abstract void showCloseButton();

    private void adjustForCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The inset is read from the dialog's window through getTopInset. A zero inset is
            // filtered out and leaves the layout unchanged.
            getTopInset()
                    .filter(CrossPromoWebViewDialog::hasCutout)
                    .doOnSuccess(this::applyTopMargin)
                    .doOnError(CrossPromoWebViewDialog::logCutoutError)
                    .subscribe(inset -> { }, throwable -> { });
        }
    }

    private static boolean hasCutout(Integer inset) throws Exception {
        return inset > 0;
    }

    private void applyTopMargin(Integer inset) throws Exception {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
        // Adds the inset to the existing margin: a 16 px margin with an 80 px inset becomes 96 px.
        lp.topMargin += inset;
        closeButton.setLayoutParams(lp);
    }

    private static void logCutoutError(Throwable throwable) throws Exception {
        // The throwable is not logged; only a fixed message is.
        ConsentLog.logSevere("Error on CutOut detection");
    }
}
