/*
 * Shows a dialog-styled rating prompt built entirely in code: the app icon, a question, a
 * five-star bar and a row of two buttons. Back presses are ignored and touches outside do not
 * finish it, so the only exits are the two buttons, each of which finishes the activity. The rate
 * button stays disabled until the star bar reports a change, and only ratings above three send the
 * user to the store listing through RatingHelper.openStorePage.
 */
package com.belveren.drum.pad.machine.beat.rating;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class VikkiActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the enter animation to slide in from the left while the previous screen's exit
        // slides out to the right.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
        setContentView(createLayout(this));
        // Together with the empty onBackPressed, this keeps the dialog on screen until one of its
        // buttons is pressed.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Stacks four children vertically: a horizontal row holding the icon, the prompt text, the
     * rating bar, and a horizontal row of the two buttons.
     */
    public LinearLayout createLayout(final Context context) {
        final LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // One params object is shared by most of the children; its margins are raw pixels, not dp,
        // so their visual size changes with screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(30, 15, 30, 10);

        Context themedContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        LinearLayout topLayout = new LinearLayout(themedContext);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.setLayoutParams(params);

        IconView appIconView = new IconView(context);
        // The icon is sized 50 dp square, converted to pixels with the current density.
        appIconView.setLayoutParams(new LinearLayout.LayoutParams((int) RatingHelper.dpToPx(50, context), (int) RatingHelper.dpToPx(50, context)));

        try {
            // Looks up this app's own icon; if the package lookup fails, the stack trace is
            // printed and no drawable is set.
            appIconView.setImageDrawable(getPackageManager().getApplicationIcon(getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        topLayout.addView(appIconView);

        TextView prompt = new TextView(context);
        prompt.setText("Do you love this app?");
        prompt.setLayoutParams(params);
        prompt.setTextSize(18);
        prompt.setTypeface(null, Typeface.BOLD);

        Context ratingContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        final RatingBar ratingBar = new RatingBar(ratingContext);
        ratingBar.setLayoutParams(params);
        ratingBar.setNumStars(5);
        // With five stars and a maximum of 5, getRating returns values from 0 to 5.
        ratingBar.setMax(5);

        Context rateButtonContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        final Button rateButton = new Button(rateButtonContext);
        rateButton.setLayoutParams(params);
        rateButton.setText("RATE NOW!");
        // Starts disabled so the user must touch the stars first; the change listener below
        // enables it.
        rateButton.setEnabled(false);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strictly above 3.0: a rating of 3.0 or less only closes the dialog, while
                // anything higher opens the store page first; the activity finishes either way.
                if (ratingBar.getRating() > 3.0F) {
                    RatingHelper.openStorePage(context);
                }
                VikkiActivity.this.finish();
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Any reported change enables the button, and nothing in this layout disables it
                // again.
                rateButton.setEnabled(true);
            }
        });

        Context noButtonContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        Button noButton = new Button(noButtonContext);
        noButton.setLayoutParams(params);
        noButton.setText("No thanks");

        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                VikkiActivity.this.finish();
            }
        });


        Context buttonLayoutContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        LinearLayout buttonLayout = new LinearLayout(buttonLayoutContext);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setLayoutParams(params);
        // No thanks is added first, so it takes the leading position in the horizontal row with
        // the rate button after it.
        buttonLayout.addView(noButton);

        buttonLayout.addView(rateButton);
        mainLayout.addView(topLayout);
        mainLayout.addView(prompt);
        mainLayout.addView(ratingBar);
        mainLayout.addView(buttonLayout);
        return mainLayout;
    }
}
