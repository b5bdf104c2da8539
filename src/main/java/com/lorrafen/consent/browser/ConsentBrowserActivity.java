package com.lorrafen.consent.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrafen.analytics.event.AnalyticsEvent;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.consent.R;
import com.lorrafen.consent.analytics.GdprEvent;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.utils.AppInfo;
import com.lorrafen.utils.StringUtils;
import com.lorrafen.utils.WebViewUtils;
import com.lorrafen.web.ApiUrls;
import com.lorrafen.web.identity.IdentityManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

public class ConsentBrowserActivity extends AppCompatActivity {

    /**
     * Static so it carries over from the calling activity into this one; open replaces it on every
     * call, and only the support link runs and clears it.
     */
    private static Runnable onCloseCallback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so removeCallbacks can cancel exactly the post made in
     * loadUrlWithTimeout.
     */
    private final Runnable timeoutRunnable = this::onLoadTimeout;
    protected WebView webView;
    protected ProgressBar progressBar;
    protected ConsentManager consentManager;
    protected Disposable loadDisposable;
    /**
     * Set and cleared by updateBlockBack from page events; while true, onBackPressed does nothing.
     */
    private boolean blockBack;

    /**
     * Also called from the header pipeline's error path, so a failure to gather identity data
     * shows the same connection dialog as a real timeout.
     */
    private void onLoadTimeout() {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        showConnectionError();
    }

    public static void open(Activity activity, Runnable callback, String url) {
        Bundle bundle = new Bundle();
        // Written before startActivity so the new activity can run it when the page later sends
        // the support link; the one-argument overload passes null, which clears any earlier
        // callback.
        onCloseCallback = callback;
        bundle.putString("url", url);
        Intent intent = new Intent(activity, ConsentBrowserActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public static void open(Activity activity, String url) {
        open(activity, null, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eb_consent_settings);

        // Phones are locked to portrait, while tablets keep any orientation.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        consentManager = ConsentManager.getInstance();

        Bundle args = getIntent().getExtras();
        String url = args != null ? args.getString("url") : null;
        // Without a url there is nothing to show, so the activity closes before configuring the
        // WebView.
        if (StringUtils.isEmpty(url)) {
            finish();
            return;
        }

        configureWebView(webView);
        loadPage(webView, url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a header pipeline still in flight from calling loadUrl on a WebView that
        // is being destroyed.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        // Removes a pending timeout so it cannot show a dialog after the activity is gone.
        mainHandler.removeCallbacks(timeoutRunnable);
        WebViewUtils.clear(webView);
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        if (blockBack) {
            return;
        }
        super.onBackPressed();
    }

    private void configureWebView(WebView webView) {
        // No cache, so each open fetches the page again with the current headers.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        BrowserWebViewClient webViewClient = new BrowserWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A finished load cancels the timeout; the page stays visible.
                mainHandler.removeCallbacks(timeoutRunnable);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            protected boolean handleUrl(String url) {
                // Any throwable from the activity's handler is logged and the URL is handed back
                // to the WebView by returning false, so a bad link cannot crash the app.
                try {
                    return ConsentBrowserActivity.this.handleUrl(url);
                } catch (Error | Exception error) {
                    ConsentLog.logSevereThrowable(error.getMessage(), error);
                }
                return false;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP errors on subresources are ignored; only the page itself failing counts.
                if (!request.isForMainFrame()) {
                    return;
                }
                webView.setVisibility(View.GONE);
                showConnectionError();
            }

            @Override
            protected void onReceivedErrorCode(int errorCode) {
                ConsentLog.logWarning("onReceivedError: %d", errorCode);
                webView.setVisibility(View.GONE);
                showConnectionError();
            }
        };

        webView.setWebViewClient(webViewClient);
    }

    private void loadPage(final WebView webView, final String url) {
        IdentityManager adInfoSource = IdentityManager.getInstance();

        // Each of the four sources must yield one value; firstOrError takes the current value of
        // the two consent streams, and if any source fails the error branch shows the connection
        // dialog.
        loadDisposable = Single.zip(
                adInfoSource.getInstanceId(),
                adInfoSource.getAdInfo(),
                consentManager
                        .observeAdsState()
                        .map(ConsentBrowserActivity::isGdprApplies)
                        .firstOrError(),
                consentManager
                        .observeGdprState()
                        .firstOrError(),
                (id, info, adsPref, easyState) -> buildHeaders(webView, id, info, adsPref, easyState)
        )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(headers -> ConsentLog.logInfoFormatted("Loading url: %s [%s]", url, headers))
                .doOnSuccess(headers -> loadUrlWithTimeout(webView, url, headers))
                .subscribe(headers -> { }, error -> {
                    ConsentLog.logSevereThrowable(error.getMessage(), error);
                    onLoadTimeout();
                });
    }

    /**
     * Applied here to the ads consent state: 1 maps to true, any other value to false.
     */
    private static Boolean isGdprApplies(Integer state) throws Exception {
        return state == 1;
    }

    /**
     * Flags go out as "1" or "0" strings; for example ads state 1 and GDPR state -1 give
     * X-Easy-Personalize-Ad "1" and X-Easy-Gdpr-Applies "0".
     */
    private static HashMap buildHeaders(WebView webView, String installationId, AdvertisingIdClient.Info info, Boolean adsPref, Integer easyState) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Easy-Auth-Installation-Id", installationId);
        headers.put("X-Easy-Auth-Advertising-Id", info.getId());
        headers.put("X-Easy-Platform", "android");
        headers.put("X-Easy-LAT", info.isLimitAdTrackingEnabled() ? "1" : "0");
        headers.put("X-Easy-Personalize-Ad", adsPref ? "1" : "0");
        headers.put("X-Easy-Domain", ApiUrls.getHost(webView.getContext()));
        headers.put("X-Easy-Gdpr-Applies", easyState == 1 ? "1" : "0");
        return headers;
    }

    private void loadUrlWithTimeout(WebView webView, String url, HashMap headers) throws Exception {
        webView.loadUrl(url, headers);
        // The headers are logged and loaded on the main thread, and only then does this ten-second
        // timer start; onPageFinished removes the post if the page finishes first.
        mainHandler.postDelayed(timeoutRunnable, 10000);
    }

    protected boolean handleUrl(String url) {
        switch (url) {
            case "https://panel.example/setup-panel":
            case "https://new.panel.example/setup-panel":
            case "https://policies.google.com/privacy":
                consentManager.syncPrivacyPolicyRevision();
                break;
            case "https://policies.google.com/terms":
                consentManager.syncTermsRevision();
                break;
        }

        // Only action:// links are handled by the activity itself
        Uri uri = Uri.parse(url);
        if (!"action".equals(uri.getScheme()) || StringUtils.isEmpty(uri.getHost())) {
            return false;
        }

        ConsentLog.logInfoFormatted("Override url: %s", url);
        switch (uri.getHost()) {
            case "delete-user-data":
                // Settings are cleared at once, before the user confirms the dialog that wipes app
                // data.
                consentManager.clearSettings();
                showDeleteDataDialog();
                break;
            case "update-ads-settings":
                String state = uri.getQueryParameter("status");
                // Any status other than "off" or "on", or no status at all, changes nothing.
                if ("off".equals(state)) {
                    consentManager.onConsentStateChanged("consent_ads", -1);
                } else if ("on".equals(state)) {
                    consentManager.onConsentStateChanged("consent_ads", 1);
                }
                break;
            case "goto":
                String goTo = uri.getQueryParameter("url");
                if (!StringUtils.isEmpty(goTo)) {
                    // The identity headers go only to the host this browser was opened on; a link
                    // to any other host opens in the system browser.
                    Uri target = Uri.parse(goTo);
                    Uri opened = Uri.parse(getIntent().getStringExtra("url"));
                    // The host comparison uses this activity's own url extra; a goto target with
                    // no host also goes to the system browser.
                    if (target.getHost() != null && target.getHost().equals(opened.getHost())) {
                        // Opens a new browser activity on top and passes the current close
                        // callback along to it.
                        open(this, onCloseCallback, goTo);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    }
                }
                break;
            case "support":
                // finish comes first, then the callback runs once and is cleared so a later
                // instance cannot run it again.
                finish();
                if (onCloseCallback != null) {
                    onCloseCallback.run();
                    onCloseCallback = null;
                }
                break;
            case "event":
                handleEvent(uri);
                break;
        }
        return true;
    }

    private void handleEvent(Uri uri) {
        // An event link without a name is dropped before any back-blocking change or send.
        String name = uri.getQueryParameter("name");
        if (name == null) {
            return;
        }
        updateBlockBack(name, uri);
        AnalyticsEvent.Builder builder = AnalyticsEvent.create(name);
        for (String paramName : uri.getQueryParameterNames()) {
            if ("name".equals(paramName)) {
                continue;
            }
            // Every query parameter except name is put as a string, so numbers from the page
            // arrive as text.
            builder.put(paramName, uri.getQueryParameter(paramName));
        }
        ConsentManager.getInstance().getConsentAnalytics().sendEvent(builder);
    }

    // Back navigation stays blocked while the data deletion flow is in progress
    private void updateBlockBack(String name, Uri uri) {
        String screen = uri.getQueryParameter("screen");
        // Example: name gdpr_settings_delete_yes with screen=2 blocks back; screen=1 or a missing
        // screen leaves blocking unchanged, since a missing value parses to the default 0.
        if (GdprEvent.gdpr_settings_delete_yes.name().equals(name) && parseIntOr(screen, 0) == 2) {
            blockBack = true;
        } else if (GdprEvent.gdpr_settings_oops.name().equals(name)) {
            blockBack = false;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for bad text, so a missing
     * parameter also gets the default.
     */
    private int parseIntOr(String value, int theDefault) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return theDefault;
        }
    }

    private void showConnectionError() {
        // Skips the dialog on an activity that is already closing, for example when several error
        // callbacks fire for one load.
        if (isFinishing()) {
            return;
        }
        // The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
        showDialog(R.string.eb_consent_error_title, R.string.eb_consent_error_no_connection, this::onErrorDismissed);
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        finish();
    }

    private void showDeleteDataDialog() {
        // Title id 0 means no title, so the delete confirmation shows only its message.
        showDialog(0, R.string.eb_consent_delete_data_title, this::deleteUserData);
    }

    private void deleteUserData(DialogInterface dialog, int which) {
        // Runs on OK; the dialog has no other button, so once it is shown the deletion can only be
        // confirmed.
        AppInfo.clearCache(this);
        AppInfo.clearData(this);
    }

    private void showDialog(int title, int message, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Zero ids are skipped so callers can omit the title or the message.
        if (title != 0) {
            builder.setTitle(title);
        }
        if (message != 0) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(android.R.string.ok, onClick)
                .setCancelable(false)
                .create()
                .show();
    }
}
