/*
 * Draws a full-screen coach mark: a dimmed layer with a see-through circle over a target point, a
 * yellow ring around that circle, and a text bubble placed under the target with an arrow pointing
 * up at it. onMeasure calls createOverlay, which turns the window-coordinate target into
 * view-local coordinates, builds the dimming bitmap and lays out the bubble and the arrow. onDraw
 * then paints the bitmap (or a plain fill), the arrow, the optional shadow view and the bubble, in
 * that order. The nested builder finds the target centre, adds the overlay on top of an activity's
 * content and can limit each tooltip to one showing per preference key. Any touch dismisses the
 * overlay.
 */
package com.belveren.drum.pad.machine.beat.ui.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

public class TooltipOverlay extends View {
    private static final String TAG = TooltipOverlay.class.getSimpleName();
    /**
     * With DST_OUT and a fully opaque source, any shape drawn with this paint makes the bitmap
     * fully transparent inside that shape, which is how the hole over the target is cut.
     */
    final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Rect overlayBounds = new Rect();
    /**
     * Target centre in window coordinates; createOverlay subtracts this view's own window position
     * to get the local drawing position.
     */
    Point target = new Point();
    TooltipView contentView;
    TriangleDrawable arrowDrawable;
    /**
     * Starts in dp and is converted to pixels once in the constructor, so 40 dp at density 2.0
     * becomes 80 px.
     */
    int targetRadius = 40;
    /**
     * Dimming layer with the hole already cut. When it is null or recycled, onDraw falls back to a
     * plain fill of overlayColor.
     */
    Bitmap overlayBitmap;
    private int overlayColor = Color.argb(160, 18, 17, 27);
    private TooltipDismissListener listener;
    /**
     * When this is set, no bitmap is built. The view is redrawn on top of the plain dim fill so it
     * stays undimmed, and the bubble is placed below its bottom edge.
     */
    private View shadowView = null;
    /**
     * Pixels added to the hole's y position, which moves the hole and ring down; the bubble
     * position does not use it.
     */
    private int extraPaddingY = 0;

    public TooltipOverlay(Context context, int textId) {
        super(context);
        targetRadius = AppUtils.dpToPx(targetRadius, context);

        strokePaint.setColor(Color.rgb(255, 208, 17));
        strokePaint.setStrokeWidth(AppUtils.dpToPx(2, context));
        strokePaint.setStyle(Paint.Style.STROKE);

        clearPaint.setColor(Color.rgb(0, 0, 0));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));


        contentView = new TooltipView(context, textId);
        // Shape 1 gives an upward-pointing triangle, aimed at the target above the bubble.
        arrowDrawable=new TriangleDrawable(context.getResources().getColor(R.color.dpm_yellow), 1);
    }

    /**
     * The listener is notified before the bitmap is released. After this call, onDraw can only
     * paint the plain dim colour.
     */
    public void dismiss() {
        if (listener != null) {
            listener.onDismiss(this);
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap=null;
        }
        if (shadowView != null) {
            shadowView = null;
        }
    }

    protected void setShadowView(View shadowView) {
        this.shadowView = shadowView;
    }

    protected void setTarget(Point target) {
        this.target = target;
    }

    protected void setListener(TooltipDismissListener listener) {
        this.listener = listener;
    }

    protected void setExtraPaddingY(int extraPaddingY) {
        // The argument is in dp and is stored in pixels.
        this.extraPaddingY = AppUtils.dpToPx(extraPaddingY, getContext());
    }

    /**
     * Bubble and arrow layout happens here rather than in onLayout. Target, shadow view and
     * padding must therefore be set before the first measure pass. overlayBounds spans the whole
     * view and is used as both source and destination rect when the bitmap is drawn.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        createOverlay();
        overlayBounds.right = getMeasuredWidth();
        overlayBounds.bottom = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            canvas.drawBitmap(overlayBitmap, overlayBounds, overlayBounds, bitmapPaint);
        } else {
            DebugLog.debug(TAG, "overlay not created, draw simple background");
            canvas.drawColor(overlayColor);
        }
        // Drawn after the background so the arrow sits above the dimming.
        arrowDrawable.draw(canvas);

        // The shadow view is painted at its own left and top, which are offsets within its own
        // parent, not within this overlay.
        if(shadowView != null){
            canvas.save();
            canvas.translate(shadowView.getLeft(), shadowView.getTop());
            shadowView.draw(canvas);
            canvas.restore();
        }
        canvas.translate(contentView.getLeft(), contentView.getTop());
        contentView.draw(canvas);
    }

    /**
     * Any touch dismisses the overlay. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return false;
    }

    /**
     * The whole layout is redone only when the bitmap is missing, recycled or a different size
     * from the view. Otherwise later changes to target or shadow view are not picked up until the
     * size changes.
     */
    protected void createOverlay() {
        final int measuredHeight = getMeasuredHeight();
        final int measuredWidth = getMeasuredWidth();
        DebugLog.debug(TAG, String.format("createOverlay called for x=%d, y=%d", measuredWidth, measuredHeight));

        if (measuredWidth == 0 || measuredHeight == 0) {
            DebugLog.debug(TAG, "Wrong bitmap size, skip step");
        }

        if (overlayBitmap == null || overlayBitmap.isRecycled() || overlayBitmap.getWidth() != measuredWidth || overlayBitmap.getHeight() != measuredHeight) {
            if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                DebugLog.debug(TAG, "Overlay already exist, but has incorrect size");
                overlayBitmap.recycle();
                System.gc();
            }
            final int[] location = new int[2];
            getLocationInWindow(location);

            // Margin kept between the bubble and the view's edges, and also added as the gap below
            // the target.
            final int shadowSize = (int) getContext().getResources().getDimension(R.dimen.bs_card_padding);

            // The bubble starts one hole radius below the target centre, in local coordinates. For
            // example, target.y 500, view top in window 100 and radius 80 give 480 before the
            // margin is added.
            int viewTop = target.y - location[1] + targetRadius;
            if(shadowView != null){
                viewTop = shadowView.getBottom();
            }

           if (measuredHeight > 0 && measuredWidth > 0) {
                // AT_MOST lets the bubble wrap its text, but never wider or taller than the view
                // minus the margin on both sides.
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth - shadowSize * 2, View.MeasureSpec.AT_MOST);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight - shadowSize * 2, View.MeasureSpec.AT_MOST);
                contentView.measure(widthMeasureSpec, heightMeasureSpec);

                // shift the window location by the extra vertical padding
                location[1] -= extraPaddingY;

                if(shadowView == null) {

                    DebugLog.debug(TAG, "Create new bitmap for overlay");
                    // ARGB_4444 takes two bytes per pixel, half of ARGB_8888, at the cost of
                    // colour depth.
                    overlayBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(overlayBitmap);
                    canvas.drawColor(overlayColor);
                    // The hole and the ring share a centre and radius, so the stroke outlines the
                    // cut edge.
                    canvas.drawCircle(target.x - location[0], target.y - location[1], targetRadius, clearPaint);
                    canvas.drawCircle(target.x - location[0], target.y - location[1], targetRadius, strokePaint);
                }
            }
            // Centre the bubble on the target, then clamp it inside the margins. With width 1080,
            // margin 24, bubble 600 and local target x 1000: viewX 700 gives right 1300 > 1056, so
            // viewX becomes 456.
            int viewX = target.x - location[0] - contentView.getMeasuredWidth() / 2;
            if(viewX < shadowSize){
                viewX = shadowSize;
            }
            int right = viewX + contentView.getMeasuredWidth();
            if (right > measuredWidth - shadowSize) {
                viewX = measuredWidth - shadowSize - contentView.getMeasuredWidth();
            }

            // The margin is added below either the hole or the shadow view's bottom.
            viewTop += shadowSize;

            contentView.layout(viewX,
                    viewTop,
                    viewX + contentView.getMeasuredWidth(),
                    viewTop + contentView.getMeasuredHeight());
            contentView.invalidate();
            // The arrow box is 14 dp wide and 7 dp tall, centred on the target's x and resting on
            // the bubble's top edge.
            int arrowRadius = AppUtils.dpToPx(7, getContext());
            arrowDrawable.setBounds(new Rect(target.x - location[0] - arrowRadius,
                    contentView.getTop() - arrowRadius,
                    target.x - location[0] + arrowRadius,
                    contentView.getTop()));
        } else {
            DebugLog.debug(TAG, "Overlay already exist");
        }
    }

    public interface TooltipDismissListener {
        void onDismiss(TooltipOverlay tooltipOverlay);
    }

    /**
     * Collects settings and then creates the overlay in build(). An activity must be set, because
     * build() uses it as both context and parent.
     */
    public static class TooltipBuilder {
        private int textRes;
        private Activity activity;
        private Point target;
        private View shadowView;
        private String preferenceKey;
        private TooltipDismissListener listener;
        private int extraPaddingY = 0;

        public TooltipBuilder() {
        }

        /**
         * Returns null when the preference key is already marked true, or when creation throws.
         * The key is marked before the view is created, so each key allows at most one showing.
         */
        public TooltipOverlay build() {
            if (!TextUtils.isEmpty(preferenceKey)) {
                SharedPreferences prefs = DrumPadMachineApplication.getPrefs();
                boolean showed = prefs.getBoolean(preferenceKey, false);
                if (showed) {
                    return null;
                } else {
                    prefs.edit().putBoolean(preferenceKey, true).apply();
                }
            }
            try {
                TooltipOverlay overlay = new TooltipOverlay(activity, textRes);
                overlay.setListener(listener);
                overlay.setExtraPaddingY(extraPaddingY);
                if(target != null){
                    overlay.setTarget(target);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Adds the overlay over the activity's existing content, filling it, so a measure
                // pass follows and runs createOverlay.
                activity.addContentView(overlay, params);
                if(shadowView != null){
                    overlay.setShadowView(shadowView);
                }
                return overlay;
            } catch (Exception e) {
                DebugLog.errorWithThrowable(TAG, String.format("Can't create tooltip overlay due reason: %s", e.getMessage()), e);
            }
            return null;
        }

        public TooltipBuilder setExtraPaddingY(int extraPaddingY) {
            this.extraPaddingY = extraPaddingY;
            return this;
        }

        public TooltipBuilder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public TooltipBuilder setTextRes(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public TooltipBuilder setPreferenceKey(String preferenceKey) {
            this.preferenceKey = preferenceKey;
            return this;
        }

        public TooltipBuilder setListener(TooltipDismissListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Stores the view's centre in window coordinates, using its measured size, so the view
         * must already be measured. A view at (100, 300) sized 80 by 60 gives (140, 330).
         */
        public TooltipBuilder setTarget(View target) {
            int[] locations = new int[2];
            target.getLocationInWindow(locations);
            locations[0] += target.getMeasuredWidth() / 2;
            locations[1] += target.getMeasuredHeight() / 2;
            this.target = new Point(locations[0], locations[1]);
            return this;
        }

        /**
         * The shadow view also becomes the target, so its centre drives the arrow's x position.
         */
        public TooltipBuilder setShadowView(View view) {
            this.shadowView = view;
            return setTarget(view);
        }
    }
}
