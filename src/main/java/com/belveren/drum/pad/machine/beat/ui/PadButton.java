/*
 * Plays one drum pad of a SoundEngine, identified by padNum, and draws that pad's state. Taps go
 * through handleTap and onTouchUp, which play, pause, select or re-pitch the pad depending on
 * whether it is triggered and whether the sequencer is visible in PadsActivity. setPadColor picks
 * the pad's color drawables and builds the highlight-to-normal fade that playTransition shows.
 * onDraw overlays a play or pause icon, a selection frame and, for a missing sample, a text
 * description, and draw adds the tap marker on top. setEngine and setPadNum must be called before
 * taps arrive, since handleTap uses the engine without a null check.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.PadsActivity;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.soundengine.SoundEngine;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

public class PadButton extends AppCompatButton {
  public static final String logTag = PadButton.class.getSimpleName();

  /**
   * Parallel arrays indexed by colorNum; a color index must be 0 to 4 to match their five entries.
   */
  private static int padDrawables[] = {R.drawable.pad_blue, R.drawable.pad_purple, R.drawable.pad_green, R.drawable.pad_yellow, R.drawable.pad_red};
  private static int padHighlightDrawables[] = {R.drawable.pad_blue_highlight, R.drawable.pad_purple_highlight, R.drawable.pad_green_highlight, R.drawable.pad_yellow_highlight, R.drawable.pad_red_highlight};

  /**
   * Stays -1 until setPadColor runs; isEnabled reports false while it is negative.
   */
  private byte colorNum;
  /**
   * Highlight drawable for the current color, set as the background when a pad starts playing
   * outside selection mode.
   */
  private int bgResource;
  private int padNum;
  /**
   * Treated as visible when greater than zero.
   */
  private int tapMarkerVisible;
  private Rect rect = new Rect();

  private SoundEngine engine;

  private Drawable selectionDrawable;

  private String sampleName;

  /**
   * Field initializers run after the super constructor, so getContext() is already available for
   * the 40 dp conversion.
   */
  private int tapMarkerSize = AppUtils.dpToPx(40, getContext());
  private Drawable tapMarkerDrawable;

  private boolean selectionDisabled = false;

  public PadButton(Context context) {
    super(context);
    init(context);
  }

  public PadButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public PadButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    colorNum = -1;

    int textSizeSp = 20;
    float scale = getResources().getDisplayMetrics().density;
    // Example: at density 2.0, 20 * 2.0 + 0.5 = 40.5, truncated to 40 px; adding 0.5 rounds to the
    // nearest pixel.
    int textSizePixels = (int) (textSizeSp * scale + 0.5f);
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
    setTextColor(0xffffffff);
    setTypeface(null, Typeface.BOLD);

    selectionDrawable = com.belveren.drum.pad.machine.beat.AppUtils.getDrawableCompat(R.drawable.pad_selection);
  }

  public Activity getActivity() {
    return PadsActivity.getInstance();
  }

  private BoundsTransitionDrawable fadeoutAnim;

  public void setColorNum(byte colorNum) {
    this.colorNum = colorNum;
  }

  public byte getColorNum() {
    return colorNum;
  }

  public void setPadNum(int padNum) {
    this.padNum = padNum;
  }

  public int getPadNum() {
    return this.padNum;
  }

  public void setTapMarketVisible(int visible) {
    tapMarkerVisible = visible;

    // Loaded once on first call; if pads_tap fails, pads_tap_x is tried, and if both fail the
    // error is logged and reported, the marker stays null, and draw skips it.
    if (tapMarkerDrawable == null) {
      try {
        tapMarkerDrawable = com.belveren.drum.pad.machine.beat.AppUtils.getDrawableCompat(R.drawable.pads_tap);
      } catch (Exception e) {
        try {
          tapMarkerDrawable = com.belveren.drum.pad.machine.beat.AppUtils.getDrawableCompat(R.drawable.pads_tap_x);
        } catch (Exception e2) {
          DebugLog.errorWithThrowable(logTag, "Can't load resource for tap help pointer due resason: " + e2.getMessage(), e2);
          Crashlytics.logException(e2);
        }
      }
    }
    invalidate();
  }

  public boolean isTapMarkerVisible() {
    return tapMarkerVisible > 0;
  }

  private void runTransition(int duration) {
    playTransition(duration);
  }

  public void postTransition(final int duration) {
    // Posting defers the transition until the UI thread's queue reaches it, after the current
    // event finishes; the argument is the transition duration in ms, not a delay.
    post(() -> runTransition(duration));
  }

  private void playTransition(int duration) {
    // Nothing to play until setPadColor has built the fade.
    if (fadeoutAnim == null) {
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      setBackground(fadeoutAnim);
    } else {
      setBackgroundDrawable(fadeoutAnim);
    }

    // Runs the fade in the layer order setPadColor gives it, from the highlight drawable to the
    // normal color drawable.
    fadeoutAnim.startTransition(duration);
  }

  public void onTouchDown() {
    handleTap();
    // Half a second later the release path runs as if the finger had lifted.
    postDelayed(this::onTouchUp, 500);
  }

  public void handleTap() {
    if (!isClickable()) {
      return;
    }

    // A triggered pad cycles its pitch, plays, and shows the new pitch as its text.
    if (engine.isPadTriggered(padNum)) {
      engine.cyclePadPitch(padNum);
      engine.playPad(padNum, true);
      try {
        setText(Short.toString(engine.getPadPitch(padNum)));
      } catch (Exception ignore) {
      }
    } else {
      // While the sequencer is visible, a tap previews a pad that isn't playing, marks an
      // unselected pad as selected, or toggles pause on an already selected pad that is playing.
      if (isSelectionMode()) {
        if (!engine.isPadPlaying(padNum)) {
          engine.playPad(padNum, false);
          postTransition(200);
        }
        if (!engine.isPadSelected(padNum)) {
          engine.selectPad(padNum);
        } else {
          if (engine.isPadPlaying(padNum)) {
            engine.togglePadPaused(padNum);
          }
        }
      } else {
        // Outside selection mode a tap toggles pause on a playing pad, or starts it with the
        // highlight background.
        if (engine.isPadPlaying(padNum)) {
          engine.togglePadPaused(padNum);
        } else {
          setBackgroundResource(bgResource);
          engine.playPad(padNum, true);
        }
      }
    }
  }

  private boolean isSelectionMode() {
    // True only when the activity exists and its sequencer is visible.
    return (PadsActivity.getInstance() != null && PadsActivity.getInstance().isSequencerVisible());
  }

  public void onTouchUp() {
    if (!isClickable()) {
      return;
    }

    // The fade runs only for a pad that isn't playing at release; a playing pad keeps its current
    // background.
    if (isSelectionMode() || engine.isPadPlaying(padNum)) {
      return;
    }

    if (engine.isPadStopOnRelease(padNum)) {
      engine.startPadStream(padNum);
    }

    playTransition(200);
  }

  public void setPadColor(byte colorIndex, boolean animated) {
    if (colorIndex < 0) {
      return;
    }

    // Animates only when the color actually changes and the caller asked for it.
    boolean doAnim = (colorNum != colorIndex) && animated;

    setColorNum(colorIndex);
    setBgResouces(padHighlightDrawables[colorIndex]);

    Resources res = getResources();
    if (doAnim) {
      // Fades from the inactive pad drawable to the color drawable over 100 ms.
      BoundsTransitionDrawable transition;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        transition = new BoundsTransitionDrawable(new Drawable[]{res.getDrawable(R.drawable.pad_inactive, null), res.getDrawable(padDrawables[colorIndex], null)});
      } else {
        transition = new BoundsTransitionDrawable(new Drawable[]{res.getDrawable(R.drawable.pad_inactive), res.getDrawable(padDrawables[colorIndex])});
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        setBackground(transition);
      } else {
        setBackgroundDrawable(transition);
      }

      transition.startTransition(100);
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        setBackground(res.getDrawable(padDrawables[colorIndex]));
      }
    }

    // Built on every call, animated or not, so playTransition uses the current color; the local
    // name shadows the field, and the setter below stores it.
    BoundsTransitionDrawable fadeoutAnim;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      fadeoutAnim = new BoundsTransitionDrawable(new Drawable[]{res.getDrawable(padHighlightDrawables[colorIndex], null), res.getDrawable(padDrawables[colorIndex], null)});
    } else {
      fadeoutAnim = new BoundsTransitionDrawable(new Drawable[]{res.getDrawable(padHighlightDrawables[colorIndex]), res.getDrawable(padDrawables[colorIndex])});
    }

    setFadeoutAnim(fadeoutAnim);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (engine == null) {
      return;
    }

    // Triggered pads show their pitch centered; other pads keep their text at the left.
    setGravity(engine.isPadTriggered(padNum) ? Gravity.CENTER : Gravity.LEFT);

    if (engine.isPadPlaying(padNum) && !engine.isPadTriggered(padNum)) {
      Drawable icon;
      if (engine.isPadPaused(padNum)) {
        icon = PadsActivity.getInstance().getPausedIcon();
      } else {
        icon = PadsActivity.getInstance().getPlayIcon();
      }

      int w = getWidth();
      int h = getHeight();

      // Example at density 2.0: 30 dp is 60 px; on a 200 px wide pad 60 < 100, so the icon grows
      // to 36 dp, 72 px, while on a 100 px pad it stays 60 px. The icon is then centered.
      int size = AppUtils.dpToPx(30, getContext());
      if (size < w / 2) {
        size = AppUtils.dpToPx(36, getContext());
      }

      rect.set(0, 0, size, size);

      rect.offsetTo((w - size) / 2, (h - size) / 2);
      icon.setBounds(rect);
      icon.draw(canvas);
    }

    if (engine.isPadSelected(padNum) && !selectionDisabled) {
      Drawable playButton = getIconPadSelected();

      rect.set(0, 0, getWidth(), getHeight());
      // The selection frame is inset 2 dp from every edge.
      int border = AppUtils.dpToPx(2, getContext());
      rect.inset(border, border);

      playButton.setBounds(rect);
      playButton.draw(canvas);

    }

    if (engine.isPadSampleMissing(padNum)) {
      // Builds a four-line description: sample name, release mode, loop mode and choke group,
      // where group 0 means no choke.
      String desc = sampleName;
      if (engine.isPadStopOnRelease(padNum)) {
        desc = desc + "\non touch only";
      } else {
        desc = desc + "\nto end";
      }

      if (engine.isPadLoop(padNum)) {
        desc = desc + "\nlooped";
      } else {
        desc = desc + "\nnon looped";
      }

      int choke = engine.getPadChokeGroup(padNum);
      if (choke == 0) {
        desc = desc + "\nno choke";
      } else {
        desc = desc + "\nchoke: " + choke;
      }

      TextPaint paint1 = PadsActivity.getInstance().getTextPaint();
      // Wrapped to 90% of the canvas width and offset by the activity's text size in both
      // directions.
      StaticLayout l = new StaticLayout(desc, paint1, (int) Math.round(canvas.getWidth() * 0.9), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

      canvas.save();
      float textSizeOffset = PadsActivity.getInstance().getTextSize();
      canvas.translate(textSizeOffset, textSizeOffset);
      l.draw(canvas);
      canvas.restore();
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // super.draw runs the background, onDraw and the foreground first, so the marker lands on top
    // of everything.
    super.draw(canvas);
    if (isTapMarkerVisible() && tapMarkerDrawable != null) {
      // A square of tapMarkerSize pixels in the top-right corner.
      tapMarkerDrawable.setBounds(getWidth() - tapMarkerSize, 0, getWidth(), tapMarkerSize);
      tapMarkerDrawable.draw(canvas);
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Treats the tap marker as one of this view's drawables, so invalidation and animation
    // requests from it are accepted.
    return super.verifyDrawable(who) || who == tapMarkerDrawable;
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (tapMarkerDrawable != null) {
      tapMarkerDrawable.jumpToCurrentState();
    }
  }

  private Drawable getIconPadSelected() {
    // The activity's shared drawable is preferred; the one loaded in init serves when the activity
    // is gone.
    if (PadsActivity.getInstance() != null) {
      return PadsActivity.getInstance().getSelectionDrawable();
    }

    return selectionDrawable;
  }

  public void setBgResouces(int resources) {
    bgResource = resources;
  }

  public void setFadeoutAnim(BoundsTransitionDrawable fadeoutAnim) {
    this.fadeoutAnim = fadeoutAnim;
  }

  public void setSampleName(String sampleName) {
    this.sampleName = sampleName;
    invalidate();
  }

  public void setEngine(SoundEngine engine) {
    this.engine = engine;
  }

  public SoundEngine getEngine() {
    return engine;
  }

  @Override
  public boolean isEnabled() {
    // Enabled only once a color has been assigned through setPadColor or setColorNum.
    return colorNum >= 0;
  }

  public void setSelectionDisabled(boolean selectionDisabled) {
    this.selectionDisabled = selectionDisabled;
  }
}
