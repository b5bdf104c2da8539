/*
 * Makes the dialog window full-screen with hidden system bars and also hides the host activity's
 * bars while the dialog is started. It restores the activity's earlier flags on stop. getTopInset
 * reports the top display-cutout safe inset for the dialog's view, so subclasses can offset their
 * controls.
 */
package com.lorrafen.crosspromo.ui;

import android.app.Dialog;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lorrafen.rx.GlobalLayoutObservable;

import io.reactivex.Single;

public class CrossPromoFullscreenDialog extends CrossPromoDialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            int flags;
            // KitKat and later add immersive mode, so the bars stay hidden while the user
            // interacts; earlier releases use the same flags without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE;
            } else {
                flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            dialog.getWindow().getDecorView().setSystemUiVisibility(flags);
            hideSystemUi();
            // MATCH_PARENT stretches the window over the whole screen instead of the theme's
            // default dialog size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void hideSystemUi() {
        if (getActivity() == null) {
            return;
        }
        View decorView = getActivity().getWindow().getDecorView();
        // The flags are saved on every start and written back in onStop, so the activity returns
        // to the flags it had before.
        savedUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void restoreSystemUi() {
        if (getActivity() == null) {
            return;
        }
        getActivity().getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
    }

    @Override
    public void onStop() {
        if (getActivity() != null) {
            restoreSystemUi();
        }
        super.onStop();
    }

    Single<Integer> getTopInset() {
        return GlobalLayoutObservable.of(getView())
                .map(this::readCutoutTop);
    }

    private Integer readCutoutTop(View v) throws Exception {
        // DisplayCutout exists only from Android P, so older devices report no inset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }

        Window win = getDialog().getWindow();
        if (win == null) {
            return 0;
        }

        // Root window insets are null while the decor view is not attached, which also counts as
        // no cutout.
        DisplayCutout cutout = win.getDecorView().getRootWindowInsets() == null
                ? null : win.getDecorView().getRootWindowInsets().getDisplayCutout();
        if (cutout != null) {
            return cutout.getSafeInsetTop();
        } else {
            return 0;
        }
    }

}
