/*
 * Builds the More tab. onCreateView inflates the layout, loads the banner with Glide, wires the
 * subscription, settings, support and about entries, and subscribes to the premium-state stream,
 * whose handler hides the banner section. The subscription is disposed in onDestroyView, so
 * handlers stop once the view is gone. Each onResume asks Zendesk for requests with updates and
 * writes their count into settings, which is also reset to 0 when support is opened. openSupport
 * is static so AboutFragment can also open the Help Center, which carries device and app details
 * as custom fields.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.MainActivityDPM;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.SimpleSettingsActivity;
import com.belveren.drum.pad.machine.beat.activities.SubscriptionIntroActivity;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zendesk.commonui.UiConfig;
import zendesk.support.CustomField;
import zendesk.support.RequestProvider;
import zendesk.support.RequestUpdates;
import zendesk.support.Support;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;

/**
 * "More" tab with subscription, settings, support and about entries, a banner, and the count of support requests
 * with unread replies, kept in settings.
 */
public class MoreFragment extends Fragment {

    private static final String TAG = MoreFragment.class.getSimpleName();

    /**
     * Premium-state subscription, held from onCreateView until onDestroyView.
     */
    private Disposable subscription;
    private TextView label;
    private ImageView bannerImage;
    private View container;
    private View bannerSection;


    public static MoreFragment newInstance() { return new MoreFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_more, container, false);

        ((TextView) view.findViewById(R.id.label)).setText(R.string.tabMore);

        // Rewrites the stored count with its own value; the Zendesk query in onResume then
        // replaces it.
        updateUnreadCount(DrumPadMachineApplication.getInstance().getSettings().getUnreadCount());

        bannerSection = view.findViewById(R.id.banner_section);
        bannerImage = (ImageView) view.findViewById(R.id.bannerImage);

        // No disk cache and skipMemoryCache make each inflate decode the drawable from resources
        // again. IMMEDIATE raises the load's priority, and dontAnimate shows the image without a
        // fade. The value returned by each call is kept.
        RequestOptions options = new RequestOptions();
        options = options.diskCacheStrategy(DiskCacheStrategy.NONE);
        options = options.priority(Priority.IMMEDIATE);
        options = options.fitCenter();
        options = options.skipMemoryCache(true);
        options = options.dontAnimate();

        // The request follows the lifecycle of the inflater's context, not of this fragment.
        Glide.with(inflater.getContext())
                .load(R.drawable.bg_banner_more)
                .apply(options)
                .into(bannerImage);

        view.findViewById(R.id.action_subs).setOnClickListener(this::onSubscriptionClick);
        view.findViewById(R.id.action_settings).setOnClickListener(this::onSettingsClick);
        view.findViewById(R.id.action_support).setOnClickListener(this::onSupportClick);
        view.findViewById(R.id.action_about).setOnClickListener(this::onAboutClick);

        final Locale locale = Locale.getDefault();
        // Nothing extra is shown for these locales
        if (!TextUtils.isEmpty(locale.getLanguage()) &&
                (locale.getLanguage().startsWith("ru") || locale.getLanguage().startsWith("RU") || locale.getLanguage().startsWith("be") ||
                        locale.getLanguage().startsWith("BE") || locale.getLanguage().startsWith("kk") || locale.getLanguage().startsWith("KK") ||
                        locale.getLanguage().startsWith("by") || locale.getLanguage().startsWith("BY") || locale.getLanguage().startsWith("kz") ||
                        locale.getLanguage().startsWith("KZ") || locale.getLanguage().startsWith("az") || locale.getLanguage().startsWith("AZ"))) {
        }

        // Keeps at most one subscription live if onCreateView runs while an earlier one is still
        // held.
        if (subscription != null)
            subscription.dispose();

        // Emissions are moved to the main thread because the handler changes view visibility. The
        // value each emission carries is passed on as count and only logged.
        subscription = DrumPadMachineApplication.getInstance().getPurchases().observePremiumState().observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> onUnreadCountChanged(integer));

        return view;
    }

    private void onSubscriptionClick(final View view) {
        openSubscription();
    }

    private void onSupportClick(final View view) {
        openSupport(getActivity());

        // Settings hold 0 after support opens, until the next onResume query writes the count from
        // Zendesk.
        updateUnreadCount(0);
    }

    private void onAboutClick(View view) {
        final FragmentActivity activity = getActivity();
        // Outside MainActivityDPM the click does nothing and no event is logged.
        if (activity instanceof MainActivityDPM) {
            AnalyticsTracker.trackEventWithConsent("app_settings_about_click");
            ((MainActivityDPM) activity).showMainFragment();
        }
    }

    private void onSettingsClick(View view) {
        SimpleSettingsActivity.start(getContext());
    }

    private void onUnreadCountChanged(Integer count) throws Exception {
        DebugLog.debug(TAG, String.format("subscribe: %d", count));
        // The guard skips emissions that arrive before the banner is found or while the fragment
        // is not added.
        if (bannerSection != null && isAdded()) {
            // The banner is hidden whatever the premium state is
            if (DrumPadMachineApplication.getInstance().getSettings().isPremium()) {
            }
            // Runs on every emission, so the banner section ends up GONE.
            bannerSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The query is asynchronous, and its result arrives in a callback after onResume returns.
        refreshZendeskUpdates();

        AnalyticsTracker.trackEventWithParams(
                "screen_opened",
                AnalyticsTracker.EventParam.of("placement", "more")
        );
    }

    @Override
    public void onDestroyView() {
        // Disposing before super stops emissions that would touch a torn-down view. Nulling the
        // field keeps onCreateView from disposing it again.
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDestroyView();
    }

    private void refreshZendeskUpdates() {
        // Any exception, such as Support not being ready, is logged to Crashlytics and the stored
        // count is left unchanged.
        try {
            final RequestProvider provider = Support.INSTANCE.provider().requestProvider();
            if (provider != null) {
                provider.getUpdatesForDevice(new ZendeskCallback<RequestUpdates>() {
                    @Override
                    public void onSuccess(RequestUpdates updates) {
                        DebugLog.debug(TAG, "Zendesk - receiving success update request");
                        if (updates.hasUpdatedRequests()) {
                            // Counts the request ids in the map and ignores their values: updates
                            // on two requests give 2, however many replies each one has.
                            final int count = updates.getRequestUpdates().keySet().size();
                            DebugLog.debug(TAG, String.format("Zendesk request updated, count = %s", count));
                            updateUnreadCount(count);
                        } else {
                            updateUnreadCount(0);
                        }
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        DebugLog.debug(TAG,
                                String.format("Zendesk - receiving error update request, with reason: %s", error.getReason()));
                        // On failure the stored count becomes 0 instead of keeping the old value.
                        updateUnreadCount(0);
                    }
                });
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            DebugLog.error(TAG, String.format("Can't get Zendesk RequestProvider due reason: %s", e.getMessage()));
        }
    }

    private void updateUnreadCount(int count) {
        // Only the value saved to settings has an effect here.
        DrumPadMachineApplication.getInstance().getSettings().setUnreadCount(count);

        if (count > 0) {
            String text = "" + count;
        }
    }

    public static void openSupport(Activity activity) {
        // A null activity, such as from AboutFragment when no activity is tracked, makes this a
        // no-op.
        if (activity == null) return;

        final List<CustomField> customFields = new ArrayList<>();

        final String id = DrumPadMachineApplication.getPushToken();
        DebugLog.debug(TAG, String.format("Initialize zendesk with id={%s}", id));
        // Four fields with fixed numeric ids carry the push token, the device model, the app
        // version string and the default locale, such as "en_US".
        customFields.add(new CustomField(360000890111L, id));
        customFields.add(new CustomField(360000836112L, Build.MODEL));
        customFields.add(new CustomField(360000890271L, "2.6.0"));
        customFields.add(new CustomField(360000836132L, Locale.getDefault().toString()));

        // The config is passed to the Help Center, so requests created from it carry these custom
        // fields.
        final UiConfig uiConfig = RequestActivity.builder()
                .withCustomFields(customFields)
                .config();

        HelpCenterActivity.builder()
                .show(activity, uiConfig);

        // Each open logs two events: support_opened with no parameters, and screen_opened with
        // placement "support".
        AnalyticsTracker.trackEventWithParams("support_opened", null);

        AnalyticsTracker.trackEventWithParams("screen_opened", AnalyticsTracker.EventParam.of("placement", "support"));
    }

    public void openSubscription() {
        // getActivity() is dereferenced directly, so the fragment must be attached when this is
        // called.
        SubscriptionIntroActivity.startWithOptions(getActivity(), "settings", getActivity().getString(R.string.premium_access), true, -1);
    }
}
