/*
 * Describes one consent page as resource ids, flags and optional layout constraint sets, and can
 * be written to and read from a Parcel. Pages come from builder(pageKey), which creates the page
 * first and returns an inner builder whose setters write straight into it; build() attaches the
 * collected message ids and returns that same instance. buildText resolves the message ids against
 * a Context and joins them, keeping their styling. Equality and hashing cover every field,
 * including the constraint sets that the Parcel leaves out.
 */
package com.lorrafen.consent.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Consent content page configuration. Should be created by {@link #builder(String)}.
 */
public class ConsentPage implements Parcelable {

    /**
     * Rebuilds pages through the Parcel constructor, which must read fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Creator<ConsentPage> CREATOR = new Creator<ConsentPage>() {
        @Override
        public ConsentPage createFromParcel(Parcel in) {
            return new ConsentPage(in);
        }

        @Override
        public ConsentPage[] newArray(int size) {
            return new ConsentPage[size];
        }
    };
    private String pageKey;
    private int titleRes;
    private List<Integer> textIds;
    private int imageRes;
    private int buttonRes;
    private int linkRes;
    private int marginRes;
    private int spacingRes;
    private boolean dismissible;
    private boolean skippable;
    /**
     * Neither ConstraintSet is written to the Parcel, so a page read back has both null and, if
     * the original had them set, is not equal to it.
     */
    private ConstraintSet portraitConstraints;
    private ConstraintSet landscapeConstraints;

    private ConsentPage(String pageKey) {
        this.pageKey = pageKey;
    }

    private ConsentPage(Parcel in) {
        pageKey = in.readString();
        titleRes = in.readInt();
        // A fresh list is filled here, so a page read from a Parcel always has non-null textIds.
        textIds = new ArrayList<>();
        in.readList(textIds, Integer.class.getClassLoader());
        imageRes = in.readInt();
        buttonRes = in.readInt();
        linkRes = in.readInt();
        marginRes = in.readInt();
        spacingRes = in.readInt();
        // Each boolean travels as one byte, 1 for true and 0 for false.
        dismissible = in.readByte() != 0;
        skippable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageKey);
        dest.writeInt(titleRes);
        dest.writeList(textIds);
        dest.writeInt(imageRes);
        dest.writeInt(buttonRes);
        dest.writeInt(linkRes);
        dest.writeInt(marginRes);
        dest.writeInt(spacingRes);
        dest.writeByte((byte) (dismissible ? 1 : 0));
        dest.writeByte((byte) (skippable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The page exists before any builder call; the inner builder writes into it directly.
     */
    public static ConsentPageBuilder builder(String pageKey) {
        return new ConsentPage(pageKey)
            .new ConsentPageBuilder();
    }

    public String getPageKey() {
        return pageKey;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public CharSequence buildText(Context context) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Texts are appended in message() order; for example, ids A then B give A's text followed
        // by B's. With no message() calls the result is empty.
        for (Integer textId : textIds) {
            sb.append(context.getText(textId));
        }

        return sb;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getButtonRes() {
        return buttonRes;
    }

    public int getLinkRes() {
        return linkRes;
    }

    public int getMarginRes() {
        return marginRes;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    public boolean isSkippable() {
        return skippable;
    }

    /**
     * No builder method sets skippable; apart from the Parcel, this setter is the only way to
     * change it.
     */
    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public int getSpacingRes() {
        return spacingRes;
    }

    public ConstraintSet getPortraitConstraints() {
        return portraitConstraints;
    }

    public void setPortraitConstraints(ConstraintSet portraitConstraints) {
        this.portraitConstraints = portraitConstraints;
    }

    public ConstraintSet getLandscapeConstraints() {
        return landscapeConstraints;
    }

    public void setLandscapeConstraints(ConstraintSet landscapeConstraints) {
        this.landscapeConstraints = landscapeConstraints;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConsentPage consentPage = (ConsentPage) o;
        return titleRes == consentPage.titleRes &&
            ObjectsCompat.equals(textIds, consentPage.textIds) &&
            imageRes == consentPage.imageRes &&
            buttonRes == consentPage.buttonRes &&
            linkRes == consentPage.linkRes &&
            marginRes == consentPage.marginRes &&
            spacingRes == consentPage.spacingRes &&
            dismissible == consentPage.dismissible &&
            skippable == consentPage.skippable &&
            ObjectsCompat.equals(pageKey, consentPage.pageKey) &&
            ObjectsCompat.equals(portraitConstraints, consentPage.portraitConstraints) &&
            ObjectsCompat.equals(landscapeConstraints, consentPage.landscapeConstraints);
    }

    @Override
    public int hashCode() {
        // Setters change hashed fields, so a page kept in a hash-based collection must not be
        // modified afterwards.
        return ObjectsCompat.hash(pageKey, titleRes, textIds, imageRes, buttonRes, linkRes, marginRes, spacingRes,
            dismissible, skippable, portraitConstraints, landscapeConstraints);
    }

    public class ConsentPageBuilder {

        /**
         * This list becomes the page's textIds on build() by plain assignment. A later message()
         * still changes the built page.
         */
        private final ArrayList<Integer> textIdList = new ArrayList<>();

        public ConsentPageBuilder title(int titleRes) {
            ConsentPage.this.titleRes = titleRes;
            return this;
        }

        public ConsentPageBuilder message(int textId) {
            textIdList.add(textId);
            return this;
        }

        /**
         * Builder setters feed getters by field: positiveButton sets what getImageRes returns,
         * negativeButton sets getButtonRes, optionsButton sets getLinkRes, switchText sets
         * getMarginRes and notes sets getSpacingRes.
         */
        public ConsentPageBuilder positiveButton(int imageRes) {
            ConsentPage.this.imageRes = imageRes;
            return this;
        }

        public ConsentPageBuilder negativeButton(int buttonRes) {
            ConsentPage.this.buttonRes = buttonRes;
            return this;
        }

        public ConsentPageBuilder optionsButton(int linkRes) {
            ConsentPage.this.linkRes = linkRes;
            return this;
        }

        public ConsentPageBuilder switchText(int marginRes) {
            ConsentPage.this.marginRes = marginRes;
            return this;
        }

        public ConsentPageBuilder notes(int spacingRes) {
            ConsentPage.this.spacingRes = spacingRes;
            return this;
        }

        public ConsentPageBuilder dismissible(boolean dismissible) {
            ConsentPage.this.dismissible = dismissible;
            return this;
        }

        /**
         * Returns the instance made by builder(), not a copy, so title() or other setters called
         * after build() still change it, and a second build() returns the same object.
         */
        public ConsentPage build() {
            ConsentPage.this.textIds = textIdList;
            return ConsentPage.this;
        }
    }
}
