/*
 * Shows a confirm/cancel dialog whose title and message are string resource ids stored in the
 * fragment arguments. newInstance writes the ids and onViewCreated reads them back under the same
 * keys. The OK button sets confirmed before dismissing, while the Cancel button, a back press or
 * onCancel leave or reset it false. Every dismissal then reaches onDismiss, which passes confirmed
 * to the listener's onConfirm or onCancel. The listener is a plain field, so it has to be set on
 * each instance with setListener, and when none is set a dismissal reports nothing.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

public class AlertDialogFragment extends DialogFragment {
    private static final String TAG = AlertDialogFragment.class.getSimpleName();
    /**
     * The OK button sets this and a cancel clears it; onDismiss reads it to pick onConfirm
     * over onCancel.
     */
    boolean confirmed = false;

    /**
     * May be null; notifyListener then returns without calling anything.
     */
    AlertDialogListener listener;

    public static AlertDialogFragment newInstance(int title, int message) {
        final Bundle bundle = new Bundle();
        // These keys must match the ones read in onViewCreated. A mismatch makes getInt return 0,
        // and setText(0) throws Resources.NotFoundException.
        bundle.putInt("AlertDialogFragment.title_res", title);
        bundle.putInt("AlertDialogFragment.message_res", message);
        final AlertDialogFragment frag = new AlertDialogFragment();
        frag.setArguments(bundle);
        return frag;
    }

    public void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    private void notifyListener(boolean confirm) {
        if (this.listener != null) {
            if (confirm) {
                this.listener.onConfirm();
            } else {
                this.listener.onCancel();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog window gets no title bar because the layout draws its own header.
        setStyle(STYLE_NO_TITLE, R.style.popup_dialog_auto);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two-argument inflate attaches to container only when it is non-null. When the
        // fragment is shown as a dialog, container is null and the unattached root is returned.
        return inflater.inflate(R.layout.section_alert_popup, container);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView headerView = view.findViewById(R.id.header);
        headerView.setText(getArguments().getInt("AlertDialogFragment.title_res"));

        final TextView messageView = view.findViewById(R.id.message);
        messageView.setText(getArguments().getInt("AlertDialogFragment.message_res"));

        view.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmed must be set before dismiss(), because dismiss() leads to onDismiss,
                // which reads it.
                confirmed = true;
                dismiss();
            }
        });

        view.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmed stays false, so onDismiss reports onCancel; this path does not go
                // through onCancel(DialogInterface).
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        notifyListener(confirmed);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel always reports false through onDismiss, whatever confirmed held.
        confirmed = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        final Activity activity = getActivity();
        // onStart can run with no dialog, for example when showsDialog is false, or after
        // detaching, so sizing is skipped then.
        if (dialog == null || activity == null) {
            return;
        }

        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // getFraction with base 1 and pbase 1 returns the resource fraction as a float. With a
        // screen 1080 px wide and a fraction of 80%, the width is 864 px.
        final int width = (int) (metrics.widthPixels * getResources().getFraction(R.fraction.bs_preset_popup_width, 1, 1));
        // This runs in onStart, after the dialog window exists. The height wraps the content.
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog do not close it, but a back press still cancels it through
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        try {
            final FragmentTransaction transaction = fm.beginTransaction();
            // Putting the show on the back stack makes dismiss() pop this entry instead of only
            // removing the fragment.
            transaction.addToBackStack(null);
            show(transaction, tag);
        } catch (IllegalStateException e) {
            // commit throws, for example after the activity has saved its state. The dialog is
            // then not shown and the listener is never called.
            DebugLog.errorWithThrowable(TAG, "Exception", e);
        }
    }

    public interface AlertDialogListener {
        void onConfirm();

        void onCancel();
    }
}
