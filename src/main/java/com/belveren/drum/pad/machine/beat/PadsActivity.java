/*
 * Runs the drum pad screen, which holds two pad scenes in a flipper, a 32-step sequencer grid for
 * one selected pad, recording, tempo, and preset loading or downloading, all driven through a
 * shared SoundEngine. A launch intent reaches handleIntent, which calls loadPreset; that either
 * selects the preset in the engine or starts a download whose result comes back through
 * presetReceiver. The engine's onPresetLoaded callback restores the saved step patterns from the
 * "patterns" preferences, and onPause writes them back. During playback the engine's step stream
 * feeds selectStep, which repaints the playhead cell. setupViews must run before anything touches
 * padButtons, and the engine's sound pool is initialised before a preset is loaded or the screen
 * starts.
 */
package com.belveren.drum.pad.machine.beat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvatia.log.AppLogger;
import com.facebook.android.gms.ads.m;
import com.belveren.drum.pad.machine.beat.activities.BeatSchoolActivity;
import com.belveren.drum.pad.machine.beat.activities.MissingBeatschoolPopup;
import com.belveren.drum.pad.machine.beat.activities.fragments.AlertDialogFragment;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.soundengine.SoundEngine;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.storage.dto.SequencerPatternDTO;
import com.belveren.drum.pad.machine.beat.ui.BpmPicker;
import com.belveren.drum.pad.machine.beat.ui.DrumpadLayout;
import com.belveren.drum.pad.machine.beat.ui.PadButton;
import com.belveren.drum.pad.machine.beat.ui.SequencerCellButton;
import com.belveren.drum.pad.machine.beat.ui.SequencerCellIcons;
import com.belveren.drum.pad.machine.beat.ui.SequencerContainer;
import com.belveren.drum.pad.machine.beat.ui.tooltip.TooltipOverlay;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import static com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker.EventParam.of;

/**
 * Receives callbacks from the sound engine, the BPM picker and the tooltip overlay, and routes
 * them into the shared view and sequencer state below.
 */
public class PadsActivity extends BaseActivity implements SoundEngine.SoundEngineListener, BpmPicker.OnBpmChangedListener, TooltipOverlay.TooltipDismissListener {

	private Drawable selectionDrawable;
	private float textSize;

	LinearLayout sceneRoot;
	ViewFlipper sceneFlipper;

	private Drawable pausedIcon;
	private TextPaint textPaint;

	public final static String TAG = PadsActivity.class.getSimpleName();
	/**
	 * Set to this activity in onCreate and onStart, and returned by getInstance.
	 */
	private static PadsActivity instance;
  /** Id of the preset whose download was last requested. */
  private static int currentPresetId = -1;

	public DrumpadLayout padsLayout;
	/**
	 * Any value above 1 makes setupViews inflate a second scene into padsLayoutB, and the
	 * pointer-release and scene-B code depends on that.
	 */
	byte sceneCount = 2;
	/**
	 * Index of the scene shown in the flipper, 0 or 1; switchScene flips it.
	 */
	private int sceneIndex = 0;
	/**
	 * Mode 0 is the plain pad screen. In that mode Back finishes the activity; in any other mode
	 * Back returns to mode 0.
	 */
	private byte mode = 0;
	private boolean sampleMode = false;
	private boolean touchMode = false;
	private boolean loopMode = false;
	private boolean pickColorMode = false;
	private boolean chokeMode = false;
	View sequencerRoot;
	public DrumpadLayout padsLayoutB;
	private Drawable sequenceIcon;
	private TextView label;
	private TextView bpmLabel;
	private BpmPicker bpmPicker;
	private int bpm = 120;

	/**
	 * Used as the request code for the storage permission request and for the explanation dialog,
	 * so onRequestPermissionsResult and onActivityResult both check it.
	 */
	private final int permissionRequestCode = 143;

	SoundEngine soundEngine;
	private PresetInfoDTO currentPreset;

	/**
	 * The pad whose steps the grid shows and edits; toggleCell and clearSequence send their engine
	 * calls for this pad.
	 */
	private int selectedPad;
	/**
	 * The array from the latest loadPadPattern call, used here without copying, so toggleCell
	 * writes straight into it. The loops read indices 0 to 31, so it must hold at least 32
	 * entries.
	 */
	private boolean[] sequencerPattern;
	/**
	 * Filled by bindSequencerCells in layout order. A cell's position in this array matches the
	 * Integer tag on its button.
	 */
	private ToggleButton[] sequencerCells = new ToggleButton[32];
	/**
	 * Supplies the drawables for the grid: getIcon for an active step and getBeatIcon for the
	 * playhead. The choice depends on the selected pad's colour index and its paused state.
	 */
	private SequencerCellIcons padColors = new SequencerCellIcons();
	/**
	 * The record button view last passed to updateRecordButtonBackground; later calls with a null
	 * view fall back to it.
	 */
	View recordButtonView = null;
	private View mainContent;
  androidx.appcompat.app.AlertDialog syncDialog = null;
  /**
   * Read by loadPreset when a preset is neither downloaded nor built in. When true, that preset is
   * downloaded; when false, onPresetMissing is raised.
   */
  private boolean autoDownload = true;
  private TooltipOverlay tooltip;
  private View tutorialButton;

	/**
	 * Holds every Rx subscription this screen makes, and is disposed in onDestroy.
	 */
	CompositeDisposable disposables3 = new CompositeDisposable();
	/**
	 * Half the screen width minus 40 px; applySequencerWidth gives the grid twice this value.
	 */
	public int sequencerWidth;
	private View sceneButton;
	private View sequencerButton;
  /**
   * Set by the insets listener when the display reports a top cutout; updateSystemUi then takes
   * its cutout branch.
   */
  private boolean hasCutout;
  /**
   * Taken from elapsedRealtime in onCreate; onStop reports the difference as whole seconds in
   * preset_closed.
   */
  long startTime = -1;
  /**
   * These four flags record which controls were used, and onStop sends them as "1" or "0" in
   * preset_closed.
   */
  boolean sequencerButtonUsed = false;
  boolean recordButtonUsed = false;
  boolean sceneButtonUsed = false;
  boolean tutorialButtonUsed = false;
  /**
   * Number of true entries in sequencerPattern. loadPadPattern recounts it, toggleCell adds or
   * subtracts one per change, and showPads checks it for zero.
   */
  int activeStepCount = 0;

	/**
	 * The engine is created along with the activity, but its sound pool is only initialised later,
	 * through initEngine in onCreate, onStart or handleIntent.
	 */
	public PadsActivity() {
		soundEngine = new SoundEngine();
	}

	public ToggleButton getSequencerCell(int index){
		// Returns null for a cell that has not been bound yet; an index outside 0 to 31 throws.
		return sequencerCells[index];
	}

  /**
   * Becomes true once onStart sends preset_opened. onStop sends preset_closed only while it is
   * set, then clears it, so each closed event follows an opened one.
   */
  private boolean presetOpenLogged = false;

  /**
   * Playhead position in the grid, 0 to 31; previousStep keeps the prior position so that its cell
   * can be repainted.
   */
  int currentStep;
  int previousStep;

  /**
   * Wraps the step into the 32-cell grid, so step 33 becomes 1. Both the old and the new cell are
   * repainted, so only one cell shows the beat icon. For example, moving from 5 to 6 repaints cell
   * 5 as active or empty and cell 6 as the playhead.
   */
  private void selectStep(int step) {
		step = step % 32;
    previousStep = currentStep;
		currentStep = step;
    refreshCell(previousStep);
    refreshCell(step);
  }

	/**
	 * Stores the step without repainting; the cells change on the next selectStep or refreshCell.
	 */
	public void setCurrentStep(byte currentStep) {
		this.currentStep = currentStep;
	}

	/**
	 * Takes the pad's colour and paused state for the icons. If that lookup fails, for example
	 * because padButtons is not built yet, the previous icons stay. It then counts the active
	 * steps (steps 0, 4, 8 and 12 on gives 4) and repaints the grid.
	 */
	public void loadPadPattern(int pad, boolean[] pattern) {
		selectedPad = pad;
		try {
      padColors.setIndex(padButtons.get(pad).getColorNum());
      padColors.setPaused(soundEngine.isPadPaused(pad));
		} catch (Exception ignore) {
		}
		sequencerPattern = pattern;
		activeStepCount = 0;
		for (boolean step : pattern) {
			if (step) {
        activeStepCount++;
			}
		}

		refreshSequencerCells();
	}


  private void setBpm(int bpm) {
    // Formats with the default locale, giving for example "120 BPM". The label may not be bound
    // yet, hence the null check.
    if (bpmLabel != null) bpmLabel.setText(String.format(Locale.getDefault(), "%d BPM", bpm));
		this.bpm = bpm;
    soundEngine.setBpm(bpm);
  }

	@Override
  public void onValueChanged(int newBpm) {
    setBpm(newBpm);
  }

  /**
   * Turns off each active cell through toggleCell, which also clears the step in the engine and
   * lowers activeStepCount. It then pushes the selected pad's pattern to the engine, starts that
   * pad's stream and unpauses it. A missing pattern or cell only logs an error.
   */
  private void clearSequence() {
		try {
			for (int i = 0; i < 32; i++) {
				if (sequencerPattern[i]) {
					toggleCell(false, sequencerCells[i], i);
				}
			}
			soundEngine.setSequencerPattern(selectedPad);
			soundEngine.startPadStream(selectedPad);
			soundEngine.setPadPaused(selectedPad, false);
			padColors.setPaused(false);
		} catch (Exception e) {
			Log.e(TAG, "clearSequence() error: " + e.toString());
		}
  }

	public void applySequencerWidth(int width) {
		// Only the first non-zero width is kept. showSequencer sets the field before calling, so
		// from there the argument and the field match.
		if (sequencerWidth == 0) {
			sequencerWidth = width;
		}
		if (sequencerRoot != null) {
			final LinearLayout sequencer = (LinearLayout) sequencerRoot.findViewById(R.id.sequencer_rows);
			// The grid width is twice sequencerWidth. On a 1080 px screen that is (1080 - 40) / 2
			// = 520, so the grid is 1040 px wide.
			ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(sequencerWidth * 2, ViewGroup.LayoutParams.MATCH_PARENT);
			sequencer.setLayoutParams(layoutParams);
			sequencer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing until sequencerRoot exists. Clicks on any cell button are handled by one
	 * listener on the container, which reads the cell's position from its tag.
	 */
	public void bindSequencerCells(){
		if (sequencerRoot == null) return;
		SequencerContainer sequencer = (SequencerContainer) sequencerRoot.findViewById(R.id.sequencer_rows);
		sequencer.setOnSequencerButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (v instanceof SequencerCellButton) {
					final SequencerCellButton button = (SequencerCellButton) v;
					int position = (int) button.getTag();
					// The new state is the inverse of the checked state the listener sees, and
					// toggleCell then applies it to the button, the pattern and the engine.
					boolean isOn = !button.isChecked();
					toggleCell(isOn, button, position);
				}
			}
		});

		// Numbers the cells row by row: the first row gets 0 onward, and the next row continues
		// where it stopped. Only ViewGroup children count as cells, and the array has 32 slots, so
		// the layout must give at most 32.
		int index = 0;
		for (int i = 0; i < sequencer.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) sequencer.getChildAt(i);
			for(int j=0;j<row.getChildCount(); j++){
				View cell = row.getChildAt(j);
				if(cell instanceof ViewGroup){
					ToggleButton button = (ToggleButton) cell.findViewById(R.id.sequencer_button);
					button.setTag(Integer.valueOf(index));
					sequencerCells[index] = button;
					index++;
				}
			}
		}
	}

	/**
	 * Paints active and empty steps only. The playhead icon comes from refreshCell or selectStep,
	 * which showSequencer calls right after this.
	 */
	public void refreshSequencerCells() {
		if (sequencerRoot == null) return;

    for (int i = 0; i < 32; i++) {
      ToggleButton button = sequencerCells[i];
			if(button != null) {
				if (sequencerPattern[i]) {
					button.setChecked(true);
					button.setBackgroundResource(padColors.getIcon());
				} else {
					button.setChecked(false);
					button.setBackgroundResource(R.drawable.sequencer_cell_empty);
				}
			}
    }
  }

  private void toggleCell(boolean isOn, ToggleButton button, int position) {
		// Clicks before any pattern is loaded change nothing.
		if(sequencerPattern == null) return;

    button.setChecked(isOn);

    sequencerPattern[position] = isOn;
		// The engine step for the selected pad is updated together with the local array, so
		// playback and the grid agree.
		if(soundEngine != null) soundEngine.setPadStep(selectedPad, position, isOn);

    if (isOn) activeStepCount++;else activeStepCount--;

    refreshCell(position);
  }

  /**
   * The playhead wins over the step state: the cell at currentStep shows the beat icon even when
   * the step is off. Otherwise the button's checked state picks the active or empty drawable.
   */
  private void refreshCell(int position) {
    ToggleButton button = getSequencerCell(position);
		if(button != null) {
			button.setBackgroundResource(position == currentStep ? padColors
          .getBeatIcon() : (button.isChecked() ? padColors
          .getIcon() : R.drawable.sequencer_cell_empty));
		}
  }

  /**
   * Null until the first onCreate; afterwards it holds the activity most recently created or
   * started.
   */
  public static PadsActivity getInstance() {
		return instance;
	}

  /**
   * Opens the current preset. It auto-downloads only when it is built in.
   */
  public static void startWithCurrentPreset(Context context, Bundle bundle) {
    int presetId = DrumPadMachineApplication.getInstance()
        .getPresets().getCurrentPresetId();
    // Always asks to log the open. Auto-download is allowed only when the current preset is built
    // in.
    launch(context, presetId, true,
        DrumPadMachineApplication.getInstance()
            .getPresets().isBuiltInPreset(presetId), bundle);
  }

  public static void start(Context context, PresetInfoDTO item, boolean open) {
    // Launches with the item's id; item must not be null.
    start(context, item.getId(), open);
  }

  public static void start(Context context, int presetId, boolean open) {
    // Always allows auto-download and passes no extra bundle.
    launch(context, presetId, open, true, null);
  }

  protected static void launch(Context context,
      int presetId,
      boolean open,
      boolean download,
      Bundle bundle) {
    Intent intent = new Intent(context, PadsActivity.class);
    // CLEAR_TOP removes the activities above an existing instance. The intent then reaches
    // onNewIntent or a new onCreate, and both pass it to handleIntent.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

    intent.putExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", presetId);
    intent.putExtra("logOpen", open);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("PadsActivity.auto_download", download);
    // putExtras runs after the fixed extras, so any key in the bundle overrides the same key set
    // above.
    if (bundle != null) {
      intent.putExtras(bundle);
    }

    context.startActivity(intent);
  }

	@Override
 protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  /**
   * Only intents carrying a preset id are handled. The id is removed so the same intent is not
   * applied twice. An unknown id falls back to the current preset; if that is missing
   * too, nothing happens.
   */
  protected void handleIntent(Intent intent) {
    if (intent != null && intent.hasExtra("com.belveren.drum.pad.machine.beat.extra_preset_id")) {

      // -2 is used when the extra holds no int; such an id finds no preset, so the current preset
      // is used.
      int id = intent.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -2);
      intent.removeExtra("com.belveren.drum.pad.machine.beat.extra_preset_id");
      DebugLog.debug("L"+TAG, String.format("Try to open preset with id=%s", "" + id));
      PresetInfoDTO preset = getPresets().getPreset(id);
      if (preset == null) {
        preset = getPresets().getPreset(getPresets().getCurrentPresetId());
      }
      if (preset == null) return;

			// The pool may have been released in onStop, and it must be ready before loadPreset
			// asks the engine to select a preset.
			if (!soundEngine.isSoundPoolReady()) {
				soundEngine.initEngine(this, 24);
			}

      // Must be set before loadPreset, which reads it to choose between downloading a preset and
      // reporting it missing.
      autoDownload = intent.getBooleanExtra("PadsActivity.auto_download", true);

      loadPreset(preset);

      // A downloaded preset opens the lesson right away. Otherwise the id is parked in
      // pendingPresetId, and presetReceiver opens the tutorial once that preset's download
      // succeeds.
      if (intent.hasExtra("lesonId")) {
        if (getPresets().isPresetDownloaded(preset.getId())) {
          DebugLog.debug("PUSH_", "Launched from push need to open Beatschool");
          int lessonId = intent.getIntExtra("lesonId", -1);
          intent.removeExtra("lesonId");
          BeatSchoolActivity.start(this, preset.getId(), lessonId);

        } else
        pendingPresetId = preset.getId();
      }

      // Set only after loadPreset, which takes the preset as an argument and does not read this
      // field.
      currentPreset = preset;
    }
  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m.loadAds(this);

    if (!soundEngine.isSoundPoolReady()) {
      soundEngine.initEngine(this, 24);
    }

		// Devices below API 26 are held to portrait by the sensor.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
    startTime = SystemClock.elapsedRealtime();
		instance = this;
		//Set layout
    setupViews();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On a display with a top cutout, system UI switches to the cutout handling. The
			// insets are consumed here, so child views do not get them.
			ViewCompat.setOnApplyWindowInsetsListener(mainContent, (v1, insets) -> {
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        if (cutout != null && cutout.getSafeInsetTop() > 0) {
          hasCutout = true;
          updateSystemUi();
        }
				return insets.consumeSystemWindowInsets();
			});
			// Asks for an insets pass right away, so the listener runs without waiting for a later
			// layout.
			ViewCompat.requestApplyInsets(mainContent);
		}

		mode = 0;

		// Pushes the freshly built pad buttons to the engine in the starting mode.
		applyMode(mode);

		// Premium state 1 hides the banner
		disposables3.add(DrumPadMachineApplication.getInstance().getPurchases()
        .observePremiumState()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(status -> {
          boolean isPremium = status == 1;
          // Status 1 is passed as true, which makes updateBanner hide the banner; any other status
          // shows it.
          updateBanner(isPremium);
        }));


		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//Sequencer setup
		sequenceIcon = AppUtils.getDrawableCompat(R.drawable.icon_pad_sequence);
		pausedIcon = AppUtils.getDrawableCompat(R.drawable.icon_pad_paused_sequence);

		selectionDrawable = AppUtils.getDrawableCompat(R.drawable.pad_selection);
		textPaint = new TextPaint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(getResources().getDimension(R.dimen.new_presets_indicator_text_size));
		// Half of the indicator text dimension; 24 px gives 12 px.
		textSize = getResources().getDimension(R.dimen.new_presets_indicator_text_size) * 0.5f;

		findViewById(R.id.back_btn).setOnClickListener(this::onBackClicked);

		sequencerButton = findViewById(R.id.sequencerBtn);
		label = (TextView) findViewById(R.id.label);
		bpmLabel = (TextView) findViewById(R.id.bpmLabelPads);
		bpmPicker = (BpmPicker) findViewById(R.id.picker);
		bpmPicker.setOnBPMValueCnangedListener(this);

		// This second lookup replaces the view found under sequencerBtn, so from here on
		// sequencerButton refers to bpmBtnMain.
		sequencerButton = findViewById(R.id.bpmBtnMain);
		if (sequencerButton != null) sequencerButton.setOnClickListener(this::toggleSequenceMode);

		sequencerRoot = findViewById(R.id.sequencerRoot);

		sceneButton = findViewById(R.id.btn_change_scene);
		sceneButton.setOnClickListener(this::switchScene);

		deleteButton = findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(this::onClearClicked);

		// Runs after the views are bound, because loadPreset writes the preset name into label.
		handleIntent(getIntent());

		if (soundEngine != null) {
			soundEngine.addListener(this);

			// Steps from the engine are delivered on the main thread to onStepChanged, which moves
			// the playhead.
			disposables3.add(soundEngine.getPlaybackObservable()
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::onStepChanged));
		}

    // Fires on the first layout pass, then removes itself, so the tooltip is built once, after the
    // tutorial button it points at has been measured. Releases before API 16 use the older method
    // name.
    mainContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mainContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					mainContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				// A tooltip failure must not break the screen, so any exception is swallowed here.
				try {
          showTooltip();
				} catch (Exception e) {
				}
			}
		});
	}

	private void onClearClicked(View ignored) {
		clearSequence();
	}

	private void onBackClicked(View ignored) {
		onBackPressed();
	}

	/**
	 * The Byte from the stream is unboxed and passed to selectStep, which wraps it to 0 to 31.
	 */
	private void onStepChanged(Byte step) throws Exception {
		selectStep(step);
	}


	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every activity started from here, the share chooser included, uses the slide-up enter
		// animation.
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.hold);
	}

	@Override
	protected void onStart() {
    // Taken before initEngine. It is true when the pool was not ready, as after onStop released
    // the engine, and then the saved scene state is restored below.
    boolean needToRestoreState = !soundEngine.isSoundPoolReady();

		if (!soundEngine.isSoundPoolReady()) {
			soundEngine.initEngine(this, 24);
		}

    instance = this;

    super.onStart();

    // Gives the engine the current pad buttons on every start, since onConfigurationChanged can
    // rebuild them.
    soundEngine.setPadButtons(padButtons);

    if (needToRestoreState) {
      soundEngine.restoreSceneState();
    }

		// Registered here and unregistered in onStop, so download results are handled only while
		// the screen is started.
		LocalBroadcastManager.getInstance(this)
        .registerReceiver(presetReceiver, new IntentFilter("com.belveren.drum.pad.machine.beat.load-preset"));

		// For the engine preset id "-1", developer buttons are added once; the dev_preset_control
		// lookup prevents a second copy.
		if (soundEngine.getPresetId() != null && soundEngine.getPresetId().equals("-1") && findViewById(R.id.dev_preset_control) == null) {

			View view = getLayoutInflater().inflate(R.layout.main_activity_dev_buttons, null);
			((ViewGroup) findViewById(R.id.main_content)).addView(view, 1);
		}

		if (currentPreset != null) {
			SessionSettings settings = DrumPadMachineApplication.getInstance()
          .getSettings();

      String preSelected = settings.getPlacement("pre_selected");
      // Read before statsKeyLog overwrites the entry with "continued", so the events report the
      // earlier status, "new" for a preset never opened.
      String statusString = getPresetStatus(currentPreset.getId());
      statsKeyLog(currentPreset.getId(), "continued");

      // When the previous opened preset differs, that one is marked "reopened". For example, last
      // 7 and now 12 stores ps_12 "continued" and ps_7 "reopened".
      int lastId = DrumPadMachineApplication.getPrefs().getInt("prefs_last_opened_preset_for_stats", -1);
      DrumPadMachineApplication.getPrefs()
          .edit()
          .putInt("prefs_last_opened_preset_for_stats", currentPreset.getId())
          .apply();
      if (lastId >= 0 && lastId != currentPreset.getId()) {
        statsKeyLog(lastId, "reopened");
      }

			// A pre_selected placement is consumed once: it is cleared to "" and one
			// preset_selected event is sent.
			if (!TextUtils.isEmpty(preSelected)) {
				settings.putPlacement("pre_selected", "");
				AnalyticsTracker.trackEventWithParams("preset_selected",
            of("preset_id", "" + currentPreset.getId()),
            of("type", BaseActivity.getPresets()
                .isPresetAvailable(currentPreset.getId()) ? "free" : "premium"),
            of("status", statusString),
            of("placement", preSelected));
			}

			// preset_opened is sent only after the subscription key exists. Its placement defaults
			// to "library", and the "pads" placement is cleared after use.
			if (DrumPadMachineApplication.getPrefs()
          .contains(com.belveren.drum.pad.machine.beat.utils.AppUtils.subscriptionKey)) {
				String eventPlacement = DrumPadMachineApplication.getInstance()
            .getSettings()
            .getPlacement("pads");
				if (TextUtils.isEmpty(eventPlacement)) {
					eventPlacement = "library";
				}
				AnalyticsTracker.trackEventWithParams("preset_opened",
            of("preset_id", "" + currentPreset.getId()),
            of("type", BaseActivity.getPresets()
                .isPresetAvailable(currentPreset.getId()) ? "free" : "premium"),
            of("status", statusString),
            of("placement", eventPlacement));
				presetOpenLogged = true;
        DrumPadMachineApplication.getInstance().getSettings()
            .putPlacement("pads", "");
			}
		}

		// Without a sequencer, the engine falls back to the current preset. If that is
		// missing, the screen closes.
		if (soundEngine.hasSequencer()) {
			// A ready sequencer without stream mappings only needs the preset reloaded into the
			// engine.
			if (!soundEngine.hasStreamMappings()) {
				soundEngine.reloadPreset(this);
			}
		} else {
			PresetInfoDTO preset = BaseActivity.getPresets().getPreset(BaseActivity.getPresets().getCurrentPresetId());
			if (preset != null) {
				loadPreset(preset);
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen stays on unless the auto-lock preference is true.
		bpmLabel.setKeepScreenOn(!DrumPadMachineApplication.getPrefs().getBoolean("prefs_auto_lock", false));
    // Counted on every resume, including returns from other screens.
    DrumPadMachineApplication.getInstance().getSettings().incrementSessionCount();
  }

	@Override
	protected void onPostResume() {
		super.onPostResume();

    SharedPreferences prefs = DrumPadMachineApplication.getPrefs();
    SessionSettings settings = DrumPadMachineApplication.getInstance().getSettings();
    // false once something else was shown on this resume
    boolean loadAd = true;
    if (getIntent() != null) {
      // The extra is removed, so the flow runs once per intent. The sync dialog shows while the
      // first non-zero premium state is paired with the first A/B test name; if no pair arrives
      // within 5 seconds, the error path runs.
      if (getIntent().hasExtra("PadsActivity.show_subs")) {
        firstResume = false;
        getIntent().removeExtra("PadsActivity.show_subs");
        PadsActivity activity = this;
        showSyncDialog(activity);
        DrumPadMachineApplication application = DrumPadMachineApplication.getInstance();

        @SuppressWarnings("unchecked") Observable<AbTestResult> result =
            Observable.zip(application.getPurchases()
                .observePremiumState()
                .filter(status -> status != 0)
                .take(1L),
                application.getSettings().observeAbTest()
                    .take(1L),
                (status, abTestName) -> new AbTestResult(status, abTestName));

        disposables3.add(result.take(1L)
            .timeout(5L, TimeUnit.SECONDS)
            .subscribe(abTestResult -> {
              dismissSyncDialog();
              if (abTestResult.status == 2
                  && ("ab_test_subscription_out".equals(abTestResult.abTestName) ||
                  "ab_test_subscription_all".equals(abTestResult.abTestName))) {
                markLifecycleResumed();
              }
              prefs.edit().putBoolean(com.belveren.drum.pad.machine.beat.utils.AppUtils.subscriptionKey, true).apply();
            }, throwable -> {
              dismissSyncDialog();
              DubstepClubPreset.showRateOrCrossPromo(activity);
            }, () -> {
              if (!prefs.contains(com.belveren.drum.pad.machine.beat.utils.AppUtils.subscriptionKey)) {
                dismissSyncDialog();
                markLifecycleResumed();
                prefs.edit().putBoolean(com.belveren.drum.pad.machine.beat.utils.AppUtils.subscriptionKey, true).apply();
              }
              DubstepClubPreset.showRateOrCrossPromo(activity);
            }));

        loadAd = false;
      }
      // Backs out automatically 800 ms after resume, and blocks the resume ad.
      if (getIntent().hasExtra("PadsActivity.auto_hide")) {
        firstResume = false;
        getIntent().removeExtra("PadsActivity.auto_hide");
        bpmLabel.postDelayed(this::onBackPressed, 800);
        loadAd = false;
      }
    }

    settings.setBannerRequested(false);
    // Only the first resume, and only one not claimed by the extras above, may show
    // interstitial_pads.
    if (firstResume) {
      firstResume = false;
      if (DubstepClubPreset.showInterstitial("interstitial_pads")) {
        loadAd = false;
      }
    }


    // The pending on-start interstitial is tried first; promotion runs only if no ad was shown on
    // this resume.
    if (loadAd) {
      if (settings.isInterstitialOnStartPending()) {
        if (DubstepClubPreset.showInterstitial("interstitial_on_start")) {
          settings.setInterstitialOnStartPending(false);
          loadAd = false;
        }
      }

      if (loadAd && DubstepClubPreset.isPromotionEnabled()) {
        DubstepClubPreset.promote(this);
      }
    }

    // Passing true hides the banner. It comes back only when the premium subscription in onCreate
    // reports a status other than 1.
    updateBanner(true);
    // A visible sequencer whose engine is not running is restarted by pausing and then resuming
    // it.
    if (isSequencerVisible() && soundEngine != null && !soundEngine.isSequencerRunning()) {
      soundEngine.pauseSequencer();
      soundEngine.resumeSequencer();
    }
  }

	private void markLifecycleResumed() {
		getLifecycle()
      .getCurrentState()
      .isAtLeast(Lifecycle.State.RESUMED);
	}

  private void showSyncDialog(Activity activity) {
    // A dialog that is already showing is dismissed first, so the field tracks only one.
    if (syncDialog != null && syncDialog.isShowing()) {
      syncDialog.dismiss();
    }
    syncDialog = AppUtils.showWaitDialogRes(activity,
        R.string.syncing,
        false,
        null);
  }

  private void dismissSyncDialog() {
    // The field is cleared before dismissing, so later calls from the error, completion or onPause
    // paths do nothing.
    androidx.appcompat.app.AlertDialog dialog = syncDialog;
    syncDialog = null;
    if (dialog != null) dialog.dismiss();
  }

	@Override
	protected void onPause() {
    updateBanner(true);
		super.onPause();
    dismissSyncDialog();
		try {
			// The pattern is written only after restoreSequencerPattern has succeeded.
			if(patternRestored) {
        savePattern();
      }
			// Playback stops, every pad is reset, and an active recording is ended through
			// toggleRecord, the same path as the record button. Any failure is logged and does not
			// stop the pause.
			soundEngine.pauseSequencerAndNotify();
			soundEngine.playAllPads();
			if (soundEngine.isRecording()) {
				toggleRecord(null);
			}
		} catch (Exception e) {
			DebugLog.errorWithThrowable(TAG, String.format("Can't store sequencer pattern due reason: %s", e), e);
		}
	}

	@Override
	protected void onStop() {
		// Scene state is saved before the engine may be released below; onStart restores it when
		// the pool has to be rebuilt.
		soundEngine.saveSceneState();

		// Releases held touches on both scenes, so no pad stays pressed after the screen stops.
		padsLayout.releaseAllPointers();
		if (sceneCount > 1) {
			padsLayoutB.releaseAllPointers();
		}
		super.onStop();

		LocalBroadcastManager.getInstance(this)
        .unregisterReceiver(presetReceiver);
		if (soundEngine.isDefaultPreset()) {
			soundEngine.savePresetToFile(this);
		}
		// When the application is active, recording, playback and the engine are stopped and
		// released. Otherwise only the flag is set back to true and the engine keeps running.
		if (DrumPadMachineApplication.isActive()) {
			if (soundEngine.isRecording()) {
				soundEngine.stopRecording();
			}
			soundEngine.pauseSequencerAndNotify();
			soundEngine.playAllPads();
			soundEngine.release();
		} else {
			DrumPadMachineApplication.setActive(true);
		}

    if (currentPreset != null && presetOpenLogged) {
      presetOpenLogged = false;
      AnalyticsTracker.trackEventWithParams("preset_closed",
          of("preset_id", "" + currentPreset.getId()),
          of("type", BaseActivity.getPresets().isPresetAvailable(currentPreset.getId()) ? "free" : "premium"),
          of("time_1s", "" + (SystemClock.elapsedRealtime() - startTime) / 1000),
          of("sequencer_button", sequencerButtonUsed ? "1" : "0"),
          of("record_button", recordButtonUsed ? "1" : "0"),
          of("scene_button", sceneButtonUsed ? "1" : "0"),
          of("tutorial_button", tutorialButtonUsed ? "1" : "0"));
    }
  }

	/**
	 * True until the first onPostResume that reaches the interstitial check.
	 */
	private boolean firstResume = true;

	@Override
	protected void onDestroy() {
		// The listener and the subscriptions are dropped before super.onDestroy, so no callback
		// reaches a destroyed activity; the engine is paused afterwards.
		if (soundEngine != null) {
			soundEngine.removeListener(this);
		}

    disposables3.dispose();

    super.onDestroy();
    soundEngine.pauseSequencerAndNotify();
	}

	@Override
	public void onBackPressed() {
    // Back first closes a visible tooltip, then ends an active recording, and only then leaves the
    // screen or returns to mode 0.
    if (tooltip != null && tooltip.getVisibility() == View.VISIBLE) {
      tooltip.dismiss();
    } else if (soundEngine.isRecording()) {
			toggleRecord(null);
		} else {
			switch (mode) {
				case 0:
					finish();
					overridePendingTransition(R.anim.hold, R.anim.exit_to_bottom);
					DubstepClubPreset.showInterstitial("interstitial_back");
					break;
				default:
					applyMode((byte) 0);
			}
		}
	}

	@Override
	public void finish() {
		// Every finish path slides the screen out to the bottom.
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.exit_to_bottom);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Each time focus comes back, screen_opened is sent, but only once the subscription
			// key exists, and the system UI flags are applied again.
			if (DrumPadMachineApplication.getPrefs()
          .contains(com.belveren.drum.pad.machine.beat.utils.AppUtils.subscriptionKey)) {
				AnalyticsTracker.trackEventWithParams("screen_opened",
                of("placement", "pads"));
      }
			updateSystemUi();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The whole layout is inflated again, so the mode and the new pad buttons are pushed to
		// the engine once more.
		setupViews();
		applyMode(mode);
		soundEngine.setPadButtons(padButtons);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case permissionRequestCode:
				// Recording is retried with the record button view only when the first result is a
				// grant.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					toggleRecord(findViewById(R.id.toggleButtonRecord));
				}
				return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == permissionRequestCode) {
			// RESULT_OK from the explanation dialog, which used this same request code, triggers
			// the actual permission request.
			if (resultCode == Activity.RESULT_OK) {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else if (requestCode == 48652) {
			if (resultCode == RESULT_OK) {
        // Replaces a pad's sample: the old one is unloaded, the new path is loaded and stored in
        // the preset, and the pad shows the file name, so "/x/kick.wav" shows "kick.wav". A
        // missing padNum leaves everything unchanged.
        int padNum = data.getIntExtra("padNum", -1);
        if(padNum != -1) {
          soundEngine.unloadSample(padNum);
          String sampleFile = data.getStringExtra("samplePath");
          soundEngine.loadSample(this, padNum, sampleFile);
          soundEngine.getPreset().setFileName(padNum, sampleFile);
          padButtons.get(padNum).setSampleName(new File(sampleFile).getName());
        }
      }
    } else if (requestCode == 7861) {
      if (resultCode == RESULT_OK) {
        // A returned preset id is loaded only when the data source knows it.
        int id = data.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -2);
        PresetInfoDTO loadedInfo = BaseActivity.getPresets().getPreset(id);
        if (loadedInfo != null) {
          loadPreset(loadedInfo);
        }
      }
    }
	}

  /**
   * -2 means no lesson is waiting. handleIntent sets it when a lesson push names a preset that is
   * not downloaded, and presetReceiver opens the tutorial once that download succeeds.
   */
  private int pendingPresetId = -2;

  /**
   * The tooltip is built only when the current preset has lessons. Any failure is
   * ignored.
   */
  void showTooltip() {
    try {
      final int presetId = BaseActivity.getPresets()
          .getCurrentPresetId();
      if (BaseActivity.getPresets()
          .hasBeatSchoolLessons(presetId)) {
        tooltip = new TooltipOverlay.TooltipBuilder()
            .setActivity(this)
            .setListener(this)
            .setPreferenceKey("prefs_tooltip_bs_tutorial")
            .setShadowView(tutorialButton)
            .setTextRes(com.belveren.drum.pad.machine.beat.R.string.padsScreen_tutorial_tutorialsButton)
            .build();
      }
    } catch (Exception ignore) {
    }
  }

  @Override
  public void onDismiss(TooltipOverlay view) {
    if (tooltip != null) {
      tooltip.setVisibility(View.GONE);
    }
  }

  /**
   * Saves the tempo and, for each pad with at least one active step, its 32-step pattern. Pad
   * numbers are the padButtons indices across both scenes. The record goes under "pattern_<id>" in
   * the "patterns" preferences, so preset 12 uses "pattern_12".
   */
  private void savePattern() {
		if (soundEngine != null) {
			SequencerPatternDTO pattern = new SequencerPatternDTO();
			pattern.setTempo(bpm);
			// An engine preset id that cannot be parsed becomes -1, and the key becomes
			// "pattern_-1".
			final int presetId = com.belveren.drum.pad.machine.beat.utils.AppUtils.parseIntOrDefault(soundEngine.getPresetId(), -1);
			pattern.setPresetId(presetId);
			for (PadButton button : padButtons) {
				int padNum = button.getPadNum();
				boolean[] padPattern = soundEngine.getPadPattern(button.getPadNum());
				if (!SoundEngine.allFalse(padPattern)) {
					pattern.getPatterns().put(padNum, padPattern);
				}
			}
			// restorePattern reads this text back with fromJSONString, so the two formats must
			// match.
			String value = pattern.toString();
			SharedPreferences preferences = getSharedPreferences("patterns", MODE_PRIVATE);
			String key = "pattern_" + presetId;
			preferences.edit()
          .putString(key, value)
          .apply();

			DebugLog.debug(TAG, String.format(Locale.US, "Try to save sequencer pattern for id=%d with pattern '%s'", presetId, value));
		}
	}

	/**
	 * The preset's own tempo is the default. A stored record replaces the tempo and the pad
	 * patterns only when its embedded preset id matches. An unknown preset leaves both the tempo
	 * and the patterns as they are.
	 */
	private void restorePattern() {
		final int presetId = com.belveren.drum.pad.machine.beat.utils.AppUtils.parseIntOrDefault(soundEngine.getPresetId(), -1);
		DebugLog.verbose(TAG, String.format(Locale.US, "Try to load sequencer pattern for preset with id %d", presetId));

		PresetInfoDTO preset = BaseActivity.getPresets().getPreset(presetId);
		if (preset != null) {
			final String key = "pattern_" + presetId;

			int bpm = preset.getTempo();
			SequencerPatternDTO pattern = null;
			SharedPreferences preferences = getSharedPreferences("patterns", MODE_PRIVATE);
			if(preferences.contains(key)) {
				String storedPattern = preferences.getString(key, "");
				DebugLog.verbose(TAG, String.format(Locale.US, "Prefs contains pattern info for preset with id %d: %s",
						presetId, storedPattern));
				pattern = SequencerPatternDTO.fromJSONString(storedPattern);
				if(pattern != null && pattern.getPresetId() == presetId){
					bpm = pattern.getTempo();

					HashMap<Integer, boolean[]> patterns = pattern.getPatterns();
					if(patterns != null && patterns.size() > 0) {
						DebugLog.verbose(TAG, String.format(Locale.US,
								"Pattern info contains %d patterns for preset with id %d", patterns.size(), presetId));
						for(Map.Entry<Integer, boolean[]> patternEntry : patterns.entrySet()) {
								soundEngine.setPadPattern(patternEntry.getKey(), patternEntry.getValue());
								// Invalidate makes each pad redraw with its restored pattern.
								padButtons.get(patternEntry.getKey()).invalidate();
						}
					}
				}
			}
			DebugLog.verbose(TAG, String.format(Locale.US, "Set tempo as %d for preset with id %d",
					bpm, presetId));
			setBpm(bpm);
		} else {
			DebugLog.debug(TAG, String.format(Locale.US, "Can't find preset info for preset with id %d, skip restore sequencer", presetId));
		}

	}

	@Override
	public void onPresetLoaded() {
		// Posting to the label runs the restore on the UI thread, after the work already queued
		// there.
		label.post(this::restoreSequencerPattern);
	}

  /**
   * Becomes true after the first successful restore and stays true; onPause checks it before
   * saving.
   */
  private boolean patternRestored;
  private BroadcastReceiver presetReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A broadcast is ignored unless its preset is known and matches either the last download
      // request or the pending lesson preset.
      int id = intent.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -2);
      DebugLog.debug("L"+TAG, String.format("Try to open preset with id=%s", id));
      PresetInfoDTO loadedInfo = BaseActivity.getPresets().getPreset(id);
      if (loadedInfo == null) {
        return;
      }
      boolean success = intent.getBooleanExtra("resultSuccess", false);
      if ((PadsActivity.currentPresetId == id || pendingPresetId == id)) {

        if (success) {
          DebugLog.debug(TAG, String.format("Preset with id=%s downloaded " +
              "successfully, propose to open it", loadedInfo.getId()));
          loadPreset(loadedInfo);
          if (pendingPresetId == id) {
            // The tutorial opens for the data source's current preset, after the download result
            // has been loaded.
            openTutorial(null);
          }
        } else {
          // A failed download falls back to the built-in preset, or closes the screen when there
          // is none.
          final PresetInfoDTO first = BaseActivity.getPresets()
              .getPreset(BaseActivity.getPresets().getBuiltInPresetId());
          if (first != null) {
            loadPreset(first);
          } else {
            finish();
          }
        }

      }
    }
  };


  private void restoreSequencerPattern() {
		try {
			restorePattern();
			// Set only when restorePattern returns normally; an exception leaves saving disabled.
			patternRestored = true;
		} catch (Exception e) {
			DebugLog.errorWithThrowable(TAG, String.format("Can't load sequencer pattern due reason: %s", e.getMessage()), e);
		}
	}

	private boolean highlightShown = false;

	@Override
	public void onPadsChanged() {
    // The sequencer is paused when a pad starts playing while no highlight has been shown yet.
    if (!highlightShown && isAnyPadInPlayMode()) soundEngine.pauseSequencer();

		DebugLog.verbose(TAG, "PatternChanged event received from SoundEngine");
		if (soundEngine != null && padButtons != null) {
      try {
        // A pattern with no active steps clears the paused look of the icons. A pattern that is
        // still null throws, and that is ignored.
        if (SoundEngine.allFalse(sequencerPattern)) {
          padColors.setPaused(false);
        }
      } catch (Exception ignore) {
      }
      final boolean anyPlaying = isAnyPadInPlayMode();

			// The play state is read now and applied to the button on the UI thread through post.
			sequencerButton.post(() -> updateSequencerHighlight(anyPlaying));
      highlightShown = isAnyPadInPlayMode();
    }
  }

  private void updateSequencerHighlight(boolean anyPlaying) {
    // The button is highlighted while the grid is open or any pad plays.
    sequencerButton.setSelected(isSequencerVisible() || anyPlaying);
  }

  private AlertDialogFragment alertFragment;

	@Override
 public void onPresetMissing(final int presetId) {
    final DialogFragment fragment = alertFragment;
    if (fragment != null) {
      final Dialog dialog = fragment.getDialog();
      if (dialog != null && dialog.isShowing() && !fragment.isRemoving()) {
        return;
      }
    }
		alertFragment = AlertDialogFragment.newInstance(com.belveren.drum.pad.machine.beat.R.string.error,
        com.belveren.drum.pad.machine.beat.R.string.preset_corrupted_please_redownload);
		alertFragment.setListener(new AlertDialogFragment.AlertDialogListener() {
      @Override
      public void onConfirm() {
        // Confirm downloads the preset again when it is known, and closes the screen when it is
        // not.
        final PresetInfoDTO preset = BaseActivity
            .getPresets()
            .getPreset(presetId);
        if (preset != null) {
          downloadPreset(preset, true);
        } else {
          finish();
        }

      }

      @Override
      public void onCancel() {
        // Cancel falls back to the built-in preset, or closes the screen when there is none.
        final PresetInfoDTO first = BaseActivity
            .getPresets()
            .getPreset(BaseActivity.getPresets().getBuiltInPresetId());
        if (first != null) {
          loadPreset(first);
        } else {
          finish();
        }
      }
    });

		alertFragment.show(getSupportFragmentManager(), "alert_dialog");
	}

	/**
	 * A pad counts only if it is playing and not paused. Any failure, such as pads not yet
	 * collected, reads as false.
	 */
	boolean isAnyPadInPlayMode() {
		try {
			for (PadButton button : padButtons) {
				final int i = button.getPadNum();
				if (soundEngine.isPadPlaying(i) && !soundEngine.isPadPaused(i)) {
          DebugLog.verbose(TAG, "One of pad is in play mode, need to highlight BPM icon");
          return true;
        }
      }
    } catch (Exception ignore) {
    }
    return false;
	}

  /**
   * Tracks the banner's last state, so repeated updates with the same value do nothing.
   */
  private boolean bannerVisible = false;


  /**
   * true hides the banner and false shows it. Each branch acts only when the tracked state
   * differs.
   */
  private void updateBanner(boolean premiumVisible) {
    AppLogger.INSTANCE.debug(TAG, String.format("Check banner state, premium: %s", "" + premiumVisible));
    FrameLayout bannerView = (FrameLayout) findViewById(R.id.bottomPanel);
    if (premiumVisible) {
      if (bannerVisible) {
        AppLogger.INSTANCE.debug(TAG, String.format("Banner is visible, need to hide"));
        DubstepClubPreset.hideBanner(bannerView);
        bannerView.setVisibility(View.GONE);
        bannerVisible = false;
      } else {
        AppLogger.INSTANCE.debug(TAG, String.format("Banner is hidden, nothing to do"));
      }
    } else {
      if (!bannerVisible) {
        AppLogger.INSTANCE.debug(TAG, String.format("Banner is hidden, need to show"));
        bannerView.setVisibility(View.VISIBLE);
        DubstepClubPreset.showBanner(bannerView);
        bannerVisible = true;
      } else {
        AppLogger.INSTANCE.debug(TAG, String.format("Banner is visible, nothing to do"));
      }
    }
  }

  private void updateSystemUi() {
    final View decorView = getWindow().getDecorView();
    // With a cutout, window fullscreen is cleared and only the navigation bar is hidden in
    // immersive mode; the flags are replaced rather than added.
    if (hasCutout) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE);
      return;
    }
    // Without a cutout, fullscreen layout and hiding flags are added to the current ones, and
    // immersive mode is added from API 19 on.
    int flags = decorView.getSystemUiVisibility();
    flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
    }

    decorView.setSystemUiVisibility(flags);
  }

  /**
   * Pairs the premium status and the A/B test name that onPostResume zips together.
   */
  static class AbTestResult {
    int status;
    String abTestName;

    public AbTestResult(int status, String abTestName) {
      this.status = status;
      this.abTestName = abTestName;
    }
  }

  private static String statsKey(int id) {
    // Builds the per-preset statistics key, so id 12 gives "ps_12".
    return "ps_" + id;
  }

  /**
   * Presets without a stored entry read as "new"; statsKeyLog writes "continued" or "reopened".
   */
  public static String getPresetStatus(int id) {
    return DrumPadMachineApplication.getInstance()
        .getSharedPreferences("pre_stats", MODE_PRIVATE)
        .getString(statsKey(id), "new");
  }

  private void statsKeyLog(int id, String status) {
    SharedPreferences preferences = getSharedPreferences("pre_stats", MODE_PRIVATE);
    preferences.edit()
        .putString(statsKey(id), status)
        .apply();
  }

  /**
   * Inflates one scene container per scene into the flipper; each DrumpadLayout is the first child
   * of its container. Scene A pads are collected first, then scene B, so with 12 pads each, B's
   * pads are numbered 12 to 23.
   */
  private void setupViews() {
		setContentView(R.layout.activity_main);
		mainContent = findViewById(R.id.main_content);
		tutorialButton = findViewById(R.id.openTutorial);
		tutorialButton.setOnClickListener(this::onTutorialClicked);
		sceneFlipper = (ViewFlipper) findViewById(R.id.scenes_container);
		sceneRoot = (LinearLayout) findViewById(R.id.scene_root);
		getLayoutInflater().inflate(R.layout.drumpad_scene_container, sceneFlipper);
		padsLayout = (DrumpadLayout) ((ViewGroup) sceneFlipper.getChildAt(0)).getChildAt(0);
		if (sceneCount > 1) {
			getLayoutInflater().inflate(R.layout.drumpad_scene_container, sceneFlipper);
			padsLayoutB = (DrumpadLayout) ((ViewGroup) sceneFlipper.getChildAt(1)).getChildAt(0);
		}
		padButtons = collectPadButtons(padsLayout);
		padsLayout.setPadButtons(padButtons);
		if (sceneCount > 1) {
			ArrayList<PadButton> padButtonsB = collectPadButtons(padsLayoutB);
			padsLayoutB.setPadButtons(padButtonsB);
			padButtons.addAll(padButtonsB);
		}
		// Pad numbers are list indices, and the engine and the saved patterns use them as keys.
		for (int i = 0; i < padButtons.size(); i++) {
			padButtons.get(i).setPadNum(i);
		}
	}

  private void onTutorialClicked(View ignored) {
    openTutorial(tutorialButton);
  }

  public TextPaint getTextPaint() {
		return textPaint;
	}

	public float getTextSize() {
		return textSize;
	}

	public void backPressed(View v) {
		onBackPressed();
	}

	/**
	 * Stores the mode, resets every pad, keeps the record icon in its pressed look while
	 * recording, and pushes the pad buttons to the engine again.
	 */
	void applyMode(byte mode) {

		this.mode = mode;
		soundEngine.playAllPads();
		if (soundEngine.isRecording()) {
			ImageView icon = (ImageView) findViewById(R.id.toggleButtonRecordIcon);
			icon.setImageResource(R.drawable.ic_record_pressed);
		}
		soundEngine.setPadButtons(padButtons);
	}


  private ArrayList<PadButton> padButtons;

  private View deleteButton;

	/**
	 * Flips between scene 0 and scene 1. The slide direction and the A or B icon follow the scene
	 * being shown.
	 */
	public void switchScene(View view) {
    sceneButtonUsed = true;
		ImageView sceneButtonIcon = (ImageView) findViewById(R.id.btn_change_scene_icon);
		if (sceneIndex == 0) {
			sceneIndex = 1;
			sceneFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.enter_from_right));
			sceneFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_left));
			sceneFlipper.setDisplayedChild(1);
			sceneButtonIcon.setImageResource(R.drawable.ic_bs_side_b);
		} else {
			sceneIndex = 0;
			sceneFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.enter_from_left));
			sceneFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_to_right));
			sceneFlipper.setDisplayedChild(0);
			sceneButtonIcon.setImageResource(R.drawable.ic_bs_side_a);
		}

	}

	/**
	 * Expects rows whose children are containers with a PadButton as the first child; any other
	 * layout throws a ClassCastException here.
	 */
	private ArrayList<PadButton> collectPadButtons(ViewGroup drumpadLayout) {
		ArrayList<PadButton> padButtons = new ArrayList<>();
		for (int i = 0; i < drumpadLayout.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) drumpadLayout.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				PadButton padButton = (PadButton) ((ViewGroup) row.getChildAt(j)).getChildAt(0);
				padButtons.add(padButton);
			}
		}
		return padButtons;
	}

	public void toggleRecord(View view) {
    recordButtonUsed = true;
		// Only FREE_SPACE leaves the button untouched. STORAGE_NOT_MOUNTED also shows a storage
		// toast, ALREADY_RECORDING also pauses the sequencer, and REQUEST_PERMISSION asks for
		// storage permission.
		switch (soundEngine.startRecording(this)) {
			case SoundEngine.SUCCESS:
				updateRecordButtonBackground(null);
				break;
			case SoundEngine.STORAGE_NOT_MOUNTED:
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.ext_storage_not_available), Toast.LENGTH_LONG).show();

				updateRecordButtonBackground(null);
				break;
			case SoundEngine.ALREADY_RECORDING:
				soundEngine.pauseSequencerAndNotify();
				// Update audio record button.
				updateRecordButtonBackground(null);
				break;
			case SoundEngine.FREE_SPACE:
				AppUtils.showDialogForActivity(PadsActivity.this, R.string.warning, R.string
						.not_enough_space_to_record, -1, R.string.ok, -1, false, -1);
				break;
			case SoundEngine.REQUEST_PERMISSION:
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Show an explanation to the user before asking again.
					AppUtils.showDialogForActivity(PadsActivity.this,
							R.string.attention,
							R.string.permission_request_save_records, -1,
							R.string.allow,
							R.string.deny,
							true, permissionRequestCode);
				} else {
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(this,
							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							permissionRequestCode);
				}
				break;

		}
	}

	public void refreshRecordButton() {
		updateRecordButtonBackground(null);
	}

	public void updateRecordButtonBackground(View view) {
		// A null view falls back to the remembered record button, and the view used is remembered
		// for later calls.
		view = view == null ? recordButtonView : view;

		// The icon is found inside the given view; the label is always looked up from the
		// activity.
		ImageView icon = (ImageView) findViewIn(view, R.id.toggleButtonRecordIcon);
		if(icon == null) return;
		TextView label = (TextView) findViewById(R.id.toggleButtonRecordLabel);

		final boolean isRecording = soundEngine.isRecording();

		icon.setImageResource(isRecording ? R.drawable.ic_record_pressed : R.drawable.ic_record_normal);
		label.setText(isRecording ? R.string.recording : R.string.record);

		recordButtonView = view;
	}

	protected View findViewIn(final View view, int resId) {
		return view != null ? view.findViewById(resId) : findViewById(resId);
	}

	public boolean isSequencerVisible() {
		return sequencerRoot != null && sequencerRoot.getVisibility() == View.VISIBLE;
	}

	/**
	 * Switches between the grid and the pads according to whether the grid is visible right now.
	 */
	public void toggleSequenceMode(View view) {
		sequencerButtonUsed = true;
    if (isSequencerVisible()) {
			showPads();
		} else {
			showSequencer();
		}
	}

	/**
	 * Opens the grid: pad selection is enabled, tempo and default tempo are set, the grid is sized
	 * and bound, and the cells and playhead are painted. Both scene layouts move out of the
	 * flipper into sceneRoot, and playback starts.
	 */
	private void showSequencer() {
		sequencerButton.setSelected(true);
		for (PadButton view : padButtons) {
			view.setSelectionDisabled(false);
		}
		sequencerRoot.setVisibility(View.VISIBLE);
    bpmPicker.setBpm(bpm);
    if (currentPreset != null) bpmPicker.setDefaultBpm(currentPreset.getTempo());
		sequencerWidth = (getResources().getDisplayMetrics().widthPixels - 40) / 2;
		if (sequencerWidth != 0) {
			applySequencerWidth(sequencerWidth);
		}
		bindSequencerCells();
		if (sequencerPattern != null) {
			refreshSequencerCells();
			selectStep(currentStep);
		}

		sceneFlipper.setVisibility(View.GONE);
		moveView(padsLayout, sceneRoot);
		moveView(padsLayoutB, sceneRoot);
		sceneRoot.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		sceneButton.setVisibility(View.GONE);

    AnalyticsTracker.trackEventWithParams("screen_opened",
        of("placement", "sequencer"));
		soundEngine.startPlayback();
	}

	/**
	 * Reverses showSequencer: the grid hides, both layouts go back into their flipper containers
	 * (scene 0, then 1), pad selection is disabled and playback stops.
	 */
	private void showPads() {
		sequencerButton.setSelected(isAnyPadInPlayMode());
		sequencerRoot.setVisibility(View.GONE);
    // With no active steps, the selected pad's pattern is pushed to the engine before the grid
    // closes.
    if (activeStepCount == 0 && soundEngine != null) {
      soundEngine.setSequencerPattern(selectedPad);
    }
		sceneRoot.setVisibility(View.GONE);

		moveView(padsLayout, (ViewGroup) sceneFlipper.getChildAt(0));
		moveView(padsLayoutB, (ViewGroup) sceneFlipper.getChildAt(1));

		sceneFlipper.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		sceneButton.setVisibility(View.VISIBLE);

    AnalyticsTracker.trackEventWithParams("screen_opened",
        of("placement", "pads"));

    for (PadButton padButton : padButtons) {
      padButton.setSelectionDisabled(true);
    }
		soundEngine.stopPlayback();
	}

	/**
	 * A view can have only one parent, so it is detached before being added; addView would
	 * otherwise throw. A null view, as with no scene B, is skipped.
	 */
	private void moveView(View view, ViewGroup newParent) {
		if (view != null) {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			newParent.addView(view);
		}

	}

	public Drawable getPausedIcon() {
		return pausedIcon;
	}

	public Drawable getPlayIcon() {
		return sequenceIcon;
	}

	public Drawable getSelectionDrawable() {
		return selectionDrawable;
	}


  /**
   * Resets playback and saved engine state, shows the name, and records the time of use under the
   * preset id in the "recs" preferences. Id -1 adds the developer buttons and loads by id.
   */
  private void loadPreset(PresetInfoDTO currentPreset) {
    soundEngine.resetPlayback();
		soundEngine.clearSavedState();
    label.setText(currentPreset.getName());
		getSharedPreferences("recs", MODE_PRIVATE)
        .edit()
        .putString("" + currentPreset.getId(), "" + new Date().getTime())
        .apply();
    if (currentPreset.getId() == -1) {
      View view = getLayoutInflater().inflate(R.layout.main_activity_dev_buttons, null);
      final ViewGroup mainRoot = (ViewGroup) findViewById(R.id.main_content);
      mainRoot.addView(view, 1);
			soundEngine.loadPresetById(this, currentPreset.getId());
		} else {
      PresetsDataSource dataSource = BaseActivity.getPresets();
      // Sounds are stopped for a preset that is not available before it is selected or downloaded.
      if (!dataSource.isPresetAvailable(currentPreset.getId())) {
        dataSource.stopAllSounds(currentPreset.getId());
      }

      // Downloaded or built-in presets are selected from the engine. Any other preset is downloaded,
      // or reported missing when auto-download is off.
      if (dataSource.isPresetDownloaded(currentPreset.getId()) ||
          dataSource.isBuiltInPreset(currentPreset.getId())) {
        soundEngine.selectPresetById(this, currentPreset.getId());
      } else {
        if (autoDownload) {
          downloadPreset(currentPreset, true);
        } else {
          onPresetMissing(currentPreset.getId());
        }
      }
    }
  }

  /**
   * Records the requested id first, so presetReceiver accepts the download result. A preset
   * already downloaded is selected directly; otherwise the download popup gets its version and
   * file count.
   */
  private void downloadPreset(PresetInfoDTO preset, boolean associate) {
    currentPresetId = preset.getId();
    DebugLog.debug("L"+TAG, String.format("Try to load preset with id='%s'", preset.getId()));
    PresetsDataSource dataSource = DrumPadMachineApplication.getInstance()
        .getPresets();
    if (dataSource.isPresetDownloaded(preset.getId())) {
      dataSource.stopAllSounds(preset.getId());
      soundEngine.selectPresetById(this, preset.getId());
    } else {
      DownloadingPresetPopup.launchPopup(this, null, preset.getId(), preset.getVersion(), preset.getFiles().size(), false, associate, null);
    }
  }

  /**
   * Always uses the data source's current preset id, whatever preset the caller had in hand.
   */
  public void openTutorial(View view) {
    tutorialButtonUsed = true;
    int presetId = BaseActivity.getPresets()
        .getCurrentPresetId();
    AnalyticsTracker.trackEventWithParams("tutorial_button_selected",
        of("preset_id", "" + presetId));
    // A preset with lessons opens the lesson screen; otherwise the missing-lesson popup is shown.
    if (BaseActivity.getPresets()
        .hasBeatSchoolLessons(presetId)) {
      BeatSchoolActivity.start(this, presetId);
    } else {
      MissingBeatschoolPopup.start(this, presetId);
    }
  }

	public void setSample(View view) {
		sampleMode = !sampleMode;
	}

	public void toggleTouchMode(View view) {
		touchMode = !touchMode;
	}

	public void toggleLoopMode(View view) {
		loopMode = !loopMode;
	}

	public void toggleChokeMode(View view) {
		chokeMode = !chokeMode;
	}

	/**
	 * Writes the engine's preset as JSON into "dev_preset.json" in the external cache and shares
	 * it through a chooser. A write failure returns without opening the chooser; a JSON failure
	 * only prints its stack trace.
	 */
	public void exportPresetToJSON(View view) {
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new
					String[] {"dev@presets.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Preset JSON");

			File file = new File(getExternalCacheDir(), "dev_preset.json");
			try {
				FileOutputStream stream = new FileOutputStream(file);
				stream.write(soundEngine.getPreset().toJson(true).toString().getBytes());
				stream.close();
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
			} catch (IOException e) {
				return;
			}
			startActivity(Intent.createChooser(emailIntent, "Send preset"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void pickPadColor(View view) {
		pickColorMode = !pickColorMode;
	}

}
