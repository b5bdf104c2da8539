/*
 * Checks the delete-confirmation popup. showDeletePopup asks AppUtils.showPopup for the popup,
 * with a removeFile action and a temp file's path. It then builds PopupMessage from the intent the
 * host started for a result. assertResult checks that the popup is finishing, that the host asked
 * under request code 2564, and which result code the popup set. Cancel runs first, because the
 * file must still exist for the OK pass to delete it.
 */
package com.belveren.drum.pad.machine.beat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * A PopupMessage asked for through AppUtils.showPopup, as the records screen asks before
 * deleting a record: OK removes the file and answers RESULT_OK, cancel keeps it and answers
 * RESULT_CANCELED; the host gets the answer under its request code.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupMessageTest {

    @Test
    public void okRemovesTheFile_cancelKeepsIt() throws Exception {
        // A real file on disk, so that the deletion can be observed through File.exists.
        File record = File.createTempFile("record", ".wav");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        PopupMessage popup = showDeletePopup(host, record);
        TextView header = popup.findViewById(R.id.header);
        assertEquals(host.getString(R.string.delete_record), header.getText().toString());
        popup.findViewById(R.id.buttonNegative).performClick();
        assertResult(host, popup, Activity.RESULT_CANCELED);
        assertTrue(record.exists());

        // A fresh popup activity is built, because the first one finished on cancel.
        popup = showDeletePopup(host, record);
        popup.findViewById(R.id.buttonOKText).performClick();
        assertResult(host, popup, Activity.RESULT_OK);
        assertFalse(record.exists());
    }

    private static PopupMessage showDeletePopup(Activity host, File record) {
        Bundle data = new Bundle();
        data.putString("action", "removeFile");
        data.putString("filePath", record.getPath());
        // 2564 is the request code that assertResult expects to see on the host's started intent.
        AppUtils.showPopup(host, R.string.delete_record, R.string.delete_record_confirmation, -1,
                R.string.delete, R.string.cancel, true, 2564, data);
        // peek leaves the intent queued, so assertResult can still take it off with
        // getNextStartedActivityForResult and read its request code.
        Intent intent = shadowOf(host).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PopupMessage.class, intent).setup().get();
    }

    private static void assertResult(Activity host, PopupMessage popup, int expected) {
        // Both buttons must close the popup as well as set its result.
        assertTrue(popup.isFinishing());
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2564, asked.requestCode);
        assertEquals(expected, shadowOf(popup).getResultCode());
    }
}
