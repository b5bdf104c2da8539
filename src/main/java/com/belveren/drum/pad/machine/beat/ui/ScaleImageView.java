/*
 * Image view whose height always follows its measured width at the ratio aspectHeight to
 * aspectWidth, both 1 by default; pos is only stored and returned.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ScaleImageView extends AppCompatImageView {

    int pos;
    int aspectHeight = 1;
    int aspectWidth = 1;

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getPos() {
        return pos;
    }
	
	@Override
	public void onMeasure(int i, int j)
    {
        int k = View.MeasureSpec.getSize(i);
        // Height is the width divided by aspectWidth times aspectHeight, then rounded: a width of
        // 300 at the default 1:1 gives 300. The height spec is ignored.
        int l = Math.round((float)k / aspectWidth * aspectHeight);
        setMeasuredDimension(k, l);
    }
}
