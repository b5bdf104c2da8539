/*
 * Connects a PresetPopup to the views under a given root view, and removes that connection when
 * asked. The constructor looks up each required view by id and stores it in the popup's fields. It
 * also attaches listeners that pass clicks on the get-sound, close and unlock-all views to the
 * popup's own methods. It keeps those three views so that unbind can detach their listeners later.
 * unbind may run only once: it clears the fields and listeners, and any later call throws.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.ui.ClickLayout;

public class PresetPopup_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, so it also records whether the bindings are still live.
     */
    private PresetPopup target;
    /**
     * Kept only so unbind can detach the listener; the same holds for the next two fields.
     */
    private View getSoundButton;
    private View closeButton;
    private View unlockAllButton;

    public PresetPopup_ViewBinding(PresetPopup target, View source) {
        this.target = target;
        target.mContentFrame = Utils.findRequiredViewAsType(source, R.id.content_frame, "field 'mContentFrame'", ViewGroup.class);
        target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", ImageView.class);
        // The view is looked up untyped because it both fills a typed field and gets a click
        // listener; the description names both uses in the error raised when the id is absent.
        View getSoundView = Utils.findRequiredView(source, R.id.get_sound_btn, "field 'mGetSoundBtn' and method 'getSound'");
        // Cast in a separate step, so a view of the wrong type is reported against the field
        // instead of the click method.
        target.mGetSoundBtn = Utils.castView(getSoundView, R.id.get_sound_btn, "field 'mGetSoundBtn'", ClickLayout.class);
        getSoundButton = getSoundView;
        // The debouncing listener drops a click that arrives while an earlier one is still being
        // handled, so a quick double tap calls getSound only once.
        getSoundView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.getSound();
            }
        });

        target.mContent = Utils.findRequiredView(source, R.id.content, "field 'mContent'");
        target.mProgress = Utils.findRequiredView(source, R.id.waitProgress, "field 'mProgress'");
        target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");

        // The close and unlock-all views fill no field on the popup; only their click handlers are
        // bound.
        View closeView = Utils.findRequiredView(source, R.id.close_btn, "method 'close'");
        closeButton = closeView;
        closeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.close();
            }
        });

        View unlockView = Utils.findRequiredView(source, R.id.unlock_all_btn, "method 'unlockAll'");
        unlockAllButton = unlockView;
        unlockView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.unlockAll();
            }
        });
    }

    @Override

    public void unbind() {
        // Copied to a local so the popup's fields can still be cleared after this.target is set to
        // null.
        PresetPopup target = this.target;
        if (target == null) {
            // A second unbind fails at once instead of working on views that were already
            // released.
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;


        target.mContentFrame = null;
        target.mCover = null;
        target.mGetSoundBtn = null;
        target.mContent = null;
        target.mProgress = null;
        target.mRoot = null;

        // Removing the listeners drops the references the anonymous classes hold to the popup.
        getSoundButton.setOnClickListener(null);
        getSoundButton = null;
        closeButton.setOnClickListener(null);
        closeButton = null;
        unlockAllButton.setOnClickListener(null);
        unlockAllButton = null;
    }
}
