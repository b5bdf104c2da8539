/*
 * Popup that shows a web page. newInstance stores the URL, the button label and a JavaScript flag
 * in the arguments, and onCreateView reads them back after the base class has inflated popup_html
 * and wired its button.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belveren.drum.pad.machine.beat.R;

public class HtmlPopupFragment extends BasePopupFragment {

    // Fragment lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        WebView webView = (WebView)v.findViewById(R.id.privacy_policy_web_view);

        // JavaScript stays off unless the flag was set; a missing key also reads as false.
        boolean enableJS = getArguments().getBoolean(BUNDLE_KEY_ENABLE_JS, false);

        if( enableJS )
            webView.getSettings().setJavaScriptEnabled(true);

        String url = getArguments().getString(BUNDLE_KEY_HTML_URL);

        webView.loadUrl(url);

        return v;
    }

    /**
     * The values go into the arguments Bundle rather than into fields, so they survive the
     * framework recreating the fragment.
     */
    public static HtmlPopupFragment newInstance(String htmlUrl, int btnText, boolean enableJS) {

        HtmlPopupFragment htmlPopupFragment = new HtmlPopupFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_HTML_URL, htmlUrl );
        args.putInt(BasePopupFragment.BUNDLE_KEY_BUTTON_TEXT, btnText);
        args.putBoolean(BUNDLE_KEY_ENABLE_JS, enableJS);
        htmlPopupFragment.setArguments(args);
        return htmlPopupFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_html;
    }

    private static final String BUNDLE_KEY_HTML_URL = "HTMLPopupFragment.htmlUrl";
    private static final String BUNDLE_KEY_ENABLE_JS = "HTMLPopupFragment.enableJS";
}
