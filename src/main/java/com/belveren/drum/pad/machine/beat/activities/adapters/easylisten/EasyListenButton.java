/*
 * A preview control for a preset card: a FrameLayout that inflates an icon and a progress bar and
 * offers setters for the icon image and the bar's visibility, mode, range and value. Every
 * constructor calls initViews, so both child views exist before any setter runs.
 * setOnClickListener is overridden to keep the listener for getOnClickListener while still
 * installing it on the view.
 */
package com.belveren.drum.pad.machine.beat.activities.adapters.easylisten;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.belveren.drum.pad.machine.beat.R;

public class EasyListenButton extends FrameLayout {

    AppCompatImageView icon;
    ProgressBar progressBar;
    private OnClickListener clickListener;

    public EasyListenButton(@NonNull Context context) {
        super(context);
        initViews();
    }

    public EasyListenButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EasyListenButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public EasyListenButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    public OnClickListener getOnClickListener() {
        return clickListener;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        this.clickListener = l;
        super.setOnClickListener(l);
    }

    /**
     * attachToRoot true makes the inflated views children of this button; the layout must contain
     * views with ids icon and progress.
     */
    void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.easy_listen_button_content, this, true);
        icon = findViewById(R.id.icon);
        progressBar = findViewById(R.id.progress);
    }

    public void setIconRes(@DrawableRes int res) {
        icon.setImageResource(res);
    }

    public void setIndeterminate(boolean value) {
        progressBar.setIndeterminate(value);
    }

    public void setProgressVisible(boolean value) {
        progressBar.setVisibility(value ? VISIBLE : GONE);
    }

    /**
     * A concrete value switches the bar out of indeterminate mode, so a paused spinner turns back
     * into a determinate bar on the next progress update.
     */
    public void setProgress(int progress) {
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        progressBar.setProgress(progress);
    }

    /**
     * Call this before setProgress, because ProgressBar clamps the progress to the current max.
     */
    public void setMax(int max) {
        progressBar.setMax(max);
    }
}
