/*
 * Popup that shows text in popup_text. newInstance stores the text and the button label in the
 * arguments, and onCreateView renders the text as HTML after the base class has wired the button.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belveren.drum.pad.machine.beat.R;

public class TextViewPopupFragment extends BasePopupFragment {

    // Fragment lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        TextView textView = (TextView)v.findViewById(R.id.text);

        String text = getArguments().getString(BUNDLE_KEY_TEXT);
        // HTML rendering folds plain newlines into spaces, so each one is turned into a line break
        // first. The text argument must be non-null, or replace throws.
        text = text.replace("\n", "<br />");
        textView.setText(Html.fromHtml(text));

        return v;
    }

    public static TextViewPopupFragment newInstance(String text, int btnText) {

        TextViewPopupFragment textViewPopupFragment = new TextViewPopupFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TEXT, text );
        args.putInt(BUNDLE_KEY_BUTTON_TEXT, btnText);
        textViewPopupFragment.setArguments(args);
        return textViewPopupFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_text;
    }

    private static final String BUNDLE_KEY_TEXT = "TextViewPopupFragment.text";
}
