/*
 * Shows a web page in a dialog fragment that the user cannot cancel. open packs the URL into the
 * arguments bundle and shows the fragment, onCreate reads it back into the url field, and
 * onCreateView builds a WebView that loads it with JavaScript on. The user closes it only through
 * the close-cross button, and the fragment instance is retained across configuration changes.
 */
package com.lorrafen.web.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lorrafen.web.AppResources;

public class WebPageDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Returns the shown dialog so the caller can dismiss it later. The URL travels in the
     * arguments bundle under "url", which the system restores if it recreates the fragment.
     */
    public static WebPageDialog open(@NonNull FragmentManager fragmentManager, String url) {
        final Bundle parameters = new Bundle();
        parameters.putString("url", url);

        final WebPageDialog dialog = new WebPageDialog();
        dialog.setArguments(parameters);
        dialog.show(fragmentManager, WebPageDialog.class.getSimpleName());

        return dialog;
    }

    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and touches outside do not dismiss the dialog; the close cross handled in
        // onClick does.
        setCancelable(false);
        setRetainInstance(true);
        setStyle(2, AppResources.Style.WebViewDialogStyle);

        if (getArguments() != null) {
            // A missing "url" entry yields an empty string; with no arguments bundle at all, url
            // stays null.
            this.url = getArguments().getString("url", "");
        }
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // With a retained instance, the dialog's view is destroyed on a configuration change while
        // the fragment survives. Clearing the dismiss message keeps that teardown from dismissing
        // the dialog.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(AppResources.LayoutRes.basic_webview_dialog, container, false);

        layout.findViewById(AppResources.IdRes.btnCloseCross).setOnClickListener(this);

        final WebView webView = layout.findViewById(AppResources.IdRes.webview);
        // Fixing text zoom at 100 keeps the system font-size setting from scaling page text.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads defer to shouldOpenUrl. It returns false, which tells the WebView
                // to load every navigated link itself inside this dialog.
                return shouldOpenUrl(url);
            }

            // The WebView calls this request-based overload on API 24 and later; the string
            // overload covers older versions.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOpenUrl(request.getUrl().toString());
            }

            private boolean shouldOpenUrl(String url) {
                return false;
            }
        });

        return layout;
    }

    @Override
    public void onClick(View v) {
        // Only the close cross dismisses; clicks from any other view using this listener are
        // ignored.
        if (v.getId() == AppResources.IdRes.btnCloseCross) {
            this.dismiss();
        }
    }
}
