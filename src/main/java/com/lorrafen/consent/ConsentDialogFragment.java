/*
 * Shows one consent page in a dialog that the user cannot cancel and that survives configuration
 * changes, and reports what the user does as ConsentEvent values on a PublishSubject exposed by
 * getEvents. newInstance puts the page into the arguments and shows the dialog. onCreate reads
 * that page and the sizes taken from resources; onCreateView looks up the views and calls
 * bindPage, which can be called again later to swap pages in place with a short bounds animation.
 * Button taps become events of type 100, 200 or 101. Text links are rewritten so that links with
 * an empty URL call a handler and links with a real URL emit a type 300 event and open a
 * WebPageDialog.
 */
package com.lorrafen.consent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionListenerAdapter;

import com.lorrafen.consent.model.ConsentEvent;
import com.lorrafen.consent.model.ConsentPage;
import com.lorrafen.consent.utils.LinkClickableSpan;
import com.lorrafen.consent.utils.URLSpanNoUnderline;
import com.lorrafen.utils.AppInfo;
import com.lorrafen.utils.NullChecks;
import com.lorrafen.utils.StringUtils;
import com.lorrafen.web.dialog.WebPageDialog;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class ConsentDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Kept as a field so that updateScrollIndicators can run the same indicator logic after a
     * scroll made in code, not just after a user scroll.
     */
    private final NestedScrollView.OnScrollChangeListener scrollListener = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY);
    /**
     * Every click and link event goes through this subject; a PublishSubject does not replay, so
     * only subscribers attached through getEvents before an onNext receive that event.
     */
    private final PublishSubject<ConsentEvent> eventSubject = PublishSubject.create();

    @Nullable
    private View scrollDownIndicator;
    @Nullable
    private View scrollUpIndicator;
    @Nullable
    private NestedScrollView scrollView;
    @Nullable
    private ConstraintLayout scrollContent;

    /**
     * The last web dialog opened from a link, kept so that the next link click can dismiss it
     * before opening another.
     */
    private WebPageDialog webFragment;

    @Nullable
    private ConsentPage page;
    @Nullable
    private View rootView;
    @Nullable
    private ConstraintLayout contentLayout;
    @Nullable
    private TextView messageText;
    @Nullable
    private TextView titleText;
    @Nullable
    private TextView notesText;
    @Nullable
    private ChangeBounds boundsTransition;
    @Nullable
    private ImageView backgroundImage;
    @Nullable
    private TextView positiveButton;
    @Nullable
    private TextView negativeButton;
    @Nullable
    private TextView optionsButton;
    @Nullable
    private SwitchCompat personalizedAdsSwitch;
    private String appName;
    /**
     * Screen size and the ratios below are read once in onCreate and used only by adjustLayout to
     * decide how tall the scroll view may be.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * True whenever the device_type string resource is anything other than "phone"; on such
     * devices adjustLayout sizes the scroll view to its content whatever its height.
     */
    private boolean isNotPhone;
    private float contentPadding;
    private float marginRatio;
    private float scrollThreshold;
    private float scrollVbThreshold;

    /**
     * The passed coordinates are ignored; visibility comes from asking the scroll view whether it
     * can still move up (-1) or down (1), which is why updateScrollIndicators can pass zeros.
     */
    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollUpIndicator != null) {
            scrollUpIndicator.setVisibility(scrollView.canScrollVertically(-1) ? View.VISIBLE : View.INVISIBLE);
        }
        if (scrollDownIndicator != null) {
            scrollDownIndicator.setVisibility(scrollView.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * The key "CONSENT_PAGE" must match the one onCreate reads back; the returned fragment has
     * already been handed to the FragmentManager.
     */
    public static ConsentDialogFragment newInstance(@NonNull FragmentActivity activity, @NonNull ConsentPage consentPage) {
        Bundle args = new Bundle();
        args.putParcelable("CONSENT_PAGE", consentPage);

        return show(activity, args);
    }

    /**
     * A newly constructed fragment has no arguments, so the first branch is the usual one; the
     * other branch replaces any existing arguments entirely. The fragment tag is the class's
     * simple name.
     */
    public static ConsentDialogFragment show(@NonNull FragmentActivity activity, @Nullable Bundle args) {
        ConsentDialogFragment dialog = new ConsentDialogFragment();

        if (dialog.getArguments() == null) {
            dialog.setArguments(args);
        } else {
            dialog.getArguments().clear();
            dialog.getArguments().putAll(args);
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        dialog.show(fragmentManager, ConsentDialogFragment.class.getSimpleName());

        return dialog;
    }

    /**
     * Covers every view bindPage writes to except the scroll views; it is false before
     * onCreateView and after onDestroyView, so bindPage then only stores the page.
     */
    private boolean areViewsReady() {
        return NullChecks.allNotNull(rootView,
                contentLayout,
                messageText,
                titleText,
                notesText,
                backgroundImage,
                negativeButton,
                optionsButton,
                positiveButton,
                personalizedAdsSwitch);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog can only be closed from code, and with the instance retained, the page and
        // the event subject survive a rotation while the views are rebuilt.
        setCancelable(false);
        setRetainInstance(true);

        if (getArguments() != null) {
            page = getArguments().getParcelable("CONSENT_PAGE");
        }

        // One transition is shared by every bindPage call; when it ends, resetScroll returns the
        // text to the top and refreshes the indicators for the new layout.
        boundsTransition = new ChangeBounds();
        boundsTransition.setDuration(100L);
        boundsTransition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                resetScroll();
            }
        });

        isNotPhone = !getResources().getString(R.string.device_type).equals("phone");
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        contentPadding = getResources().getDimension(R.dimen.eb_consent_content_padding);
        TypedValue value = new TypedValue();
        // The margin is read as a raw float (a fraction of the screen width), not a dimension;
        // resolving references lets the resource point at another value.
        getResources().getValue(R.dimen.eb_consent_margin_left, value, true);
        marginRatio = value.getFloat();

        getResources().getValue(R.dimen.eb_consent_scroll_threshold, value, true);
        scrollThreshold = value.getFloat();
        getResources().getValue(R.dimen.eb_consent_scroll_vb_threshold, value, true);
        scrollVbThreshold = value.getFloat();

        // Used as the format argument of the page title in bindPage.
        appName = AppInfo.getAppName(getActivity());

        setStyle(STYLE_NORMAL, R.style.eb_consent_BasicDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On Android P and newer, adds a fixed set of window flags given as a raw int; it relies
        // on getDialog being non-null by onStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Dialog dialog = getDialog();
            dialog.getWindow().addFlags(4871);
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message keeps the dialog that is being
        // torn down from sending its dismiss callback, so a rotation does not run onDismiss and
        // complete the event subject.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        // Dropping every view reference keeps the retained fragment from holding the old
        // hierarchy, makes areViewsReady false and lets resetScroll detect a late transition end.
        rootView = null;
        contentLayout = null;
        messageText = null;
        titleText = null;
        notesText = null;
        backgroundImage = null;
        positiveButton = null;
        negativeButton = null;
        optionsButton = null;
        personalizedAdsSwitch = null;
        scrollView = null;
        scrollContent = null;
        scrollUpIndicator = null;
        scrollDownIndicator = null;

        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.eb_consent_consent_dialog, container, false);

        contentLayout = rootView.findViewById(R.id.content);

        messageText = rootView.findViewById(R.id.tvMessage);
        titleText = rootView.findViewById(R.id.tvTitle);
        backgroundImage = rootView.findViewById(R.id.bg);
        positiveButton = rootView.findViewById(R.id.btnPositive);
        negativeButton = rootView.findViewById(R.id.btnNegative);
        optionsButton = rootView.findViewById(R.id.btnOptions);
        personalizedAdsSwitch = rootView.findViewById(R.id.switchPersAd);
        notesText = rootView.findViewById(R.id.tvNotes);
        scrollView = rootView.findViewById(R.id.scroll);
        scrollContent = rootView.findViewById(R.id.scrollContent);
        scrollUpIndicator = rootView.findViewById(R.id.scrollIndicatorUp);
        scrollDownIndicator = rootView.findViewById(R.id.scrollIndicatorDown);

        // The three buttons share this fragment as their listener; onClick tells them apart by
        // view id.
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);

        // Without a movement method, the link spans that setClickableLinks installs would not
        // respond to taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        notesText.setMovementMethod(LinkMovementMethod.getInstance());

        personalizedAdsSwitch.setOnCheckedChangeListener(this::onPersonalizedAdsToggled);
        scrollView.setOnScrollChangeListener(scrollListener);

        // Needs backgroundImage and rootView, so it must run after the lookups above.
        applyBackground();

        // The page comes from the arguments, or from a bindPage call made before the views
        // existed.
        if (page != null) {
            bindPage(page);
        }

        return rootView;
    }

    /**
     * Stores the switch state in the page's dismissible flag; onClick reads that flag back when
     * the negative button is tapped and turns it into the "opt_out" extra.
     */
    private void onPersonalizedAdsToggled(CompoundButton buttonView, boolean isChecked) {
        // only pages that show the switch keep its state
        if (page != null && page.getMarginRes() > 0) {
            page.setDismissible(isChecked);
        }
    }

    /**
     * Subscribers only see events emitted after they subscribe and receive onComplete when the
     * dialog is dismissed.
     */
    public Observable<ConsentEvent> getEvents() {
        return eventSubject;
    }


    /**
     * Stores the page before anything else, so a call made while the views do not exist is applied
     * later by onCreateView. Each text is written only when its resource id is positive or the
     * built text is non-empty, so a view keeps the previous page's value when the new page leaves
     * that field unset.
     */
    public void bindPage(@NonNull ConsentPage consentPage) {
        this.page = consentPage;
        // views are not ready yet
        if (!areViewsReady()) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Must start before the constraint sets are applied so that the bounds changes they cause
        // are animated.
        TransitionManager.beginDelayedTransition(contentLayout, boundsTransition);

        // The page's portrait set is laid over the outer content layout and its landscape set over
        // the scroll content, each controlling which child views are visible.
        if (consentPage.getPortraitConstraints() != null) {
            consentPage.getPortraitConstraints().applyTo(contentLayout);
        }
        if (consentPage.getLandscapeConstraints() != null) {
            consentPage.getLandscapeConstraints().applyTo(scrollContent);
        }

        if (consentPage.getTitleRes() > 0) {
            titleText.setText(getResources().getString(consentPage.getTitleRes(), appName));
        }

        if (StringUtils.isNotEmpty(consentPage.buildText(context))) {
            messageText.setText(consentPage.buildText(context));
        }
        // The page's image, button and link resource ids label the positive, negative and options
        // buttons.
        if (consentPage.getImageRes() > 0) {
            positiveButton.setText(consentPage.getImageRes());
        }
        if (consentPage.getButtonRes() > 0) {
            negativeButton.setText(consentPage.getButtonRes());
        }
        if (consentPage.getLinkRes() > 0) {
            optionsButton.setText(consentPage.getLinkRes());
        }

        // The switch is set up only for a page with a switch label; its checked state starts from
        // the page's dismissible flag.
        if (consentPage.getMarginRes() > 0) {
            personalizedAdsSwitch.setText(consentPage.getMarginRes());
            personalizedAdsSwitch.setChecked(consentPage.isDismissible());
        }

        if (consentPage.getSpacingRes() > 0) {
            notesText.setText(consentPage.getSpacingRes());
        }

        // Skippable pages use the vertical padding resource. The positive button gets half padding
        // on its right, truncated: a padding of 15 gives 15, 15, 7, 15.
        int padding = getResources().getDimensionPixelSize(R.dimen.eb_consent_btn_padding);

        if (consentPage.isSkippable()) {
            padding = getResources().getDimensionPixelSize(R.dimen.eb_consent_btn_vert_padding);
        }

        positiveButton.setPadding(padding, padding, (int) (padding / 2f), padding);
        negativeButton.setPadding(padding, padding, padding, padding);
        optionsButton.setPadding(padding, padding, padding, padding);

        // Layout is measured only after all texts are set, so it reflects the new content; links
        // are rewritten last because each setText above would replace the text that
        // setClickableLinks reworks.
        adjustLayout();
        setClickableLinks(messageText, this::onOptionsClick);
        setClickableLinks(notesText, this::onPrivacyClick);
    }

    /**
     * Links with an empty URL in the message text report the same type 101 as the options button;
     * the presenter decides what that means for the current page.
     */
    private void onOptionsClick(View view) {
        eventSubject.onNext(new ConsentEvent(page, 101));
    }

    private void onPrivacyClick(View view) {
        eventSubject.onNext(new ConsentEvent(page, 101));
    }

    /**
     * Measures both layouts with AT_MOST limits. Example: with a width of 1000, marginRatio 0.1
     * and padding 20, the content layout may use 800 and the scroll content 760. If the scroll
     * content measures 500 and the content 1000 with a threshold of 0.6, then 500 <= 600 and the
     * scroll view is fixed at 500. Otherwise its layout params are left as they were.
     */
    private void adjustLayout() {
        int fullWidth = screenWidth - (int) (screenWidth * 2 * marginRatio + contentPadding * 2);
        float threshold = scrollThreshold;
        contentLayout.measure(View.MeasureSpec.makeMeasureSpec(screenWidth - (int) (screenWidth * 2 * marginRatio), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        scrollContent.measure(View.MeasureSpec.makeMeasureSpec(fullWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));

        // Skippable pages compare against their own threshold resource.
        if (page.isSkippable()) {
            threshold = scrollVbThreshold;
        }
        // short content (or a tablet) gets a scroll view sized to its content
        if (scrollContent.getMeasuredHeight() <= contentLayout.getMeasuredHeight() * threshold || isNotPhone) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) scrollView.getLayoutParams();
            lp.height = scrollContent.getMeasuredHeight();
            scrollView.setLayoutParams(lp);
        }

    }

    private void resetScroll() {
        // The transition can end after onDestroyView has dropped the views.
        if (scrollView == null) {
            return;
        }
        // Posting defers the indicator check until after the pending layout, when
        // canScrollVertically reflects the new scroll position.
        scrollView.scrollTo(0, 0);
        scrollView.post(this::updateScrollIndicators);
    }

    /**
     * Passes zeros because onScrollChanged ignores the coordinates.
     */
    private void updateScrollIndicators() {
        scrollListener.onScrollChange(scrollView, 0, 0, 0, 0);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // After onComplete, further onNext calls on the subject are dropped and subscribers see
        // the stream end.
        eventSubject.onComplete();
    }

    private void applyBackground() {
        Activity activity = getActivity();
        if (activity != null) {
            // Looks up a drawable named "gdpr_bg" in the host app's package at run time;
            // getIdentifier returns 0 when it is absent, and the root then gets a plain white
            // background.
            int bg = getResources().getIdentifier("gdpr_bg", "drawable", activity.getPackageName());
            if (bg > 0) {
                backgroundImage.setImageResource(bg);
            } else {
                rootView.setBackgroundColor(Color.WHITE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before any page is bound are ignored, since every event needs a page.
        if (page == null) return;

        int id = v.getId();
        if (id == R.id.btnPositive) {
            ConsentEvent event = new ConsentEvent(page, 100); // positive button
            eventSubject.onNext(event);

        } else if (id == R.id.btnNegative) {
            ConsentEvent event = new ConsentEvent(page, 200); // negative button
            // Only the ads preferences page adds an extra: "1" when its switch (stored as the
            // dismissible flag) is checked, "0" otherwise.
            if (page.getPageKey().equals("CONSENT_PAGE_ADS_PREFERENCES")) {
                // store result of opt-out switch
                String optOutValue = page.isDismissible() ? "1" : "0";
                event.putExtra("opt_out", optOutValue);
            }
            eventSubject.onNext(event);

        } else if (id == R.id.btnOptions) {
            ConsentEvent event = new ConsentEvent(page, 101); // neutral button
            eventSubject.onNext(event);
        }
    }

    /**
     * Copies the text and swaps each URLSpan for a span over the same range: an empty URL gets a
     * LinkClickableSpan that calls viewHandler, and any other URL gets a URLSpanNoUnderline that
     * calls onLinkClicked. Text without URLSpans is set back unchanged.
     */
    private void setClickableLinks(@NonNull TextView textView, @NonNull View.OnClickListener viewHandler) {
        final Spannable sp = new SpannableString(textView.getText());
        final URLSpan[] spans = sp.getSpans(0, sp.length(), URLSpan.class);
        int start;
        int end;
        for (URLSpan span : spans) {
            start = sp.getSpanStart(span);
            end = sp.getSpanEnd(span);

            sp.removeSpan(span);

            if (StringUtils.isEmpty(span.getURL())) {
                sp.setSpan(new LinkClickableSpan(viewHandler), start, end, 0);
            } else {
                sp.setSpan(new URLSpanNoUnderline(span.getURL(), this::onLinkClicked), start, end, 0);
            }
        }
        textView.setText(sp);
    }

    private void onLinkClicked(View view) {
        // Expects the URL as a String tag on the clicked view; a missing or empty tag does
        // nothing.
        String url = (String) view.getTag();
        if (StringUtils.isNotEmpty(url)) {
            openWebLink(url);
        }
    }

    /**
     * Closes an earlier web dialog first so that only one stays open, and emits a type 300 event
     * with a "link" extra for the presenter to record before the page opens through the
     * FragmentManager that holds this dialog.
     */
    private void openWebLink(String url) {
        if (webFragment != null && webFragment.isAdded()) {
            webFragment.dismissAllowingStateLoss();
        }

        if (page != null) {
            eventSubject.onNext(new ConsentEvent(page, 300)
                    .putExtra("link", url));
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            webFragment = WebPageDialog.open(fragmentManager, url);
        }
    }
}
