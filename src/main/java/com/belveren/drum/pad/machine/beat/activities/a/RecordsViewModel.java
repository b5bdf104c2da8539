/*
 * Scans the records folder on external storage and posts, as LiveData, one RecordInfoDTO with its
 * duration for each non-directory entry. loadRecords hands scanRecords to the application's task
 * runner. A single MediaMetadataRetriever is reused for every file and released at the end. A
 * failure during the scan is logged, and the records collected so far are still posted.
 */
package com.belveren.drum.pad.machine.beat.activities.a;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belveren.drum.pad.machine.beat.AppUtils;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.storage.dto.RecordInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordsViewModel extends ViewModel {

	public static final String TAG = MyMusicViewModel.class.getSimpleName();
	MutableLiveData<List<RecordInfoDTO>> records = new MutableLiveData<>();

	public RecordsViewModel() {
	}

	public LiveData<List<RecordInfoDTO>> getRecords() {
		return records;
	}

	public void loadRecords() {
		DrumPadMachineApplication.getInstance().getTaskRunner().execute(this::scanRecords);
	}

	private void scanRecords() {
		List<RecordInfoDTO> recordInfoDTOS = new ArrayList<>();
		try {
			final Context context = DrumPadMachineApplication.getInstance();
			String sRecordsPath = AppUtils.getExternalPath(context.getResources()
																  .getString(R.string.records_folder));

			File recordsDir = new File(sRecordsPath);
			// A missing folder is not treated as an error; the empty list is posted.
			if (recordsDir.exists()) {
				final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				try {

				final File[] files = recordsDir.listFiles();
				for (File f : files) {
					if (f != null && !f.isDirectory()) {
						final long length = getRecordLength(mediaMetadataRetriever, f);
						recordInfoDTOS.add(RecordInfoDTO.fromFile(f, length));
					}
				}

				} finally {
					// Releasing in finally frees the retriever's resources even when the loop
					// throws partway through.
					mediaMetadataRetriever.release();
				}
			}

		} catch (Exception ex) {
			DebugLog.errorWithThrowable(TAG, String.format("Can't exract record due reason %s", ex.getMessage()), ex);
		}
		// Because this sits outside the try, every scan ends by posting a list, which may be empty
		// or partial.
		records.postValue(recordInfoDTOS);
	}

	/**
	 * The duration is the METADATA_KEY_DURATION string parsed as a long. A file that can't be
	 * opened, or has no parseable duration, is logged and reported as 0, so one bad file does not
	 * stop the scan.
	 */
	private long getRecordLength(MediaMetadataRetriever mediaMetadataRetriever, File f) {
		long length = 0L;
		try {
			mediaMetadataRetriever.setDataSource(f.getAbsolutePath());
			length = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception e) {
			DebugLog.errorWithThrowable(TAG, String.format("Can't parse record length due reason %s", e.getMessage()), e);
		}
		return length;
	}

	public void reset() {
	}

}
