/*
 * Shows a URL in an in-app WebView browser or hands it to another app. openUrl can be called from
 * any thread; on the main looper it either launches this activity with the URL as an extra or
 * calls openExternal. onCreate sizes the hand-drawn buttons, builds two toolbars around the
 * WebView, configures it and starts the first load through the delayed scheduleReload path.
 * BrowserWebViewClient keeps navigation inside the WebView and uses the initialPage and redirected
 * flags to decide when a page counts as finished. The button classes draw from the static
 * buttonSize and strokeWidth that onCreate sets.
 */
package com.bravotra.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.graphics.drawable.DrawableCompat;
import com.bravotra.android.bridge.MapBridge;
import com.bravotra.android.core.analytics.ActivityInitializer;

public class BrowserActivity extends Activity {

    /**
     * Scale relative to a 320-pixel shorter screen side, and that shorter side itself;
     * computeScale recomputes both on each onCreate.
     */
    private static double scale = 1;
    /**
     * Static so the nested button classes can draw from it. onCreate sets it to 50 dp in pixels
     * before buildLayout creates any button, and every button instance shares the latest value.
     */
    private static int buttonSize;
    private static int minScreenSize = 320;
    private static int strokeWidth;

    /**
     * Holds the last intent built by openUrl; being static, it is not tied to any one activity
     * instance.
     */
    private static Intent launchIntent;

    private WebView webView = null;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private TextView titleView;
    private Button closeButton;
    private BackButton backButton;
    private Button forwardButton;
    private Button refreshButton;
    private Button menuButton;
    private ProgressBar progressBar;

    /**
     * url is the address received in the launch intent; currentUrl tracks the page now shown and
     * is what refresh reloads and the menu button opens externally.
     */
    private String url;
    private String currentUrl;

    /**
     * Redirect tracking shared by the WebViewClient callbacks: initialPage is true once a page has
     * finished with no redirect pending, and redirected marks a navigation that began while
     * another was still under way.
     */
    boolean initialPage = true;
    boolean redirected = false;

    /**
     * Set in onCreate; shouldOverrideUrlLoading opens external URLs only while this is non-null.
     */
    private Context context = null;

    // URLs that are handed to another app instead of being shown in this browser
    private static boolean isExternalUrl(String url) {
        if (url.startsWith("market://") || url.startsWith("intent://") ||
                url.startsWith("deeplink://") || url.startsWith("tel://") ||
                url.startsWith("sms://") || url.startsWith("mailto://")) {
            return true;
        }

        if (url.startsWith("www") || url.startsWith("http://") || url.startsWith("https://")) {
            if (url.startsWith("https://play.google.com/store/apps/details")) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * A null url is ignored. The decision and the startActivity call are posted to the main looper
     * of the given context; key selects the ConfigManager setting that can force external opening.
     */
    public static void openUrl(final Context context, final String url, final String key) {
        if (url == null)
            return;

        Logger.logInfo("BravotraSDK", "dbg: ### Open url: " + url);

        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (isExternalUrl(url)) {
                    openExternal(context, url);
                } else {
                    ConfigManager configManager = ConfigManager.getInstance(context);

                    if (!configManager.isOpenInExternal(key)) {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is needed because context may be an
                            // application or service context rather than an Activity; if
                            // startActivity throws, the URL still reaches another app through
                            // openExternal.
                            launchIntent = new Intent(context, BrowserActivity.class);
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            launchIntent.putExtra("url", url);
                            context.startActivity(launchIntent);
                        } catch (Exception e) {
                            openExternal(context, url);
                        }
                    } else {
                        openExternal(context, url);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView in buildLayout, since window features cannot be
        // requested once content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;

        ActivityInitializer.initialize(this);

        // computeScale and the two dpToPx results must be ready before buildLayout, because the
        // nested buttons read the static sizes when they draw. At a density of 2.625, 50 dp
        // becomes 131 px and 3 dp becomes 8 px.
        computeScale(this);

        buttonSize = dpToPx(BrowserActivity.this, 50);
        strokeWidth = dpToPx(BrowserActivity.this, 3);

        int orientation = 0;

        // If the intent or configuration cannot be read, the activity closes before any layout
        // exists.
        try {
            url = getIntent().getStringExtra("url");
            orientation = getResources().getConfiguration().orientation;
        } catch (Exception e) {
            closeBrowser();
            return;
        }

        buildLayout();

        if (webView != null) {
            // Remote debugging of page content is switched on only for debuggable builds on API 19
            // and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setAppCacheEnabled(true);
            ws.setDomStorageEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Pages loaded over HTTPS may not load HTTP subresources.
                ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ws.setMediaPlaybackRequiresUserGesture(false);
            }

            // Page script reaches the MapBridge object under the global name localStorage.
            webView.addJavascriptInterface(new MapBridge(), "localStorage");
            webView.setWebViewClient(new BrowserWebViewClient());
            webView.setInitialScale(100);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setVerticalScrollBarEnabled(false);
            scrollView.setVerticalScrollBarEnabled(false);
            webView.requestFocus(View.FOCUS_DOWN);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            // Gives the WebView focus on every press and release; returning false leaves the touch
            // for the WebView to handle as usual.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Shows the page's alert text in a native dialog. It cannot be cancelled, so
                    // OK is the only way out, and it always confirms the JsResult so the page
                    // script can continue; returning true tells the WebView the alert was handled
                    // here.
                    new AlertDialog.Builder(BrowserActivity.this)
                            .setTitle("javaScript dialog")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }
            });
        }

        // The first load is not started directly: it goes through scheduleReload, which loads
        // currentUrl 200 ms later and shows the spinner meanwhile.
        currentUrl = url;
        scheduleReload();
        updateNavButtons();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            // Reapplies the initial zoom of 100 percent whenever the activity comes back to the
            // foreground.
            webView.setInitialScale(100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // closeBrowser may already have destroyed and cleared the WebView, in which case this step
        // is skipped.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void setLoadingVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Created on the thread that constructs the activity, so reloadTask runs on the UI thread,
     * where the WebView must be used.
     */
    private Handler handler = new Handler();
    /**
     * Zero means no reload is pending; otherwise it holds the time scheduleReload posted the task.
     */
    private long pendingReloadStart = 0;
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            // Clearing pendingReloadStart before loading lets the next refresh schedule a new
            // reload; removeCallbacks drops any duplicate post of this task.
            if (pendingReloadStart != 0) {
                handler.removeCallbacks(reloadTask);

                pendingReloadStart = 0;

                if (webView != null) {
                    webView.loadUrl(currentUrl);
                }
                updateNavButtons();
            }
        }
    };

    // Loads the current URL after a short delay, unless a load is already pending
    private void scheduleReload() {
        // Debounces refresh: while a reload is pending, further calls do nothing. For example, two
        // taps 50 ms apart load currentUrl once, 200 ms after the first tap.
        if (pendingReloadStart == 0) {
            pendingReloadStart = System.currentTimeMillis();

            handler.removeCallbacks(reloadTask);
            handler.postDelayed(reloadTask, 200);

            setLoadingVisible(true);
        }
    }

    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A navigation requested while initialPage is already false, that is after
            // onPageStarted or after an earlier override with no finished page between, is marked
            // as a redirect. Trace: after a finished page the first link leaves redirected false,
            // and a second navigation arriving before that page finishes sets it true.
            if (initialPage == false) {
                redirected = true;
            }
            initialPage = false;

            Logger.logInfo("BravotraSDK", "dbg: ### Check redirect: " + url);

            // External schemes go to openExternal and are not loaded here; returning true cancels
            // the WebView's own navigation.
            if (isExternalUrl(url) && context != null) {
                openExternal(context, url);
                return true;
            }

            // Other URLs are loaded explicitly so that currentUrl always records the latest
            // target, which refresh and the menu button use.
            currentUrl = url;

            view.loadUrl(url);
            updateNavButtons();

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keeps the spinner shown and the navigation buttons current on every page start,
            // redirects included.
            initialPage = false;
            setLoadingVisible(true);
            updateNavButtons();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After this step the next condition holds exactly when redirected is false. Only then
            // is the page treated as settled: its title is shown, focus moves to the WebView and
            // the spinner hides. A finish reached during a redirect just clears the flag instead,
            // leaving the spinner up until the following finish.
            if (redirected == false) {
                initialPage = true;
            }

            if (initialPage && redirected == false) {
                currentUrl = url;

                titleView.setText(view.getTitle());
                if (webView != null) {
                    webView.requestFocusFromTouch();
                }
                setLoadingVisible(false);
                updateNavButtons();
            } else {
                redirected = false;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history and closes the browser only when no history is left;
        // the menu key is consumed so it does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                closeBrowser();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateNavButtons() {
        // The back and forward buttons paint themselves in a lighter grey when disabled, so this
        // call also changes their look.
        if (webView != null) {
            backButton.setEnabled(webView.canGoBack());
            forwardButton.setEnabled(webView.canGoForward());
        }
    }

    private void onCloseClicked() {
        closeBrowser();
    }

    private void closeBrowser() {
        // Destroying here and nulling the field lets onDestroy skip a second destroy and makes the
        // button handlers return early.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        finish();
    }

    private void onRefreshClicked() {
        scheduleReload();
    }

    private void onBackClicked() {
        if (webView == null) {
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    private void onForwardClicked() {
        if (webView == null) {
            return;
        }
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    private void onOpenExternalClicked() {
        // Sends the page the in-app browser is showing to an outside app.
        openExternal(this, currentUrl);
    }

    private static void openExternal(Context context, String url) {
        if (url.startsWith("https://play.google.com/store/apps/details?id")) {
            String[] components = url.split("=");
            if (components.length > 1) {
                openExternal(context, "market://details?id=" + components[1]);
                return;
            }
        }

        // Tries Chrome, then the stock browser, then any app that handles the URL. The result of
        // the last attempt is not checked, so if nothing can open the URL the call ends without
        // effect.
        if (tryLaunchBrowser(context, url, "com.android.chrome")) {
            return;
        }

        if (tryLaunchBrowser(context, url, "com.android.browser")) {
            return;
        }

        tryLaunchBrowser(context, url, null);
    }

    /**
     * Returns false instead of throwing when startActivity fails, for instance when the named
     * package is not installed or nothing handles the URL; a null packageName lets the system
     * choose the app.
     */
    private static boolean tryLaunchBrowser(Context context, String url, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        intent.setData(Uri.parse(url));
        // Contexts other than an Activity need FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 from a launched activity closes the browser.
        if (resultCode == 1) {
            closeBrowser();
        }
    }

    /**
     * Builds the whole view tree in code: a top bar with close, title and refresh, a scroll view
     * holding the WebView, and a bottom bar with back, forward, spinner and menu. It sets webView,
     * so onCreate must call it before configuring the WebView.
     */
    private void buildLayout() {
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        int resourceSize = buttonSize;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;

        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // Height left for the page after both bars and the status bar. With a 1920 px screen, 131
        // px buttons and a 63 px status bar this is 1920 - 262 - 63 = 1595.
        int mainHeight = (screenHeight - (2 * resourceSize)) - statusBarHeight;

        if (Build.VERSION.SDK_INT >= 21) {
            this.getWindow().setStatusBarColor(Color.BLACK);
        }

        LinearLayout mainLayout;
        LinearLayout.LayoutParams layoutParam;
        LinearLayout primaryBar;

        mainLayout = new LinearLayout(this);
        layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainHeight);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(layoutParam);
        mainLayout.setBackgroundColor(Color.BLACK);
        setContentView(mainLayout);

        primaryBar = new LinearLayout(this);
        layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resourceSize);
        primaryBar.setOrientation(LinearLayout.HORIZONTAL);
        primaryBar.setLayoutParams(layoutParam);
        primaryBar.setBackgroundColor(0xfff0f0f0);
        mainLayout.addView(primaryBar);
        if (Build.VERSION.SDK_INT >= 21) {
            primaryBar.setElevation(2);
        }

        closeButton = new CloseButton(this);
        layoutParam = new LinearLayout.LayoutParams(resourceSize, resourceSize);
        closeButton.setLayoutParams(layoutParam);
        closeButton.setBackgroundColor(0);
        primaryBar.addView(closeButton);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });

        titleView = new TextView(this);
        // Zero width with weight 1 lets the title take all the space between the close and refresh
        // buttons.
        layoutParam = new LinearLayout.LayoutParams(0, resourceSize);
        layoutParam.weight = 1f;
        titleView.setLayoutParams(layoutParam);
        titleView.setBackgroundColor(0);
        titleView.setTextColor(0xff7f7f7f);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        titleView.setText("");
        primaryBar.addView(titleView);

        refreshButton = new RefreshButton(this);
        layoutParam = new LinearLayout.LayoutParams(resourceSize, resourceSize);
        refreshButton.setLayoutParams(layoutParam);
        refreshButton.setBackgroundColor(0);
        primaryBar.addView(refreshButton);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefreshClicked();
            }
        });

        scrollView = new ScrollView(this);
        // Weight 1 gives the scroll view whatever height the two bars leave in the vertical
        // layout.
        layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParam.weight = 1f;
        scrollView.setLayoutParams(layoutParam);
        scrollView.setBackgroundColor(0xffffffff);
        mainLayout.addView(scrollView);

        contentLayout = new LinearLayout(this);
        // The content layout and the WebView both get the fixed size computed above rather than
        // match_parent.
        layoutParam = new LinearLayout.LayoutParams(screenWidth, mainHeight);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(layoutParam);
        contentLayout.setBackgroundColor(0xffffffff);
        scrollView.addView(contentLayout);

        webView = new WebView(this);
        if (webView != null) {
            layoutParam = new LinearLayout.LayoutParams(screenWidth, mainHeight);
            webView.setLayoutParams(layoutParam);
            webView.setBackgroundColor(0xffffffff);
            contentLayout.addView(webView);
        }

        RelativeLayout secondaryBar;

        secondaryBar = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, resourceSize);
        secondaryBar.setLayoutParams(layoutParams);
        secondaryBar.setBackgroundColor(0xfff0f0f0);
        mainLayout.addView(secondaryBar);
        if (Build.VERSION.SDK_INT >= 21) {
            secondaryBar.setElevation(2);
        }

        backButton = new BackButton(this);
        // Needs an id so the forward button can be placed RIGHT_OF it.
        backButton.setId(9898);
        RelativeLayout.LayoutParams backParams =
                new RelativeLayout.LayoutParams(resourceSize, resourceSize);
        backButton.setLayoutParams(backParams);
        backButton.setBackgroundColor(0);
        secondaryBar.addView(backButton);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClicked();
            }
        });

        forwardButton = new ForwardButton(this);
        RelativeLayout.LayoutParams forwardParams =
                new RelativeLayout.LayoutParams(resourceSize, resourceSize);
        forwardParams.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
        forwardButton.setLayoutParams(forwardParams);
        forwardButton.setBackgroundColor(0);
        secondaryBar.addView(forwardButton);
        forwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onForwardClicked();
            }
        });

        progressBar = new ProgressBar(this);
        RelativeLayout.LayoutParams progressParams =
                new RelativeLayout.LayoutParams(resourceSize / 2, resourceSize / 2);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressParams);
        // Before Lollipop the indeterminate drawable is tinted through DrawableCompat; later
        // versions get a colour filter. Both use the same grey as the enabled icons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, 0xff7f7f7f);
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(0xff7f7f7f, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        progressBar.setIndeterminate(true);
        secondaryBar.addView(progressBar);

        menuButton = new MenuButton(this);
        RelativeLayout.LayoutParams menuParams =
                new RelativeLayout.LayoutParams(resourceSize, resourceSize);
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menuButton.setLayoutParams(menuParams);
        menuButton.setBackgroundColor(0);
        secondaryBar.addView(menuButton);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onOpenExternalClicked();
            }
        });
    }

    /**
     * Draws an X whose diagonals run between 30 and 70 percent of buttonSize; with buttonSize 100
     * they join (30,30)-(70,70) and (30,70)-(70,30).
     */
    private static class CloseButton extends Button {
        public CloseButton(Context context) {
            super(context);
            this.setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float p1 = buttonSize * 0.3f;
            float p2 = buttonSize * 0.7f;

            canvas.drawColor(0);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(isEnabled() ? 0xff7f7f7f : 0xffc0c0c0);
            paint.setStrokeWidth(strokeWidth);
            paint.setAlpha(255);

            canvas.drawLine(p1, p1, p2, p2, paint);
            canvas.drawLine(p1, p2, p2, p1, paint);
        }
    }

    private static class RefreshButton extends Button {
        public RefreshButton(Context context) {
            super(context);
            this.setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cp1 = buttonSize * 0.25f;
            float cp2 = buttonSize * 0.5f;
            float cp3 = buttonSize * 0.75f;
            // Integer division: a strokeWidth of 7 gives 3, not 3.5.
            float ap1 = strokeWidth / 2;

            canvas.drawColor(0);

            // The wedge starts 10 degrees anticlockwise from 12 o'clock and sweeps 315 degrees
            // clockwise, ending at 215 degrees. This leaves a 45-degree gap at the upper left.
            float sa = -100;
            float ea = 315;

            Paint paint1 = new Paint();
            paint1.setAntiAlias(true);
            paint1.setColor(isEnabled() ? 0xff7f7f7f : 0xffc0c0c0);
            paint1.setStrokeWidth(strokeWidth);
            paint1.setAlpha(255);
            RectF oval = new RectF(cp1, cp1, cp3, cp3);
            canvas.drawArc(oval, sa, ea, true, paint1);

            Paint paint2 = new Paint();
            paint2.setAntiAlias(true);
            // The inner disc, inset by strokeWidth, is painted in the bar colour 0xfff0f0f0 to
            // hollow the wedge into a ring; it must match primaryBar's background, or it shows as
            // a patch.
            paint2.setColor(0xfff0f0f0);
            paint2.setStrokeWidth(strokeWidth);
            paint2.setAlpha(255);
            oval = new RectF(cp1 + strokeWidth, cp1 + strokeWidth, cp3 - strokeWidth, cp3 - strokeWidth);
            canvas.drawArc(oval, 0, 360, true, paint2);

            Path wallpath = new Path();
            Paint paint3 = new Paint();
            paint3.setAntiAlias(true);
            paint3.setStyle(Paint.Style.FILL_AND_STROKE);
            paint3.setColor(isEnabled() ? 0xff7f7f7f : 0xffc0c0c0);
            paint3.setStrokeWidth(2);
            paint3.setAlpha(255);
            wallpath.setFillType(Path.FillType.EVEN_ODD);
            // Triangle forming the arrowhead at the top of the ring, where the arc begins.
            wallpath.moveTo(cp2 - (2 * strokeWidth), cp1 + ap1);
            wallpath.lineTo(cp2 + ap1, cp1 - strokeWidth);
            wallpath.lineTo(cp2 + ap1, cp1 + (2 * strokeWidth));
            wallpath.lineTo(cp2 - (2 * strokeWidth), cp1 + ap1);
            wallpath.close();
            canvas.drawPath(wallpath, paint3);
        }
    }

    /**
     * Left-pointing chevron from (60%,20%) through (40%,50%) to (60%,80%) of buttonSize. Like the
     * other icons, it paints in 0xff7f7f7f when enabled and the lighter 0xffc0c0c0 when disabled,
     * which updateNavButtons toggles.
     */
    private static class BackButton extends Button {
        public BackButton(Context context) {
            super(context);
            this.setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float ap1 = buttonSize * 0.2f;
            float ap2 = buttonSize * 0.4f;
            float ap3 = buttonSize * 0.5f;
            float ap4 = buttonSize * 0.6f;
            float ap5 = buttonSize * 0.8f;

            canvas.drawColor(0);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(isEnabled() ? 0xff7f7f7f : 0xffc0c0c0);
            paint.setStrokeWidth(strokeWidth);
            paint.setAlpha(255);

            canvas.drawLine(ap4, ap1, ap2, ap3, paint);
            canvas.drawLine(ap2, ap3, ap4, ap5, paint);
        }
    }

    /**
     * Mirror of BackButton: a right-pointing chevron from (40%,20%) through (60%,50%) to
     * (40%,80%).
     */
    private static class ForwardButton extends Button {
        public ForwardButton(Context context) {
            super(context);
            this.setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float ap1 = buttonSize * 0.2f;
            float ap2 = buttonSize * 0.4f;
            float ap3 = buttonSize * 0.5f;
            float ap4 = buttonSize * 0.6f;
            float ap5 = buttonSize * 0.8f;

            canvas.drawColor(0);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(isEnabled() ? 0xff7f7f7f : 0xffc0c0c0);
            paint.setStrokeWidth(strokeWidth);
            paint.setAlpha(255);

            canvas.drawLine(ap2, ap1, ap4, ap3, paint);
            canvas.drawLine(ap4, ap3, ap2, ap5, paint);
        }
    }

    /**
     * Draws an upward arrow rising out of an open-topped box. The arrowhead runs from (35%,25%) to
     * (50%,10%) to (65%,25%) and the shaft down to 60%. The box spans 30% to 70% across and 40% to
     * 80% down, with a gap in its top edge between 40% and 60% for the shaft.
     */
    private static class MenuButton extends Button {
        public MenuButton(Context context) {
            super(context);
            this.setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float a1 = buttonSize * 0.1f;
            // Works out to 25 percent of buttonSize.
            float a2 = (buttonSize * 0.35f) - a1;
            float b1 = buttonSize * 0.3f;
            float b2 = buttonSize * 0.4f;
            float b3 = buttonSize * 0.65f;
            float b4 = buttonSize * 0.7f;
            float b5 = buttonSize * 0.8f;
            float c1 = buttonSize * 0.35f;
            float c2 = buttonSize * 0.5f;
            float c3 = buttonSize * 0.6f;

            canvas.drawColor(0);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(isEnabled() ? 0xff7f7f7f : 0xffc0c0c0);
            paint.setStrokeWidth(strokeWidth);
            paint.setAlpha(255);

            canvas.drawLine(c1, a2, c2, a1, paint);
            canvas.drawLine(c2, a1, b3, a2, paint);
            canvas.drawLine(c2, a1, c2, c3, paint);
            canvas.drawLine(b1, b2, b2, b2, paint);
            canvas.drawLine(c3, b2, b4, b2, paint);
            canvas.drawLine(b4, b2, b4, b5, paint);
            canvas.drawLine(b4, b5, b1, b5, paint);
            canvas.drawLine(b1, b5, b1, b2, paint);
        }
    }

    /**
     * Takes the shorter screen side as minScreenSize and divides it by 320; a 1080 x 1920 portrait
     * screen gives 1080 and 3.375.
     */
    protected static void computeScale(Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        if (screenHeight > screenWidth) {
            minScreenSize = screenWidth;
            scale = screenWidth / 320.0;
        } else {
            minScreenSize = screenHeight;
            scale = screenHeight / 320.0;
        }
    }

    /**
     * Converts dp to pixels, rounding half up: at density 2.625, 3 dp is 7.875, and adding 0.5
     * then truncating gives 8.
     */
    protected static int dpToPx(Context context, int dp) {
        float screenDensity = context.getResources().getDisplayMetrics().density;
        return (int)((double)(dp * screenDensity) + 0.5);
    }
}
