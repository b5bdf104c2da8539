/*
 * An image button that opens a URL taken from its XML attributes when clicked. The attribute is
 * read, and the click listener set up, only in the constructors that receive an AttributeSet, and
 * only when the URL is non-empty. openUrl then sends the URL through a system chooser.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

public class ActionButton extends AppCompatImageButton {
    private static final String logTag = ActionButton.class.getSimpleName();

    @SuppressWarnings("unused")
    public ActionButton(Context context) {
        super(context);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    @SuppressWarnings("unused")
    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    /**
     * Read from index 0 of the ActionButton styleable; it stays null when the button is built
     * without attributes, and the button then has no click handler.
     */
    private String actionUrl;

    private void loadAttributes(AttributeSet attrs) {
        if (attrs != null){
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ActionButton);

            actionUrl = ta.getString(0);

            ta.recycle();
            setupClickListener();
        }
    }

    private void setupClickListener(){
        if (!TextUtils.isEmpty(actionUrl)){
            setOnClickListener(this::openUrl);
        }
    }

    private void openUrl(View v){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(actionUrl));
            getContext().startActivity(Intent.createChooser(intent, "View"));
        } catch (Exception e){
            DebugLog.errorWithThrowable(logTag, String.format("Can't create view intent for action: %s due reason: %s", actionUrl, e.getMessage()), e);
        }
    }
}
