/*
 * ConstraintLayout whose height follows its width. The height is the width times the
 * widthToHeightRatio XML attribute, 1 by default, which makes the view square.
 */
package com.lorrafen.ads.nativead.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorrafen.ads.R;

public class SquaredConstraintLayout extends ConstraintLayout {

    /**
     * The one-argument constructor reads no attributes, so layouts built in code keep this 1.0
     * ratio and stay square.
     */
    private float widthToHeightRatio = 1.0F;

    public SquaredConstraintLayout(Context context) {
        super(context);
    }

    public SquaredConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public SquaredConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SquaredConstraintLayout, defStyleAttr, 0);
        widthToHeightRatio = a.getFloat(R.styleable.SquaredConstraintLayout_widthToHeightRatio, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 360 px with ratio 0.5 gives a height of 180. The cast truncates, so 0.5 ×
        // 361 gives 180.
        int calculatedHeight = (int) (widthToHeightRatio * widthSize);
        // The width spec passes through unchanged and the height is forced to EXACTLY. A width
        // spec of size 0, such as an UNSPECIFIED one, gives a height of 0.
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY)
        );
    }
}
