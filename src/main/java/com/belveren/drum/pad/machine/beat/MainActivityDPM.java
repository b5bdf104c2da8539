package com.belveren.drum.pad.machine.beat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.melvatia.log.AppLogger;
import com.facebook.android.gms.ads.m;
import com.belveren.drum.pad.machine.beat.activities.fragments.AboutFragment;
import com.belveren.drum.pad.machine.beat.activities.fragments.FragmentCategory;
import com.belveren.drum.pad.machine.beat.activities.fragments.FragmentLibrary;
import com.belveren.drum.pad.machine.beat.activities.fragments.FragmentStuff;
import com.belveren.drum.pad.machine.beat.activities.fragments.MoreFragment;
import com.belveren.drum.pad.machine.beat.activities.fragments.MyMusicFragment;
import com.belveren.drum.pad.machine.beat.activities.fragments.RecordsFragment;
import com.belveren.drum.pad.machine.beat.fcm.PushHelper;
import com.belveren.drum.pad.machine.beat.preset.PresetsDataSource;
import com.belveren.drum.pad.machine.beat.session.SessionSettings;
import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.NetworkStateReceiver;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.functions.Consumer;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the bottom-navigation tabs, the sound bar and the banner panel. It also handles launch
 * intents that open a preset, and auto-opens pads on the first launches.
 */
public class MainActivityDPM extends BaseActivity {
	private static final String TAG = MainActivityDPM.class.getSimpleName();
	private static final String PROMO_TAG = TAG + ".PROMO";

	@BindView(R.id.bottom_navigation) protected BottomNavigationView mNavigationView;

	@BindView(R.id.bottomPanel) FrameLayout mBanner;

	@BindView(R.id.soundbar_action) View mSoundBarAction;
	@BindView(R.id.sounbar_author) TextView mSoundBarAuthor;
	@BindView(R.id.sounbar_title) TextView mSoundBarTitle;
	@BindView(R.id.soundbar_pic) ImageView mSoundBarPic;

	// Root view for applying insets
	@BindView(R.id.root) View mRoot;

	private Unbinder unbinder;

	private boolean isStarted = false;

	/**
	 * Mirrors whether the banner panel is shown. updateBanner only calls hide or show on a change,
	 * so repeated refreshes never repeat either call.
	 */
	private boolean bannerVisible = false;

	public void showMainFragment() {
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.fr_enter_from_right, R.anim.fr_exit_to_left, R.anim.fr_enter_from_left, R.anim.fr_exit_to_right)
				.replace(R.id.main_container, AboutFragment.newInstance())
				.addToBackStack(AboutFragment.categoryTag).commit();
	}

	public void showCategoryFragment(String id){
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.fr_enter_from_right, R.anim.fr_exit_to_left, R.anim.fr_enter_from_left, R.anim.fr_exit_to_right)
				.replace(R.id.main_container, FragmentCategory.newInstance(id)).addToBackStack(FragmentCategory.BACK_STACK_NAME)
				.commit();
	}

	public void showExtraFragment(){
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.fr_enter_from_right, R.anim.fr_exit_to_left, R.anim.fr_enter_from_left, R.anim.fr_exit_to_right)
				.replace(R.id.main_container, RecordsFragment.newInstance())
				.addToBackStack(RecordsFragment.TAG)
				.commit();

		getAppPreferences().isPremium();
		updateBanner(true);
	}

	public void onTabShown(int tab) {
		refreshBannerState(tab);
	}

	/**
	 * At most one wait dialog is kept; showing a new one dismisses the previous one first.
	 */
	androidx.appcompat.app.AlertDialog waitDialog = null;

	private void showWaitDialog(Activity activity){
		if (waitDialog != null){
			if (waitDialog.isShowing()){
				waitDialog.dismiss();
			}
		}

		waitDialog = com.belveren.drum.pad.machine.beat.AppUtils.showWaitDialogRes(activity, R.string.please_wait, false, null);
	}

	/**
	 * The field is cleared before dismissing, so a second call, from either the result or the
	 * error path, does nothing.
	 */
	private void dismissWaitDialog(){
		androidx.appcompat.app.AlertDialog dialog = waitDialog;
		waitDialog = null;

		if (dialog != null){
			dialog.dismiss();
		}
	}

	/**
	 * Receives local download-result broadcasts while the activity is started. A missing id falls
	 * back to -2, and the broadcast is dropped when no preset is found for the id.
	 */
	private BroadcastReceiver presetDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int presetId = intent.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -2);

			DebugLog.debug(TAG, String.format("Hanle intent that preset with id=%s was downloaded",
					presetId + ""));

			PresetInfoDTO presetInfoDTO = getPresetManager().getPreset(presetId);

			if (presetInfoDTO == null){
				return;
			}

			boolean success = intent.getBooleanExtra("resultSuccess", false);

			// Only the preset recorded as pending by openPreset is acted on; results for other
			// downloads are ignored.
			if(getAppPreferences().getPendingPresetId() != presetInfoDTO.getId()){
				return;
			}

			// This is the same isPresetDownloaded check that openPreset uses to open a preset
			// directly.
			if (success && getPresetManager().isPresetDownloaded(presetInfoDTO.getId())){
				// Propose to open it
				DebugLog.debug(TAG, String.format("Preset with id=%s downloaded successfully, " +
								"propose to open it",
						presetInfoDTO.getId()));

				// An existing "pads" source is kept; "library" is only written when none is set.
				if (TextUtils.isEmpty(getAppPreferences().getPlacement("pads"))){
					getAppPreferences().putPlacement("pads", "library");
				}

				PadsActivity.start(MainActivityDPM.this, presetInfoDTO.getId(), true);
				// Resetting to -1 stops a later broadcast for the same preset from opening it
				// again.
				getAppPreferences().setPendingPresetId(-1);
			}
		}
	};

	protected static PresetsDataSource getPresetManager(){
		return DrumPadMachineApplication.getInstance().getPresets();
	}

	/**
	 * The flags deliver the intent to an existing instance through onNewIntent instead of stacking
	 * a new one. "openLib" is always set. The id is added only when it is >= 0, so launch() with
	 * -1 just selects the library tab.
	 */
	public static void launchWithPreset(Context context, int presetId){
		Intent intent = new Intent(context, MainActivityDPM.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		intent.putExtra("openLib", true);
		if (presetId >= 0){
			intent.putExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", presetId);
		}

		context.startActivity(intent);
	}

	public static void launch(Context context){
		launchWithPreset(context, -1);
	}

	/**
	 * No "openLib" extra is set, so handleIntent takes the lesson branch and forwards all extras
	 * to PadsActivity.
	 */
	public static void launchLesson(Context context, int lessonId, int presetId){

		Intent intent = new Intent(context, MainActivityDPM.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		intent.putExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", presetId);
		intent.putExtra("lesonId", lessonId);

		intent.putExtra("logOpen", false);
		context.startActivity(intent);

	}

	/**
	 * The preset shown is the current preset. When none is returned, the click listener is
	 * removed so a stale preset can't be opened.
	 */
	void updateSoundBar(){
		PresetsDataSource manager = DrumPadMachineApplication.getInstance().getPresets();

		int presetId = manager.getCurrentPresetId();

		final PresetInfoDTO toSelect = manager.getPreset(presetId);
		if (toSelect != null){
			mSoundBarAuthor.setText(toSelect.getAuthor());
			mSoundBarTitle.setText(toSelect.getName());

			AppUtils.loadPreset(toSelect, mSoundBarPic);

			mSoundBarAction.setOnClickListener(v -> MainActivityDPM.this.onSoundBarClicked(toSelect, v));

		} else {
			mSoundBarAction.setOnClickListener(null);
		}

	}

	/**
	 * "pads" is written before PadsActivity starts and "pre_selected" after it.
	 */
	private void onSoundBarClicked(PresetInfoDTO preset, View v){
		getAppPreferences().putPlacement("pads", "toolbar");
		PadsActivity.start(MainActivityDPM.this, preset.getId(), false);
		getAppPreferences().putPlacement("pre_selected", "toolbar");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Handles both onCreate and onNewIntent. "openLib" is removed once read, so handling the same
	 * intent again doesn't reopen the library. A missing or negative id only switches to the
	 * library tab.
	 */
	protected void handleIntent(Intent intent){
		if (intent == null){
			return;
		}

		if(intent.hasExtra("openLib")) {
			DebugLog.debug(PushHelper.getPushTag(TAG), "Launched from push need to open library");
			intent.removeExtra("openLib");

			mNavigationView.setSelectedItemId(R.id.menu_library);

			int presetId = intent.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -2);
			if (presetId < 0){
				DebugLog.debug(PushHelper.getPushTag(TAG), "PresetId not set, skip it");
				return;
			}

			DebugLog.debug(PushHelper.getPushTag(TAG), String.format(Locale.US, "Target presetId is %d, try to open", presetId));

			// The wait dialog stays up until the async load reports either a result or an error;
			// both paths dismiss it.
			showWaitDialog(this);

			getPresetManager().getPresetAsync(presetId)
					.timeout(3L, TimeUnit.SECONDS)
					.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.doOnSuccess(this::onPresetInfoLoaded).doOnError(this::onPresetInfoError)
					.subscribe();

			return;
		}

        // Without "openLib", an unknown id falls back to the current preset. If
        // neither exists, nothing happens, even when lesson extras are present.
        int presetId = intent.getIntExtra("com.belveren.drum.pad.machine.beat.extra_preset_id", -2);

        PresetInfoDTO presetInfoDTO = getPresetManager().getPreset(presetId);
        if(presetInfoDTO == null){
            presetInfoDTO = getPresetManager().getPreset(getPresetManager().getCurrentPresetId());
        }

        if(presetInfoDTO == null){
            return;
        }

        if (intent.hasExtra("lesonId")) {
            DebugLog.debug("PUSH_", "Launched from push need to open Beatschool");

            Intent intent1 = new Intent(this, PadsActivity.class);
            Bundle bundle = intent.getExtras();
            intent1.putExtras(bundle);
            // The key is removed from getIntent(), which onNewIntent here never replaces, not from
            // the intent passed in.
            getIntent().removeExtra("lesonId");
            startActivity(intent1);
        }

	}

	private void onPresetInfoLoaded(PresetInfoDTO presetInfo) throws Exception{
		DebugLog.debug(PushHelper.getPushTag(TAG), String.format("PresetInfo loaded successfull, show preset to user"));

		dismissWaitDialog();

		openPreset(presetInfo);

	}

	private void onPresetInfoError(Throwable throwable) throws Exception{
		DebugLog.errorWithThrowable(PushHelper.getPushTag(TAG), String.format("Can't receive preset info due reason: %s",
				throwable), throwable);
		dismissWaitDialog();
	}

	/**
	 * A preset passing isPresetDownloaded opens in pads at once. Otherwise the download popup is shown
	 * and the id is stored as pending, so presetDownloadReceiver opens it when the download
	 * finishes.
	 */
	private void openPreset(PresetInfoDTO presetInfo){
		getPresetManager().stopAllSounds(presetInfo.getId());

		if (getPresetManager().isPresetDownloaded(presetInfo.getId())) {
			PadsActivity.start(this, presetInfo, true);
		} else {
			getAppPreferences().putPlacement("downloads", "push");
			DownloadingPresetPopup.show(this, presetInfo.getId(), true, null);
			getAppPreferences().setPendingPresetId(presetInfo.getId());
		}
	}

	/**
	 * Tabs: 0 is library, 1 is packs, 2 is more. Re-selecting the current tab returns early, so
	 * its fragment isn't recreated. currentTab starts at 0, matching the library fragment added in
	 * onCreate.
	 */
	private void selectTab(int tab){

		if (currentTab == tab){
			return;
		}

		currentTab = tab;

		String category = tab == 0 ? "Library" : "Packs";

		Fragment fragment = tab == 2 ? MoreFragment.newInstance() :
				(tab == 0 ? FragmentLibrary.newInstance() :
						(tab == 1 ? MyMusicFragment.newInstance() : FragmentStuff.newInstance(category)));

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_container, fragment).commit();

		refreshBannerState(currentTab);
	}

	protected void refreshBannerState(int tab){
		getAppPreferences().isPremium();
		updateBanner(true);
	}

	/**
	 * With premium true, a visible banner is hidden and its panel set to GONE. With premium false,
	 * the panel is made visible before the banner is shown into it.
	 */
	private void updateBanner(boolean premium){
		AppLogger.INSTANCE.debug(TAG, String.format("Check banner state, premium: %s", premium + ""));

		FrameLayout v = findViewById(R.id.bottomPanel);
		if (premium){
			if (bannerVisible){
				AppLogger.INSTANCE.debug(TAG, String.format("Banner is visible, need to hide"));
				DubstepClubPreset.hideBanner(v);

				v.setVisibility(View.GONE);

				bannerVisible = false;
			} else {
				AppLogger.INSTANCE.debug(TAG, String.format("Banner is hidden, nothing to do"));
			}
		} else {
			if (!bannerVisible){
				AppLogger.INSTANCE.debug(TAG, String.format("Banner is hidden, need to show"));
				v.setVisibility(View.VISIBLE);
				DubstepClubPreset.showBanner(v);

				bannerVisible = true;
			} else {
				AppLogger.INSTANCE.debug(TAG, String.format("Banner is visible, nothing to do"));
			}
		}



	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m.loadAds(this);

		setContentView(R.layout.activity_main_new);

		SharedPreferences prefs = DrumPadMachineApplication.getPrefs();
		// Views are bound after setContentView; binding earlier finds no views.
		unbinder = ButterKnife.bind(this);

		ViewCompat.setOnApplyWindowInsetsListener(mRoot, (v1, insets) -> {

			androidx.core.view.DisplayCutoutCompat cutout = insets.getDisplayCutout();
			if (cutout != null) {
				if (cutout.getSafeInsetTop() > 0) {
					// With display cutout
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
			// Return consumed insets
			return insets.consumeSystemWindowInsets();

		});

		// init fragments manager
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_container, FragmentLibrary.newInstance())
				.commit();

		// Returning true makes the tapped item display as selected.
		mNavigationView.setOnNavigationItemSelectedListener(nav-> {

			int id = nav.getItemId();
			switch (id){
				case R.id.menu_more:

					AnalyticsTracker.trackEventWithConsent("app_settings_click");

					selectTab(2);
					break;
				case R.id.menu_packs:
					selectTab(1);
					break;
				case R.id.menu_library: default:
					selectTab(0);
					break;
			}

			return true;

		});

		disposables2.add(DrumPadMachineApplication.getInstance()
				.getPresets().observePresets().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(this::onPresetsLoaded));

		disposables2.add(DrumPadMachineApplication.getInstance().getPurchases().observePremiumState()
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Consumer<Integer>) this::onDownloadCountChanged));

		// Only banner-placement and test-group changes trigger a banner refresh.
		disposables2.add(DrumPadMachineApplication.getInstance().getSettings().observeSessionEvents()
				.filter(MainActivityDPM::isBannerSettingEvent).subscribe(this::onSettingChanged));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// This runs after the navigation listener is set, because handleIntent selects the library
		// tab through setSelectedItemId.
		handleIntent(getIntent());

		DebugLog.debug(PROMO_TAG, "Created MainActivity");
		// Without the subscription key, the subs screen opens and the counter is not advanced. The
		// first counted launch shows the promo, the second opens pads in auto-hide mode, and from
		// the third on pads aren't opened here.
		if (getAppPreferences().shouldOpenPads()) {
			DebugLog.debug(PROMO_TAG, "Need to open pads");

			if (!prefs.contains(AppUtils.subscriptionKey)){
				DebugLog.debug(PROMO_TAG, "Need to open SUBS activity first");
				launchPads("PadsActivity.show_subs");
			} else {

				int padsOpenCount = prefs.getInt("prefs_pads_autoshown_count", 0);
				DebugLog.debug(PROMO_TAG, String.format("Launch count: %s", padsOpenCount));

				if (padsOpenCount <= 1){

					if (padsOpenCount == 0){
						DebugLog.debug(PROMO_TAG, "First launch, need to show promo");
						launchPads("PadsActivity.show_promo");
					} else if (padsOpenCount == 1){
						DebugLog.debug(PROMO_TAG, "Second launch, autohide mode for PADS");
						launchPads("PadsActivity.auto_hide");
					}

					prefs.edit().putInt("prefs_pads_autoshown_count", padsOpenCount + 1).apply();
				}
			}
		}

		registerNetworkListener();

	}

	io.reactivex.disposables.CompositeDisposable disposables2 = new io.reactivex.disposables.CompositeDisposable();

	private void onPresetsLoaded(List<PresetInfoDTO> presets) throws Exception{

		updateSoundBar();

	}

	private void onDownloadCountChanged(Integer value) throws Exception{
		refreshBannerState(currentTab);
	}

	private static boolean isBannerSettingEvent(String event) throws Exception{
		return "ISessionSettings.SETT_BANNER_PLACEMENTS".equals(event)
				|| "ISessionSettings.SETT_AB_TEST_GROUP_CHANGED".equals(event);

	}

	private void onSettingChanged(String event) throws Exception{
		refreshBannerState(currentTab);
	}

	/**
	 * Each extra becomes a boolean set to true; for example "PadsActivity.show_promo" gives
	 * {PadsActivity.show_promo=true}. Clearing shouldOpenPads makes one request open pads only
	 * once.
	 */
	private void launchPads(String ...extras){
		SessionSettings session = getAppPreferences();
		session.putPlacement("pads", "library");

		DebugLog.debug(PROMO_TAG, "Starting PADS");

		Bundle activityExtras = null;

		if (extras != null){
			activityExtras = new Bundle();
			for(String extra: extras){
				activityExtras.putBoolean(extra, true);
			}

			DebugLog.debug(PROMO_TAG, String.format("Launching Extras for PADS: %s", activityExtras.toString()));
		}

		PadsActivity.startWithCurrentPreset(MainActivityDPM.this, activityExtras);
		session.setPadsOpened(true);
		session.setShouldOpenPads(false);
	}

	/**
	 * Registration is paired with onStop, so downloads that finish while the activity is stopped
	 * are not handled here.
	 */
	@Override protected void onStart() {
		super.onStart();

		// register download broadcast
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
				.registerReceiver(presetDownloadReceiver, new IntentFilter("com.belveren.drum.pad.machine.beat.load-preset"));

	}

	/**
	 * Each pending analytics event is sent once and its flag cleared. loadType defaults to
	 * "altTab" and is read before "load_type" is cleared, so start_session in the same pass still
	 * gets it.
	 */
	@Override protected void onResume() {
		super.onResume();

		SharedPreferences prefs = DrumPadMachineApplication.getPrefs();

		SessionSettings sessionSettings = getAppPreferences();

		String loadType = sessionSettings.getPlacement("load_type");
		if (TextUtils.isEmpty(loadType)){
			loadType = "altTab";
		}

		if (sessionSettings.isAppOpenPending()) {
			AnalyticsTracker.trackEventWithParams("app_opened",
					AnalyticsTracker.EventParam.of("loadType", loadType));
			sessionSettings.putPlacement("load_type", "");
			sessionSettings.setAppOpenPending(false);
		}

		if (sessionSettings.isSessionActive()) {

			String by = sessionSettings.getPlacement("started_by");
			if (TextUtils.isEmpty(by)){
				by = "other";
			}

			AnalyticsTracker.trackEventWithParams("start_session",
					AnalyticsTracker.EventParam.of("count", prefs.getInt("prefs_session_count", 1) + ""),
					AnalyticsTracker.EventParam.of("loadType", loadType),
					AnalyticsTracker.EventParam.of("by", by));

			sessionSettings.putPlacement("started_by", "");
			sessionSettings.setSessionActive(false);
		}

		updateSoundBar();

		DrumPadMachineApplication.getInstance().getPurchases().queryPurchases();

		updatePresetsIfDue();

	}

	/**
	 * Promotion is only considered when no exit interstitial was shown. The start interstitial is
	 * tried first, and promote runs only if it isn't shown.
	 */
	@Override protected void onPostResume() {
		super.onPostResume();
		DebugLog.debug(PROMO_TAG, "postResume called for MainActivity, checking if promotion enabled");

		boolean displayPromo = false;

		if (getAppPreferences().isExitInterstitialPending()) {
			DebugLog.debug(PROMO_TAG, "Need to shown PADS exit inter");
			getAppPreferences().setExitInterstitialPending(false);

			if (DubstepClubPreset.showInterstitial("interstitial_back")) {

				DebugLog.debug(PROMO_TAG, "Showing PADS exit inter");

			} else {

				DebugLog.debug(PROMO_TAG, "Can't show PADS exit inter");
				displayPromo = true;

			}
		} else {
			displayPromo = true;
		}

		if (displayPromo && !getAppPreferences().isPremium() && DubstepClubPreset.isPromotionEnabled()) {
			DebugLog.debug(PROMO_TAG, "Start promotion");

			if (!tryShowStartInterstitial()) {
				DubstepClubPreset.promote(this);
			}

		} else {
			DebugLog.debug(PROMO_TAG, "Promotion disabled");
		}

		refreshBannerState(currentTab);

	}

	/**
	 * After a successful show, the start interstitial is disabled; a failed attempt leaves it
	 * enabled for the next try.
	 */
	boolean tryShowStartInterstitial() {

		DebugLog.debug(TAG, "Try to show start inter");

		DrumPadMachineApplication app = DrumPadMachineApplication.getInstance();
		if (app.getSettings().isStartInterstitialEnabled()) {
			DebugLog.debug(TAG, "Start inter is enabled");
			boolean res = DubstepClubPreset.showInterstitial("interstitial_on_start");
			if (res) {
				app.getSettings().setStartInterstitialEnabled(false);

			}

			return res;

		} else {
			DebugLog.debug(TAG, "Start inter is disabled");
		}

		return false;
	}

	@Override
	protected void onPause() {

		// The banner is hidden before the activity is paused.
		updateBanner(true);

		super.onPause();
	}

	@Override
	protected void onStop() {

		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(presetDownloadReceiver);

		super.onStop();
	}

	/**
	 * Listeners and subscriptions are released before super.onDestroy. Views are unbound last; a
	 * second unbind throws.
	 */
	@Override protected void onDestroy() {
		unregisterNetworkListener();

		disposables2.dispose();

		super.onDestroy();

		unbinder.unbind();
	}

	NetworkStateReceiver networkStateReceiver = null;
	ConnectivityManager.NetworkCallback networkCallback = null;

	int currentTab = 0;

	/**
	 * On N and above, every available network requests a preset update directly, without the
	 * 15-minute threshold. The created listener is kept in a field so unregisterNetworkListener
	 * can remove that same instance.
	 */
	private void registerNetworkListener(){
		DebugLog.debug(TAG, "Try to register network state receiver");
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
			DebugLog.debug(TAG, "Android API >= VERSION_CODES.N, so using NetworkCallback");
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null){
				NetworkRequest.Builder networkRequest = new NetworkRequest.Builder();

				cm.registerNetworkCallback(networkRequest.build(),
						networkCallback = new ConnectivityManager.NetworkCallback(){
							@Override
							public void onAvailable(Network network) {
								DrumPadMachineApplication.getInstance().getPresets().observePresetsUpdates();
							}
						});

			}
		} else {
			DebugLog.debug(TAG, "Android API < VERSION_CODES.N, so using NetworkStateReceiver");
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			registerReceiver(networkStateReceiver = new NetworkStateReceiver(), filter);
		}

	}

	private void unregisterNetworkListener(){
		DebugLog.debug(TAG, "Try to unregister network state receiver");

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
			DebugLog.debug(TAG, "Android API >= VERSION_CODES.N, so unregister NetworkCallback");
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null){
				if (networkCallback != null){
					cm.unregisterNetworkCallback(networkCallback);
				}
			}
		} else {
			DebugLog.debug(TAG, "Android API < VERSION_CODES.N, so unregister NetworkStateReceiver");
			if (networkStateReceiver != null){
				unregisterReceiver(networkStateReceiver);
			}
		}

	}

	private SessionSettings getAppPreferences(){
		return DrumPadMachineApplication.getInstance().getSettings();
	}

	/**
	 * Throttles preset updates to one per 15 minutes. For example, at time T the threshold becomes
	 * T + 900000 ms, and it is saved before the update starts. A missing threshold of 0 lets the
	 * first call always update.
	 */
	private void updatePresetsIfDue(){
		DebugLog.debug(TAG, "Update presets requested");

		long current = new Date().getTime();
		long threshold = DrumPadMachineApplication.getPrefs().getLong("prefs.presets_threshold", 0);

		DebugLog.debug(TAG, String.format(Locale.US, "Current time %d, threshold: %d", current, threshold));

		if (current > threshold){
			DebugLog.debug(TAG, "Starting update presets");

			DrumPadMachineApplication.getPrefs()
					.edit()
					.putLong("prefs.presets_threshold", current + TimeUnit.MINUTES.toMillis(15))
					.apply();

			DrumPadMachineApplication.getInstance().getPresets().observePresetsUpdates();

		} else {
			DebugLog.debug(TAG, "Presets update not available due threshold reason");
		}

	}

}
