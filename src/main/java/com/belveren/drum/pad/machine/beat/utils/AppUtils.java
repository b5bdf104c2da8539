/*
 * Static helpers shared across the app. They cover number and time formatting, rounding, dp
 * conversion, reflective id lookup, Glide image loading for presets, notification checks and
 * settings shortcuts, file deletion, snackbar styling and Play Store helpers. The notification,
 * snackbar and tablet helpers read the application instance from DrumPadMachineApplication instead
 * of taking a context argument.
 */
package com.belveren.drum.pad.machine.beat.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;

public class AppUtils {

    public static String subscriptionKey = "subs_f_l";

    /**
     * 60 × 60 × 1000 = 3,600,000 milliseconds.
     */
    public static int oneHourMillis = 60*60*1000;

    public static float ratioLow = 0.51f;
    public static float ratioMid = 0.67f;
    public static float ratioHigh = 0.91f;

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Uses the default locale's currency pattern, swaps in the symbol for the given ISO code and
     * caps output at two fraction digits. An unknown code makes Currency.getInstance throw, which
     * is caught so the raw code text is used as the symbol.
     */
    public static String formatCurrency(String currencyCode, double value) {
        // falls back to the currency code itself when no symbol can be resolved
        String symbol = currencyCode;
        try {
            Currency currency = Currency.getInstance(currencyCode);
            symbol = currency.getSymbol();
        } catch (Exception e) {

        }

        NumberFormat numberFormat = DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols orawlSymbols = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
        orawlSymbols.setCurrencySymbol(symbol);
        ((DecimalFormat) numberFormat).setDecimalFormatSymbols(orawlSymbols);
        ((DecimalFormat) numberFormat).setMaximumFractionDigits(2);

        return numberFormat.format(value);
    }

    public static int getResourceId(Context context, String name) {
        int resId = -1;
        try {
            // name must match a public static field of R.id. Otherwise -1 is
            // returned and the exception is reported.
            Field field = R.id.class.getField(name);
            resId = field.getInt(null);
        } catch (Exception e) {
            DebugLog.error(TAG, String.format("Can't find resID due reason: %s", e.getMessage()));
            Crashlytics.logException(e);
        }
        return resId;
    }

    /**
     * Null or non-numeric input gives the default, so "12" returns 12 while "12.5" or null returns
     * defaultValue.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel. For example, 7 dp
     * at density 2.625 is 18.375, which plus 0.5 truncates to 18.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }

    /**
     * Returns Date.toString of the timestamp, rendered in the default time zone.
     */
    public static String formatTimestamp(long timestamp){
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(timestamp);
        return instance.getTime().toString();
    }
    /**
     * status is true when the image was shown; e carries Glide's error on failure and is null on
     * success.
     */
    public interface ResultCallback {
        void onComplite(boolean status, Throwable e);
    }
    /**
     * No size override, the default no_cover placeholder and no callback.
     */
    public static void loadPreset(PresetInfoDTO preset, final ImageView currentImage) {
        loadPresetWithCallback(preset, currentImage, -1, -1, -1, null);
    }
    /**
     * Loads the preset's first preview image from its URI, and shows the icon, loaded with the
     * same options, as a thumbnail until the full image arrives. Width and height override the
     * size only when both are positive, and placeholder -1 means no_cover. An exception while
     * building the request is swallowed, so the callback is then never called.
     */
    public static void loadPresetWithCallback(PresetInfoDTO preset, final ImageView currentImage, int width, int height, int placeholder, ResultCallback callback) {
        try {

            RequestOptions options = new RequestOptions()
                    .dontAnimate()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(com.belveren.drum.pad.machine.beat.AppUtils.getDrawableCompat(placeholder == -1 ? R.drawable.no_cover : placeholder));

            if (width > 0 && height > 0) {
                options = options.apply(new RequestOptions().override(width, height));
            }

            Glide.with(currentImage.getContext())
                    .load(Uri.parse(preset.getImagePreview1()))
                    .thumbnail(Glide.with(currentImage.getContext()).load(preset.getIcon()).apply(options))
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (callback != null) {
                                callback.onComplite(false, e);
                            }
                            // Returning false lets Glide go on with its normal handling of the
                            // target, such as showing the error or placeholder drawable.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (callback != null) {
                                callback.onComplite(true, null);
                            }
                            return false;
                        }
                    })
                    .into(currentImage);
        } catch (Exception e) {

        }
    }

    /**
     * Rounds to the nearest multiple of step. For value 2.34 and step 0.5, the factor is 2,
     * round(4.68) is 5 and 5 / 2 gives 2.5. A step of zero or less returns value unchanged.
     */
    public static double roundToStep(double value, double step) {
        if (step > 0) {
            double factor = 1 / step;
            value = Math.round(value * factor) / factor;
        }
        return value;
    }

    /**
     * Either timestamp below zero gives 0. Start 1000 and end 3600 with step 0.5 give 2.6 seconds,
     * which rounds to 2.5; an end before the start gives a negative result.
     */
    public static double secondsBetween(long startTimestamp, long endTimestamp, double step) {
        if (startTimestamp < 0 || endTimestamp < 0) {
            return 0d;
        }
        return roundToStep((double) (endTimestamp - startTimestamp) / 1000d, step);
    }

    /**
     * Off at app level means false. On Android O and later, it is also false when the channel
     * whose id is the app package has importance NONE.
     */
    public static boolean areNotificationsEnabled() {
        if (!NotificationManagerCompat.from(DrumPadMachineApplication.getInstance()).areNotificationsEnabled()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isChannelBlocked("com.belveren.drum.pad.machine.beat")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if a notification channel is blocked by the user
     * @param channelId the ID of the notification channel
     * @return true if it is blocked, false otherwise
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static boolean isChannelBlocked(String channelId) {
        NotificationChannel channel = DrumPadMachineApplication.getInstance().getSystemService(NotificationManager.class).getNotificationChannel(channelId);
        // A channel that does not exist counts as not blocked.
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * If app notifications are off, it opens the app's notification settings on O and later, or
     * the app details screen on older versions. If they are on, it opens channel settings only
     * when that channel is blocked on O and later, and otherwise does nothing.
     */
    public static void openNotificationSettings() {
        // if notifications are disabled, open settings
        if (!NotificationManagerCompat.from(DrumPadMachineApplication.getInstance()).areNotificationsEnabled()) {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, DrumPadMachineApplication.getInstance().getPackageName());
                DrumPadMachineApplication.getInstance().startActivity(intent);
            } else {
                // other api version not support notification channels and can't be changed channel option
                // we open application details
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + DrumPadMachineApplication.getInstance().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DrumPadMachineApplication.getInstance().startActivity(intent);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (isChannelBlocked("com.belveren.drum.pad.machine.beat")) {
                    openChannelSettings("com.belveren.drum.pad.machine.beat");
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void openChannelSettings(String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, DrumPadMachineApplication.getInstance().getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DrumPadMachineApplication.getInstance().startActivity(intent);
    }

    public static AlertDialog.Builder createPopupDialogBuilder(Context context) {
        return new AlertDialog.Builder(context, R.style.popup_dialog_auto);
    }

    /**
     * Deletes children depth-first and keeps going after failures. It returns true only if every
     * file, and f itself, was removed. For a plain file, listFiles returns null, so only f is
     * deleted.
     */
    public static boolean deleteRecursively(File f) {
        boolean res = true;
        File[] files = f.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    res &= deleteRecursively(file);
                } else if (!file.delete()) {
                    DebugLog.debug(TAG, "Failed to delete " + file);
                    res = false;
                }
            }
        }
        // The non-short-circuit & makes sure f.delete() still runs after an earlier failure.
        return res & f.delete();
    }

    /**
     * Sets an 8 dp margin on each side and caps the text at two lines. The layout params cast
     * needs the snackbar to sit in a CoordinatorLayout. Any exception is logged and reported,
     * leaving whatever styling was already applied.
     */
    @SuppressWarnings("ConstantConditions")
    public static void styleSnackbar(com.google.android.material.snackbar.Snackbar snackbar) {
        try {
            Context context = DrumPadMachineApplication.getInstance();
            snackbar.setActionTextColor(context.getResources().getColor(R.color.dpm_yellow));
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundResource(R.drawable.snack_bg);

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
            int paddingSnakMargin = AppUtils.dpToPx(8, context);
            params.setMargins(paddingSnakMargin,
                    paddingSnakMargin,
                    paddingSnakMargin,
                    paddingSnakMargin);
            snackbarView.setLayoutParams(params);

            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(context.getResources().getColor(R.color.white));
            textView.setMaxLines(2);
        } catch (Exception e) {
            DebugLog.errorWithThrowable(TAG, String.format("Can't apply style for snackbar due reason: %s", e.getMessage()), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Matches any installed package whose name contains checkedPackage as a substring, not just an
     * exact match.
     */
    public static boolean isAppInstalled(Context context, String checkedPackage) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo app : packages) {
            if (app.packageName.contains(checkedPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Targets the Play Store app first. If starting it throws, for example because no such app is
     * installed, it sends the same URL to any handler that accepts it.
     */
    public static void openPlayStore(Context context, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", appPackageName)));
        intent.setPackage("com.android.vending");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            DebugLog.error(TAG, "Can't find Play app");
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Two nulls are equal, and one null is not. Otherwise the lists must have the same size and
     * equal elements in the same order, with null elements matching only null.
     */
    public static boolean listsEqual(List list1, List list2) {
        if (list1 == null && list2 == null) {
            return true;
        } else if ((list1 == null && list2 != null)
                || list1 != null && list2 == null
                || list1.size() != list2.size())
            return false;

        for (int i = 0; i < list1.size(); i++) {
            Object o1 = list1.get(i);
            Object o2 = list2.get(i);
            if (o1 == null && o2 == null) {
                continue;
            } else if ((o1 == null && o2 != null)
                    || o1 != null && o2 == null
                    || !o1.equals(o2))
                return false;
        }

        return true;
    }

    /**
     * Reads the is_tablet boolean resource from the application's resources.
     */
    public static boolean isTablet() {
        return DrumPadMachineApplication.getInstance().getResources().getBoolean(R.bool.is_tablet);
    }
}
