/*
 * Shows a dialog that downloads one preset pack, reports its progress, and offers a retry after a
 * failure. newInstance stores the preset in the arguments and shows the dialog. onViewCreated
 * reads the preset back, loads the cover, registers a local cancel receiver and calls
 * startDownload, which passes downloadListener to a new PresetDownloader. The listener's progress,
 * extraction and finish callbacks post view updates, and onFinished either reports to the host
 * activity or swaps in the retry section. Cancellation, a missing preset or download path, and a
 * finished download all go through notifyResult, which dismisses the dialog; onDismiss then
 * cancels the downloader and sets dismissed.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.melvatia.log.AppLogger;
import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.download.PresetDownloader;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;

import java.io.File;
import java.util.Locale;

public class DownloadingDialogFragment extends DialogFragment {
    /**
     * TAG is both the fragment-manager tag used in newInstance and the log tag.
     */
    private static final String TAG = DownloadingDialogFragment.class.getSimpleName();

    @BindView(R.id.progressBar)
    ProgressBar downloadProgressBar;

    @BindView(R.id.percentLabel)
    TextView percent;

    @BindView(R.id.content)
    ViewGroup mContent;

    @BindView(R.id.cover)
    ImageView mCover;

    @BindView(R.id.progress_section)
    View progressSection;

    @BindView(R.id.retry_section)
    View retrySection;

    @BindView(R.id.retry)
    View retryBtn;

    @BindView(R.id.retryLabel)
    View retryText;

    @BindView(R.id.retryProgress)
    View retryProgress;

    @BindView(R.id.failedReason)
    TextView errorLabel;

    private Unbinder unbinder;
    /**
     * A fresh instance is created on each startDownload; onDismiss cancels whichever one is
     * current.
     */
    private PresetDownloader downloader;
    /**
     * Set in onDismiss and checked in onFinished, so a result that arrives after the dialog has
     * closed neither notifies the host nor touches views.
     */
    private boolean dismissed = false;
    /**
     * Filled from the arguments in onViewCreated; if it stays null, the dialog reports failure at
     * once.
     */
    private PresetInfoDTO preset = null;

    /**
     * Shows the fragment immediately under TAG; the preset travels as a Serializable argument, so
     * it survives re-creation of the fragment.
     */
    public static DownloadingDialogFragment newInstance(FragmentActivity activity, PresetInfoDTO info) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("DownloadingDialogFragment_preset", info);
        DownloadingDialogFragment fragment = new DownloadingDialogFragment();
        fragment.setArguments(arguments);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    /**
     * Only a broadcast whose preset id equals this dialog's preset cancels it, reporting failure
     * just as the Cancel button does; a missing id extra reads as -2.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(preset != null) {
                int id = intent.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -2);
                if(id == preset.getId()) {
                    cancel(null);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because a DialogFragment style must be in place before onCreateDialog
        // builds the dialog.
        setStyle(STYLE_NO_TITLE, R.style.preset_dialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.progress_dialog, container);
        unbinder = ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getArguments() != null) {
            this.preset = (PresetInfoDTO) getArguments().getSerializable("DownloadingDialogFragment_preset");
        }

        // With no preset there is nothing to download, so the host is told of failure and the
        // dialog is dismissed before the receiver is registered.
        if(preset == null) {
            notifyResult(false);
            return;
        }

        // setClipToOutline exists only from API 21; it clips the content to its background
        // outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mContent.setClipToOutline(true);
        }

        downloadProgressBar = view.findViewById(R.id.progressBar);
        percent = view.findViewById(R.id.percentLabel);

        com.belveren.drum.pad.machine.beat.utils.AppUtils.loadPresetWithCallback(preset, mCover, -1, -1, R.drawable.no_cover_large, null);

        // Registered on the application context, matching the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).registerReceiver(cancelReceiver,
                new IntentFilter("com.belveren.drum.pad.machine.beat.download_cancelled"));

        retryBtn.setOnClickListener(v -> onRetryClicked(v));

        startDownload();

    }

    /**
     * Disables the button and shows the spinner for one second before retryDownload runs, so taps
     * during that second are ignored.
     */
    private void onRetryClicked(View v) {
        retryBtn.setEnabled(false);
        retryText.setVisibility(View.INVISIBLE);
        retryProgress.setVisibility(View.VISIBLE);
        errorLabel.setVisibility(View.INVISIBLE);
        v.postDelayed(() -> retryDownload(), 1000);
    }

    /**
     * Restores the retry button, then either shows the no-connection message or restarts the
     * download. startDownload hides the retry section, so the visible error label matters only
     * when offline. Exceptions, such as getString on a detached fragment, are logged rather than
     * thrown.
     */
    private void retryDownload() {
        try {
            retryBtn.setEnabled(true);
            retryText.setVisibility(View.VISIBLE);
            retryProgress.setVisibility(View.GONE);

            if(!AppUtils.isNetworkAvailable(DrumPadMachineApplication.getInstance())) {
                errorLabel.setText(getString(R.string.soundPackDetailsLoadingErrorInternetConnectionMessage));
            } else {
                startDownload();
            }

            errorLabel.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppLogger.INSTANCE.logThrowable(TAG, String.format("Can't start download due reson: %s", e.toString()), e);
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinding sets every bound view field to null, which is why the listener callbacks check
        // percent before posting.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(DrumPadMachineApplication.getInstance()).unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    /**
     * Each view update is sent through View.post, so it runs on the UI thread whatever thread
     * PresetDownloader calls from.
     */
    private PresetDownloader.DownloadListener downloadListener = new PresetDownloader.DownloadListener() {
        @Override
        public void onProgress(final int progress) {
            // Views are copied into locals before posting; once the view has been unbound, the
            // update is dropped.
            final TextView percent = DownloadingDialogFragment.this.percent;
            final ProgressBar progressBar = DownloadingDialogFragment.this.downloadProgressBar;
            if (percent == null) {
                return;
            }
            percent.post(() -> {
                // downloading fills the first 70 percent of the bar
                int value = Math.round(progress * 0.7f);
                if (progressBar != null) {
                    progressBar.setProgress(value);
                }
                percent.setText(String.format(Locale.getDefault(), "%d%%", value / 10));
            });
        }

        @Override
        public void onExtracted(final int extractedFiles) {
            final TextView percent = DownloadingDialogFragment.this.percent;
            final ProgressBar progressBar = DownloadingDialogFragment.this.downloadProgressBar;
            if (percent == null) {
                return;
            }
            percent.post(() -> updatePercent(extractedFiles, progressBar, percent));
        }

        private void updatePercent(int extractedFiles, ProgressBar progressBar, TextView percent) {
            // Example with 24 files, 12 extracted: 100*12/24 = 50, times 0.3 = 15, so progress is
            // 85, the bar is set to 850 and the label reads 85%. The value 24 is used only when
            // preset is null.
            int totalFiles = 24;
            if (preset != null) {
                totalFiles = preset.getFiles().size();
            }
            // extraction fills the remaining 30 percent after the download
            int progress = Math.round(70f) + Math.round(100f * extractedFiles / totalFiles * 0.3f);
            if (progressBar != null) {
                progressBar.setProgress(progress * 10);
            }
            percent.setText(String.format(Locale.getDefault(), "%d%%", progress));
        }

        // No network takes priority over the state. For state 4, low free space (under 70 once
        // getFreeSpace is divided by 1024*1024) is told apart from other errors. Any other state
        // counts as unexpected. The retry section then replaces the progress section.
        private void showError(int state) {
            if (!AppUtils.isNetworkAvailable(DrumPadMachineApplication.getInstance())) {
                errorLabel.setText(getString(R.string.soundPackDetailsLoadingErrorInternetConnectionMessage));
            } else if (state == 4) {
                if (AppUtils.getFreeSpace() / (1F * 1024 * 1024) < 70F) {
                    errorLabel.setText(getString(R.string.soundPackDetailsLoadingErrorNoSpaceMessage));
                } else {
                    errorLabel.setText(getString(R.string.soundPackDetailsLoadingErrorUnexpectedMessage));
                }
            } else {
                errorLabel.setText(getString(R.string.soundPackDetailsLoadingErrorUnexpectedMessage));
            }

            progressSection.setVisibility(View.GONE);
            retrySection.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinished(final int state) {
            if(dismissed) {
                return;
            }
            switch (state) {
                case 0:
                    notifyResult(true);
                    scheduleDismiss();
                    break;
                case 1:
                    notifyResult(false);
                    break;
                default:
                    progressSection.post(()-> showError(state));
                    break;
            }
        }
    };

    /**
     * Requires a non-null preset and bound views; it is called from onViewCreated after the null
     * check and from retryDownload.
     */
    private void startDownload() {
        String path = null;
        if(getContext() != null) {
            path = AppUtils.getDownloadPath(getContext(), "" + preset.getId());
        }

        // Handles both a null context and an empty path from getDownloadPath: a toast says
        // external storage is unavailable and the dialog reports failure.
        if(TextUtils.isEmpty(path)) {
            Toast.makeText(getContext(), R.string.ext_storage_not_available, Toast.LENGTH_LONG).show();
            notifyResult(false);
            return;
        }
        // Resets the display so a retry starts from 0%, with the progress section replacing the
        // retry section.
        downloadProgressBar.setProgress(0);
        percent.setText(String.format(Locale.getDefault(), "%d%%", 0));
        retrySection.setVisibility(View.GONE);
        progressSection.setVisibility(View.VISIBLE);

        File dest = new File(path);
        path = dest.getAbsolutePath();

        downloader = new PresetDownloader();
        downloader.download("" + preset.getVersion(), "" + preset.getId(), path, downloadListener);
    }

    /**
     * The generated binding attaches this to R.id.cancel; cancelReceiver also calls it with null.
     */
    @OnClick
    public void cancel(View v) {
        notifyResult(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissed = true;
        if(downloader != null) {
            downloader.cancel();
        }
        super.onDismiss(dialog);
    }

    private void scheduleDismiss() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> dismissDialog(), 1000);
    }

    private void dismissDialog() {
        notifyResult(false);
    }

    /**
     * The host is called only if the activity implements DownloadCallback;
     * dismissAllowingStateLoss still works after onSaveInstanceState.
     */
    private void notifyResult(boolean success) {
        FragmentActivity activity = getActivity();
        if(activity instanceof DownloadCallback) {
            ((DownloadCallback)activity).onDownloadFinished(preset.getId(), success);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        FragmentActivity activity = getActivity();
        if(dialog == null || activity == null || dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside the dialog do not dismiss it; leaving it goes through Cancel or the result
        // paths.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The host activity implements this to learn each preset's download outcome.
     */
    public interface DownloadCallback {
        void onDownloadFinished(int presetId, boolean success);
    }
}
