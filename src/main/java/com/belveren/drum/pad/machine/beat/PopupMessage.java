/*
 * Shows a message screen that is set up entirely from the Intent extras filled in by
 * AppUtils.startPopupActivity: the layout id, header, message, and optional clarification and
 * button texts. Views for missing optional values are removed from the layout. okPressed and
 * cancelPressed set RESULT_OK or RESULT_CANCELED and then finish. okPressed first runs an optional
 * action taken from the extraValues bundle.
 */
package com.belveren.drum.pad.machine.beat;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.android.gms.ads.m;

import java.io.File;

public class PopupMessage extends Activity
{
    Bundle extraValues;

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        m.loadAds(this);
        // The volume keys adjust the music stream while the popup is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Extras must be present; without them extras is null and this line throws. A missing
        // "layout" extra falls back to popup_message.
        setContentView(extras.getInt("layout", R.layout.popup_message));
		TextView headerView = (TextView) findViewById(R.id.header);
		headerView.setText(extras.getString("header"));
		TextView messageView = (TextView) findViewById(R.id.message);
		messageView.setText(extras.getString("message"));
		String okButtonText = extras.getString("okButtonText");
		if(okButtonText != null)
			((TextView) findViewById(R.id.buttonOKText)).setText(okButtonText);
        String cancelButtonText = extras.getString("cancelButtonText");
        if(cancelButtonText != null)
			((TextView) findViewById(R.id.buttonNegative)).setText(cancelButtonText);
		// The cancel button stays only when showCancelButton is true. The null check lets layouts
		// that lack this view still work.
		if (!extras.getBoolean("showCancelButton", false)) {
			View negativeButton = findViewById(R.id.buttonNegative);
			if (negativeButton != null) {
				ViewGroup parent = (ViewGroup) negativeButton.getParent();
				parent.removeView(negativeButton);
			}
		}
		String clarificationMessage = extras.getString("clarificationMessage");
		TextView clarificationMessageView = (TextView) findViewById(R.id.clarificationMessage);
		// If there is no clarification text, its view is removed. If there is text, the layout
		// must contain R.id.clarificationMessage.
		if(clarificationMessage == null) {
			if(clarificationMessageView != null) {
				ViewGroup parent = (ViewGroup) clarificationMessageView.getParent();
				parent.removeView(clarificationMessageView);
			}
		} else {
            clarificationMessageView.setText(clarificationMessage);
		}
		extraValues = extras.getBundle("extraValues");
	}

	/**
	 * Only the removeFile action does anything: it deletes the file at filePath and ignores
	 * whether the delete succeeded. With no action, or any other action, the method just returns
	 * RESULT_OK.
	 */
	public void okPressed(View v) {
		Intent intent = getIntent();
		Bundle extraValues = intent.getBundleExtra("extraValues");
		if(extraValues != null && extraValues.containsKey("action")) {
			switch (extraValues.getString("action")) {
				case "removeFile":
					// Remove file
					File badFile = new File(extraValues.getString("filePath"));
					badFile.delete();
					break;
				default:
					// unknown action
					break;
			}
		}
		setResult(RESULT_OK);
		finish();
	}

	public void cancelPressed(View v) {
        setResult(RESULT_CANCELED);
		finish();
	}

}
