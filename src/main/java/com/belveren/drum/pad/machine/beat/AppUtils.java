/*
 * Static helpers that several app flows share. Popups go from showDialogShort or showDialog to
 * showPopup, which resolves string resources, and then to startPopupActivity, which packs the
 * texts into Intent extras for PopupMessage. Unlocked preset ids are kept in the private
 * SharedPreferences file "prefs" as a JSON array under unlocked_presets, with a copy in the static
 * unlockedPresets list. unlockPreset appends an id and saves through saveUnlockedPresets, and
 * isPresetUnlocked checks the list before it reloads from prefs. The other helpers map marker
 * colors to and from byte indexes, build storage paths, show wait dialogs and store per-key flags
 * in the same prefs file.
 */
package com.belveren.drum.pad.machine.beat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    public static boolean isBuiltInPreset(String presetName) {
        return DubstepClubPreset.isBuiltInPreset(presetName);
    }

    /**
     * This is the inverse of colorIndexToName for the five known names: "purple" gives 1, and
     * colorIndexToName(1) gives "purple" back. Any other name yields 0, so an unknown color comes
     * back as "blue" after a round trip. A null name throws NullPointerException, as any switch on
     * a null String does.
     */
    public static byte colorNameToIndex(String markerColor) {
        switch (markerColor) {
            case "green":
                return (byte)2;
            case "blue":
                return (byte)0;
            case "yellow":
                return (byte)3;
            case "purple":
                return (byte)1;
            case "red":
                return (byte)4;
            default:
                return (byte)0;
        }
    }

    /**
     * For fileName "kit" the result is the app downloads directory plus "/kit/", with a trailing
     * slash. getExternalFilesDir returns null when shared storage is unavailable, and in that case
     * this method returns an empty string.
     */
    public static String getDownloadPath(Context context, String fileName) {
        File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (file == null) {
            return "";
        }

        return file.getAbsolutePath() + "/" + fileName + "/";
    }

    /**
     * Any active network counts as available; the method does not check whether it is actually
     * connected. A null context gives false instead of throwing.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo() != null);
    }

    /**
     * Only the first line is read, and it is parsed as a decimal int. The result is 1 whenever
     * that fails: the file is missing or unreadable, the file is empty (readLine returns null and
     * parseInt throws), or the text is something parseInt rejects, such as " 5" or "5.0".
     */
    public static int readIntFromFile(File f) {
        int value = 1;

        try {
            BufferedReader reader = new BufferedReader(new FileReader(f));
            String line = reader.readLine();
            reader.close();
            value = Integer.parseInt(line);
            return value;
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Each -1 means none: no clarification, no cancel text, no request code. The false hides the
     * cancel button, so the popup starts without expecting a result.
     */
    public static void showDialogShort(Context context, int headerId, int messageId, int okButtonId) {
        showDialog(context, headerId, messageId, -1, okButtonId, -1, false, -1);
    }

    public static void showDialog(Context context, int headerId, int messageId, int clarificationId, int okButtonId, int cancelButtonId, boolean showCancelButton, int activityRequestCode) {
        showPopup(context, headerId, messageId, clarificationId, okButtonId, cancelButtonId, showCancelButton, activityRequestCode, null);
    }

    static void showDialogForActivity(Activity context, int headerId, int messageId, int clarificationId, int okButtonId, int cancelButtonId, boolean showCancelButton, int activityRequestCode) {
        showPopup(context, headerId, messageId, clarificationId, okButtonId, cancelButtonId, showCancelButton, activityRequestCode, null);
    }

    /**
     * Only an Activity or a Fragment gets a popup; any other object, including a plain Context or
     * null, returns without showing anything. For the optional ids, both 0 and -1 mean no text.
     * headerId and messageId are always resolved, so they must name real string resources.
     */
    public static void showPopup(Object context, int headerId, int messageId, int clarificationId, int okButtonId, int cancelButtonId, boolean showCancelButton, int activityRequestCode, Bundle extraValues) {
        Activity activityContext;
        if (context instanceof Activity) {
            activityContext = (Activity) context;
        } else if (context instanceof Fragment) {
            activityContext = ((Fragment) context).getActivity();
        } else {
            return;
        }

        String header = activityContext.getResources().getString(headerId);
        String message = activityContext.getResources().getString(messageId);
        String clarificationMessage = null;
        if(clarificationId != 0 && clarificationId != -1)
            clarificationMessage = activityContext.getResources().getString(clarificationId);
        String okButtonText = null;
        if(okButtonId != 0 && okButtonId != -1)
            okButtonText = activityContext.getResources().getString(okButtonId);
        String cancelButtonText = null;
        if(cancelButtonId != 0 && cancelButtonId != -1)
            cancelButtonText = activityContext.getResources().getString(cancelButtonId);
        startPopupActivity(context, header, message, clarificationMessage, okButtonText, cancelButtonText, showCancelButton, activityRequestCode, extraValues, R.layout.popup_message);
    }

    /**
     * Unlike showPopup, this accepts any Context, and it resolves a Fragment to its activity.
     * Optional texts that are null or empty are left out of the extras, so PopupMessage reads null
     * for them and either keeps the layout's own text or removes the view.
     */
    static void startPopupActivity(Object context, String header, String message, String clarificationMessage, String okButtonText, String cancelButtonText, boolean showCancelButton, int activityRequestCode, Bundle extraValues, int layoutId) {
        Context activityContext;
        if(context instanceof Context) {
            activityContext = (Context) context;
        } else if(context instanceof Fragment) {
            activityContext = ((Fragment) context).getActivity();
        } else {
            return;
        }

        Intent popupIntent = new Intent(activityContext, PopupMessage.class);
        popupIntent.putExtra("layout", layoutId);
        popupIntent.putExtra("header", header);
        popupIntent.putExtra("message", message);
        if (clarificationMessage != null && !clarificationMessage.isEmpty()) {
            popupIntent.putExtra("clarificationMessage", clarificationMessage);
        }
        if (okButtonText != null && !okButtonText.isEmpty()) {
            popupIntent.putExtra("okButtonText", okButtonText);
        }
        if (cancelButtonText != null && !cancelButtonText.isEmpty()) {
            popupIntent.putExtra("cancelButtonText", cancelButtonText);
        }
        popupIntent.putExtra("showCancelButton", showCancelButton);
        popupIntent.putExtra("extraValues", extraValues);
        // A request code other than -1 makes Activity and Fragment callers start the popup for a
        // result, and they then receive RESULT_OK or RESULT_CANCELED from PopupMessage. A plain
        // Context cannot receive a result, so the popup starts normally and the request code is
        // dropped.
        if (activityRequestCode != -1 ) {
            if(context instanceof Activity) {
                ((Activity) context).startActivityForResult(popupIntent, activityRequestCode);
            } else if(context instanceof Fragment) {
                ((Fragment) context).startActivityForResult(popupIntent, activityRequestCode);
            } else {
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity.
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityContext.startActivity(popupIntent);
            }
        } else {
            if(!(context instanceof Activity) && !(context instanceof Fragment))
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activityContext.startActivity(popupIntent);
        }
    }

    /**
     * The returned dialog is already showing, and the caller must dismiss it.
     */
    public static AlertDialog showWaitDialogRes(Activity activity, int messageId, boolean cancelable, final CancelListener cancelListener) {
        String message = activity.getResources().getString(messageId);
        return showWaitDialog(activity, message, cancelable, cancelListener);
    }

    /**
     * A null message keeps the header text defined in dialog_wait_status. When cancelable is true,
     * the back key also cancels the dialog, but only a tap on the cancel view calls
     * cancelListener. When cancelable is false, the cancel view is removed, and only the caller
     * can close the dialog.
     */
    static AlertDialog showWaitDialog(final Activity activity, String message, boolean cancelable, final CancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final ViewGroup layout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.dialog_wait_status, null);
        builder.setView(layout);
        if (message != null) {
            TextView textView = (TextView)layout.findViewById(R.id.header);
            textView.setText(message);
        }
        builder.setCancelable(cancelable);
        final View cancel = layout.findViewById(R.id.cancel);
        final AlertDialog progressDialog = builder.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        if (cancelable) {
            cancel.setOnClickListener(view -> onWaitDialogCancel(progressDialog, cancelListener, view));
        } else {
            layout.removeView(cancel);
        }
        progressDialog.show();
        return progressDialog;
    }

    private static void onWaitDialogCancel(AlertDialog progressDialog, CancelListener cancelListener, View v) {
        progressDialog.cancel();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public interface CancelListener {
        void onCancel();
    }

    /**
     * A flag is stored under "opened " plus the key, so key "library" becomes "opened library"; an
     * unset flag reads as false.
     */
    public static boolean wasOpened(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String prefsKey = "opened " + key;
        return prefs.getBoolean(prefsKey, false);
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory prefs at once, so a wasOpened
     * call right after this already returns true.
     */
    public static void markOpened(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String prefsKey = "opened " + key;
        prefs.edit().putBoolean(prefsKey, true).apply();
    }

    public static String getExternalPath(String relativePath) {
        return Environment.getExternalStorageDirectory().getPath() + "/" + relativePath;
    }

    /**
     * A newline is appended after every line, including the last, so "a\r\nb" comes back as
     * "a\nb\n". try-with-resources closes is along with the reader, and a read failure is thrown
     * as a new IOException with no message.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch(IOException ex) {
            throw new IOException();
        }
        return sb.toString();
    }

    /**
     * Process-wide cache of unlocked preset ids. It is null until saveUnlockedPresets or
     * isPresetUnlocked fills it, and each of them replaces it as a whole.
     */
    private static ArrayList<Integer> unlockedPresets;

    /**
     * The cache is rebuilt from presets, and then the array's JSON text is stored under
     * unlocked_presets. If an element is not an int, the loop stops there and the cache keeps only
     * the ids read before it, but the full text is still saved.
     */
    static void saveUnlockedPresets(Context context, JSONArray presets) {
        unlockedPresets = new ArrayList<>(presets.length());
        try {
            for (int i = 0; i < presets.length(); i++) {
                unlockedPresets.add(presets.getInt(i));
            }
        } catch (JSONException e) {
        }

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("unlocked_presets", presets.toString());
        editor.apply();
    }

    static boolean isPresetUnlocked(Context context, int presetId) {
        // A cache hit returns at once. A miss rereads the stored array (default "[]") and replaces
        // the cache, so every lookup of a locked id parses prefs again.
        if (unlockedPresets != null && unlockedPresets.contains(presetId)) {
            return true;
        }

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String presetsString = prefs.getString("unlocked_presets", "[]");
        try {
            JSONArray presets = new JSONArray(presetsString);
            unlockedPresets = new ArrayList<>(presets.length());
            for (int i = 0; i < presets.length(); i++) {
                unlockedPresets.add(presets.getInt(i));
            }
            if (unlockedPresets.contains(presetId)) {
                return true;
            }
        } catch (JSONException e) {
            // Stored text that is not a JSON array of ints gives false. If parsing fails partway
            // through, the cache keeps the ids read before the failure.
            return false;
        }

        return false;
    }

    /**
     * This reads the stored array, not the cache, and returns true only when presetId is newly
     * added. For example, with [3,7] stored, unlockPreset(5) saves [3,7,5], rebuilds the cache and
     * returns true. A second call finds 5 and returns false without writing. Unparsable stored
     * text also returns false.
     */
    static boolean unlockPreset(Context context, int presetId) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String presetsString = prefs.getString("unlocked_presets", "[]");
        try {
            JSONArray presets = new JSONArray(presetsString);
            boolean found = false;
            for (int i = 0; i < presets.length(); i++) {
                if (presets.getInt(i) == presetId) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                presets.put(presetId);
                saveUnlockedPresets(context, presets);
                return true;
            }
        } catch (JSONException e) {
        }

        return false;
    }

    /**
     * Each saved name has its own boolean key, "preset_unlocked_" plus the name, separate from the
     * id list above.
     */
    public static boolean isPresetUnlockedByName(Context context, String savedName) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("preset_unlocked_" + savedName, false);
    }

    /**
     * From API 21 on, the drawable is loaded for the screen density with the application theme;
     * older versions go through AppCompatResources. Both paths resolve against the application
     * instance, not an activity.
     */
    public static Drawable getDrawableCompat(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Resources res = DrumPadMachineApplication.getInstance().getResources();
            int density = res.getDisplayMetrics().densityDpi;
            return ResourcesCompat.getDrawableForDensity(res, id, density, DrumPadMachineApplication.getInstance().getTheme());
        } else {
            return androidx.appcompat.content.res.AppCompatResources.getDrawable(DrumPadMachineApplication.getInstance(), id);
        }
    }

    /**
     * The result is the free bytes on the volume that holds the downloads directory. If storage is
     * unavailable, the path is "" and new File("") does not exist, so the method returns -1; it
     * also returns -1 if the directory has not been created yet.
     */
    public static long getFreeSpace() {
        String path = getDownloadPath(DrumPadMachineApplication.getInstance(), "");
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            return file.getFreeSpace();
        }
        return -1;
    }

    /**
     * Out-of-range indexes such as 5 or -1 give "blue", the same name that index 0 gives.
     */
    public static String colorIndexToName(byte dpmColor) {
        switch (dpmColor) {
            case 0:
                return "blue";
            case 1:
                return "purple";
            case 2:
                return "green";
            case 3:
                return "yellow";
            case 4:
                return "red";
            default:
                return "blue";
        }
    }
}
