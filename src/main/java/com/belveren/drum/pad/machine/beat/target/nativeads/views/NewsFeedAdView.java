/*
 * Builds a news-feed style native ad card entirely in code. The constructor creates its fixed
 * child views, gives each an id and calls setupLayout, which sets their RelativeLayout rules,
 * sizes and styles and attaches them. setupView then fills those children from a NativeAdData. It
 * also moves some children into the vertical bodyLayout, choosing between a domain or category
 * line, a star-rating row, a disclaimer row beside the call-to-action button, or a domain row
 * beside that button. Getters hand out the children so outside code can reach them after setup.
 */
package com.belveren.drum.pad.machine.beat.target.nativeads.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belveren.drum.pad.machine.beat.target.AdAgeRestrictionView;
import com.belveren.drum.pad.machine.beat.target.AdIconView;
import com.belveren.drum.pad.machine.beat.target.AdLogger;
import com.belveren.drum.pad.machine.beat.target.AdStarRatingView;
import com.belveren.drum.pad.machine.beat.target.AdUtils;
import com.belveren.drum.pad.machine.beat.target.common.models.AdImage;
import com.belveren.drum.pad.machine.beat.target.nativeads.models.NativeAdData;

public class NewsFeedAdView extends RelativeLayout {

    private final AdAgeRestrictionView ageRestrictionView;
    private final TextView advertisingView;
    private final AdIconView iconView;
    private final TextView titleView;
    private final TextView domainView;
    private final Button ctaButton;
    private final LinearLayout ratingLayout;
    private final TextView votesView;
    private final AdStarRatingView starsRatingView;
    private final TextView disclaimerView;
    private final AdUtils adUtils;
    /**
     * Holds the last non-null data passed to setupView, and stays null until then.
     */
    private NativeAdData adData;
    private final LinearLayout bodyLayout;

    /**
     * Generated once when the class loads and shared by every instance; bodyLayoutId and
     * ratingLayoutId are the targets of BELOW rules set in setupLayout.
     */
    private static final int bodyLayoutId = AdUtils.generateViewId();
    private static final int anchorId = AdUtils.generateViewId();
    private static final int ratingLayoutId = AdUtils.generateViewId();


    /**
     * These start with the params set in setupLayout. setupView replaces them each time it
     * rebuilds the disclaimer, domain or call-to-action row, so afterwards they hold the params
     * last applied.
     */
    private LayoutParams domainLayoutParams;
    private LayoutParams ctaLayoutParams;
    private LayoutParams disclaimerLayoutParams;

    /**
     * Delegates with defStyle 0; this is the constructor used when the view is inflated from XML.
     */
    public NewsFeedAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsFeedAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ageRestrictionView = new AdAgeRestrictionView(context);
        advertisingView = new TextView(context);
        iconView = new AdIconView(context);
        bodyLayout = new LinearLayout(context);
        titleView = new TextView(context);
        domainView = new TextView(context);
        ratingLayout = new LinearLayout(context);
        starsRatingView = new AdStarRatingView(context);
        votesView = new TextView(context);
        disclaimerView = new TextView(context);
        ctaButton = new Button(context);

        // Must be set before setupLayout, which converts every dp size through it.
        adUtils = AdUtils.get(context);

        // Ids setup
        setId(com.belveren.drum.pad.machine.beat.target.R.id.nativeads_ad_view);
        // Fixed resource ids let outside code find children with findViewById. The ids also make
        // the RelativeLayout rules resolve, and ctaButton's id is the target of the LEFT_OF rules
        // built in setupView.
        ageRestrictionView.setId(com.belveren.drum.pad.machine.beat.target.R.id.nativeads_age_restrictions);
        advertisingView.setId(com.belveren.drum.pad.machine.beat.target.R.id.nativeads_advertising);
        iconView.setId(com.belveren.drum.pad.machine.beat.target.R.id.nativeads_icon);
        bodyLayout.setId(bodyLayoutId);
        titleView.setId(com.belveren.drum.pad.machine.beat.target.R.id.nativeads_title);
        domainView.setId(com.belveren.drum.pad.machine.beat.target.R.id.nativeads_domain);
        ratingLayout.setId(ratingLayoutId);
        starsRatingView.setId(com.belveren.drum.pad.machine.beat.target.R.id.nativeads_rating);
        votesView.setId(com.belveren.drum.pad.machine.beat.target.R.id.nativeads_votes);
        disclaimerView.setId(com.belveren.drum.pad.machine.beat.target.R.id.nativeads_disclaimer);
        ctaButton.setId(com.belveren.drum.pad.machine.beat.target.R.id.nativeads_call_to_action);

        // Runs last because it reads adUtils and relies on the ids assigned above.
        setupLayout();
    }

    /**
     * Each getter returns the live child held in the field, so changes made through it show in
     * this card and can be overwritten by a later setupView.
     */
    public TextView getAgeRestrictionTextView() {
        return ageRestrictionView;
    }

    public TextView getAdvertisingTextView() {
        return advertisingView;
    }

    public ImageView getIconImageView() {
        return iconView;
    }

    public TextView getTitleTextView() {
        return titleView;
    }

    public TextView getDomainOrCategoryTextView() {
        return domainView;
    }

    public Button getCtaButtonView() {
        return ctaButton;
    }

    public TextView getVotesTextView() {
        return votesView;
    }

    public AdStarRatingView getStarsRatingView() {
        return starsRatingView;
    }

    public TextView getDisclaimerTextView() {
        return disclaimerView;
    }

    /**
     * Fills every child from the data and rearranges rows inside bodyLayout according to
     * navigation type, rating and disclaimer. It is meant to run after the constructor's
     * setupLayout, since it moves views that method attached.
     */
    public void setupView(final NativeAdData data) {
        // A null argument leaves the card and adData untouched.
        if (data == null) return;
        adData = data;

        AdLogger.log("Setup banner");

        boolean hasImage = false;
        // The navigation type decides the secondary line. A type other than "web" or "store"
        // leaves the domain and rating views as they were.
        if ("web".equals(data.getNavigationType())) {
            domainView.setVisibility(VISIBLE);
            ratingLayout.setVisibility(GONE);
            domainView.setText(data.getDomain());
        } else if ("store".equals(data.getNavigationType())) {
            // Joins category and subcategory with a comma only when both are present. "Music" and
            // "Drums" give "Music, Drums"; an empty category with "Drums" gives "Drums"; both
            // empty give an empty string.
            String domain = "";
            String category = data.getCategory();
            String categories = data.getSubcategory();

            if (!TextUtils.isEmpty(category)) {
                domain += category;
            }

            if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(categories)) {
                domain += ", ";
            }

            if (!TextUtils.isEmpty(categories)) {
                domain += categories;
            }

            // Stars are shown only for a rating in the range (0, 5]. Zero, negatives and values
            // above 5 fall back to the category text instead.
            if (data.getRating() > 0.0f && data.getRating() <= 5.0f) {
                starsRatingView.setRating(data.getRating());
                votesView.setText(String.valueOf(data.getVotes()));
                domainView.setVisibility(GONE);

                // A view can have only one parent, so the rating row is detached from its current
                // parent before being inserted at index 1 of bodyLayout, directly under the title.
                // On first use that parent is this card, from setupLayout.
                ViewParent ratingLayoutParent = ratingLayout.getParent();
                if (ratingLayoutParent != null) {
                    ((ViewGroup) ratingLayoutParent).removeView(ratingLayout);
                }
                bodyLayout.addView(ratingLayout, 1);

                ratingLayout.setVisibility(VISIBLE);
                starsRatingView.setVisibility(VISIBLE);

                // The vote count is shown only when positive, though its text is set either way.
                if (data.getVotes() > 0) {
                    votesView.setVisibility(VISIBLE);
                } else {
                    votesView.setVisibility(GONE);
                }
                domainView.setVisibility(GONE);
                AdUtils.setDebugId(votesView, "votes_text");
            } else {
                domainView.setVisibility(VISIBLE);
                domainView.setText(domain);
                AdUtils.setDebugId(domainView, "category_text");
                ratingLayout.setVisibility(GONE);
            }
        }

        // With a bitmap, the icon shows it directly. Without one, the icon gets a light gray
        // background and takes the image's reported width and height as its placeholder size.
        AdImage adImage = data.getIcon();
        if (adImage != null) {
            if (adImage.getBitmap() != null) {
                iconView.setImageBitmap(adImage.getBitmap());
                hasImage = true;
            } else {
                iconView.setBackgroundColor(0xFFEEEEEE);
                iconView.setPlaceholderWidth(adImage.getWidth());
                iconView.setPlaceholderHeight(adImage.getHeight());
            }
        }

        // Also reached when an icon exists but has no bitmap, so the placeholder case clears the
        // image data and content description too.
        if (!hasImage) {
            iconView.setImageData(null);
            iconView.setContentDescription("");
        }

        titleView.setText(data.getTitle());
        advertisingView.setText(data.getAdvertisingLabel());
        ctaButton.setText(data.getCtaText());
        // Empty or null age text hides the badge.
        if (!TextUtils.isEmpty(data.getAgeRestrictions())) {
            ageRestrictionView.setText(data.getAgeRestrictions());
            ageRestrictionView.setVisibility(VISIBLE);
        } else {
            ageRestrictionView.setVisibility(GONE);
        }

        String disclaimer = data.getDisclaimer();

        // Read before either branch detaches the button, since both branches need its current
        // parent.
        ViewParent ctaParent = ctaButton.getParent();

        // With a disclaimer, the disclaimer and the button move into a new full-width row. The
        // disclaimer sits on the left and stops at the button; the button is 30dp tall at the
        // right edge.
        if (!TextUtils.isEmpty(disclaimer)) {
            ViewParent disclaimerParent = disclaimerView.getParent();
            if (disclaimerParent != null) {
                ((ViewGroup) disclaimerParent).removeView(disclaimerView);
            }
            if (ctaParent != null) {
                ((ViewGroup) ctaParent).removeView(ctaButton);
            }

            RelativeLayout downloadLayout = new RelativeLayout(getContext());
            // Uses LinearLayout params because the row's parent is the vertical bodyLayout.
            downloadLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            disclaimerView.setText(disclaimer);
            disclaimerView.setVisibility(VISIBLE);
            disclaimerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            disclaimerLayoutParams.addRule(ALIGN_PARENT_LEFT);
            // LEFT_OF stops long disclaimer text from running under the button, and the 3dp right
            // margin spaces the two.
            disclaimerLayoutParams.addRule(LEFT_OF, ctaButton.getId());
            disclaimerLayoutParams.rightMargin = adUtils.dpToPx(3);
            disclaimerView.setLayoutParams(disclaimerLayoutParams);

            ctaLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, adUtils.dpToPx(30));
            ctaLayoutParams.addRule(ALIGN_PARENT_RIGHT);
            ctaButton.setLayoutParams(ctaLayoutParams);

            downloadLayout.addView(disclaimerView);
            downloadLayout.addView(ctaButton);

            // Index 2 puts the row after bodyLayout's first two children. Without the rating row
            // those are title and domain, so the row goes last. With it they are title and rating,
            // so the row lands just before the hidden domain view.
            bodyLayout.addView(downloadLayout, 2);
        } else {
            // Without a disclaimer, the disclaimer view is only hidden. The button stays where it
            // is unless the web case below moves it.
            disclaimerView.setVisibility(GONE);

            // For web ads with a non-empty domain, the domain text and the button share one row,
            // laid out like the disclaimer row.
            if ("web".equals(data.getNavigationType()) && !TextUtils.isEmpty(data.getDomain())) {
                ViewParent domainParent = domainView.getParent();
                if (domainParent != null) {
                    ((ViewGroup) domainParent).removeView(domainView);
                }
                if (ctaParent != null) {
                    ((ViewGroup) ctaParent).removeView(ctaButton);
                }

                RelativeLayout domainLayout = new RelativeLayout(getContext());
                domainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                domainLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                domainLayoutParams.addRule(ALIGN_PARENT_LEFT);
                domainLayoutParams.addRule(LEFT_OF, ctaButton.getId());
                domainLayoutParams.rightMargin = adUtils.dpToPx(3);
                domainView.setLayoutParams(domainLayoutParams);

                ctaLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, adUtils.dpToPx(30));
                ctaLayoutParams.addRule(ALIGN_PARENT_RIGHT);
                // The 9dp top margin is applied only in this row, not in the disclaimer row.
                ctaLayoutParams.topMargin = adUtils.dpToPx(9);
                ctaButton.setLayoutParams(ctaLayoutParams);

                domainLayout.addView(domainView);
                domainLayout.addView(ctaButton);

                // domainView was just removed from bodyLayout, leaving only the title, so index 1
                // appends this row under it.
                bodyLayout.addView(domainLayout, 1);
            }
        }
    }

    /**
     * Sets the card's padding, every child's size, rules and styles, and the backgrounds, then
     * attaches all children. It is called once from the constructor.
     */
    private void setupLayout() {
        // adding paddings
        setPadding(adUtils.dpToPx(12), adUtils.dpToPx(12), adUtils.dpToPx(12), adUtils.dpToPx(12));

        // Age Restrictions
        ageRestrictionView.setBorder(1, Color.GRAY);
        ageRestrictionView.setPadding(adUtils.dpToPx(2), 0, 0, 0);

        // Add margins for Age Restriction
        LayoutParams ageRestrictionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 9dp right margin separates the badge from the advertising label, which sits RIGHT_OF
        // it.
        ageRestrictionParams.rightMargin = adUtils.dpToPx(9);
        ageRestrictionView.setLayoutParams(ageRestrictionParams);

        // Advertising
        LayoutParams advertisingParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        advertisingParams.addRule(RIGHT_OF, com.belveren.drum.pad.machine.beat.target.R.id.nativeads_age_restrictions);
        advertisingView.setLayoutParams(advertisingParams);

        // Ad icon
        LayoutParams iconParams = new LayoutParams(adUtils.dpToPx(54), adUtils.dpToPx(54));
        // The icon is a fixed 54dp square placed under the advertising label.
        iconParams.addRule(RelativeLayout.BELOW, com.belveren.drum.pad.machine.beat.target.R.id.nativeads_advertising);
        iconParams.topMargin = adUtils.dpToPx(9);
        iconView.setLayoutParams(iconParams);

        // Setup bodyLayout and add title and other
        bodyLayout.setOrientation(LinearLayout.VERTICAL);
        bodyLayout.setMinimumHeight(adUtils.dpToPx(54));
        LayoutParams bodyParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // bodyLayout fills the space to the icon's right and under the label, and is at least 54dp
        // tall.
        bodyParams.addRule(BELOW, com.belveren.drum.pad.machine.beat.target.R.id.nativeads_advertising);
        bodyParams.addRule(RIGHT_OF, com.belveren.drum.pad.machine.beat.target.R.id.nativeads_icon);
        bodyParams.leftMargin = adUtils.dpToPx(9);
        bodyParams.topMargin = adUtils.dpToPx(3);
        bodyLayout.setLayoutParams(bodyParams);

        // Title
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleParams);

        // Domain or Category
        domainLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        domainLayoutParams.topMargin = adUtils.dpToPx(2);
        domainView.setLayoutParams(domainLayoutParams);

        // Ratings Layout
        ratingLayout.setOrientation(LinearLayout.HORIZONTAL);
        // ratingLayout starts as a direct child of this card with these params. setupView moves it
        // into bodyLayout when a valid rating is shown.
        LayoutParams ratingLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ratingLayoutParams.addRule(BELOW, anchorId);
        ratingLayout.setLayoutParams(ratingLayoutParams);

        // Rating
        LinearLayout.LayoutParams starsRatingLayoutParams = new LinearLayout.LayoutParams(adUtils.dpToPx(73), adUtils.dpToPx(12));
        // A 73 by 12 dp star strip, kept 4dp from the vote count on its right.
        starsRatingLayoutParams.topMargin = adUtils.dpToPx(4);
        starsRatingLayoutParams.rightMargin = adUtils.dpToPx(4);
        starsRatingView.setLayoutParams(starsRatingLayoutParams);

        // Disclaimer
        disclaimerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        disclaimerLayoutParams.addRule(RelativeLayout.BELOW, ratingLayoutId);
        disclaimerView.setLayoutParams(disclaimerLayoutParams);

        // Call-to-action
        ctaButton.setPadding(adUtils.dpToPx(10), 0, adUtils.dpToPx(10), 0);
        // Clearing the transformation method drops any all-caps transform from the button style,
        // so the CTA text shows as supplied. The text is limited to 8 ems on one line, and longer
        // text ends with an ellipsis.
        ctaButton.setTransformationMethod(null);
        ctaButton.setMaxEms(8);
        ctaButton.setLines(1);
        ctaButton.setEllipsize(TextUtils.TruncateAt.END);
        ctaLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, adUtils.dpToPx(30));
        ctaLayoutParams.addRule(RelativeLayout.BELOW, bodyLayoutId);
        ctaLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        // The default position is right-aligned below bodyLayout and pulled up 23dp. Of the 30dp
        // button, only 7dp then hangs below the body's bottom edge.
        ctaLayoutParams.topMargin = -adUtils.dpToPx(23);
        ctaButton.setLayoutParams(ctaLayoutParams);

        // Gives the card a transparent background, with the same light blue the pressed button
        // uses passed as the second color.
        AdUtils.setStateBackground(this, Color.TRANSPARENT, 0xFFC5EAF8);

        // Set call-to-action
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, 0});
        gd.setStroke(adUtils.dpToPx(1), 0xFF006ED4);
        gd.setCornerRadius(adUtils.dpToPx(1));

        GradientDrawable gdPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFC5EAF8, 0xFFC5EAF8});
        gdPressed.setStroke(adUtils.dpToPx(1), 0xFF006ED4);
        gdPressed.setCornerRadius(adUtils.dpToPx(1));

        // Order matters here: WILD_CARD matches every state, so it must come after the pressed
        // entry, or pressed would never be chosen.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, gdPressed);
        sld.addState(StateSet.WILD_CARD, gd);

        // setBackground exists only from API 16 (Jelly Bean); older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ctaButton.setBackground(sld);
        } else {
            ctaButton.setBackgroundDrawable(sld);
        }

        // Lets the whole card take presses.
        setClickable(true);

        // The order of addition sets drawing order and bodyLayout's child indexes, title at 0 and
        // domain at 1. setupView's insert positions rely on these indexes.
        addView(ageRestrictionView);
        addView(advertisingView);
        addView(iconView);
        addView(bodyLayout);
        bodyLayout.addView(titleView);
        bodyLayout.addView(domainView);
        addView(ctaButton);
        addView(ratingLayout);
        addView(disclaimerView);
        ratingLayout.addView(starsRatingView);
        ratingLayout.addView(votesView);

        // Runs after the borders set above, so its colors and border are the ones that stay.
        applyTextStyles();
    }

    /**
     * Applies fixed colors and sp sizes. The age badge's gray border from setupLayout is replaced
     * here with the same gray as its text.
     */
    private void applyTextStyles() {
        ageRestrictionView.setTextColor(0xFF999999);
        ageRestrictionView.setBorder(1, 0xFF999999);
        ageRestrictionView.setBackgroundColor(Color.TRANSPARENT);

        advertisingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        advertisingView.setTextColor(0xFF999999);

        titleView.setTextColor(0xFF000000);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTypeface(null, Typeface.BOLD);

        domainView.setTextColor(0xFF999999);
        domainView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        votesView.setTextColor(0xFF999999);
        votesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        disclaimerView.setTextColor(0xFF999999);
        disclaimerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        ctaButton.setTextColor(0xFF006ED4);
    }
}
