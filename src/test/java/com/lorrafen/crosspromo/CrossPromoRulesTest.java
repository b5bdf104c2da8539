/*
 * Checks the cross-promo config rules without running the job: configs are written as JSON
 * strings, parsed through Gson with the V1 adapter, and then the kept campaigns, parceling, and
 * CampaignScheduler's scheduled and rotation strategies are checked. campaign() builds a campaign
 * with package com.example.<id> and click and impression URLs on the promo host, appending extra
 * fields raw. install() adds a package to Robolectric's package manager so the strategies skip
 * campaigns for it, and CrossPromoPreferences holds impression counts and the rotation position
 * across strategy instances.
 */
package com.lorrafen.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.GsonBuilder;
import com.lorrafen.crosspromo.config.CrossPromoConfigAdapterV1;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoConfig;
import com.lorrafen.crosspromo.model.CrossPromoPlayableCampaign;
import com.lorrafen.crosspromo.schedule.CampaignScheduler;
import com.lorrafen.crosspromo.schedule.CampaignStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the cross-promo job rests on: which campaigns a config keeps, and which one is due. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Parsed the way ConfigManager hands the promo config to the cross-promo adapter. */
    private static CrossPromoConfig parse(String main, String rewarded) {
        // Both placements are enabled and their lists joined raw, so an empty string gives an
        // empty campaign array.
        String json = "{\"main\":{\"enabled\":1,\"campaigns\":[" + main + "]},"
                + "\"rewarded\":{\"enabled\":1,\"campaigns\":[" + rewarded + "]}}";
        return new GsonBuilder().registerTypeAdapter(CrossPromoConfig.class, new CrossPromoConfigAdapterV1())
                .create().fromJson(json, CrossPromoConfig.class);
    }

    /**
     * extra must begin with a comma, as TEXTS and PAGE do, since it is appended right after the
     * impression URL.
     */
    private static String campaign(String type, String id, String extra) {
        return "{\"promo_type\":\"" + type + "\",\"promo_id\":\"" + id + "\",\"app_package_name\":\"com.example." + id + "\","
                + "\"click_url\":\"https://promo.apps.example/click/" + id + "\","
                + "\"impression_url\":\"https://promo.apps.example/impression/" + id + "\"" + extra + "}";
    }

    /**
     * The four texts a dialog campaign needs; leaving out title gets a campaign dropped in the
     * first test.
     */
    private static final String TEXTS = ",\"title\":\"T\",\"message\":\"M\",\"close_btn\":\"C\",\"action_btn\":\"A\"";
    private static final String PAGE = ",\"campaign_url\":\"https://promo.apps.example/web/index.html\"";

    /**
     * Worked example: scheduled("every3", 2, 3, 2) is due at sessions 2, 5, 8 and so on, up to 2
     * impressions.
     */
    private static String scheduled(String id, int start, int interval, int count) {
        return campaign("dialog", id, TEXTS + ",\"s_start\":" + start + ",\"s_interval\":" + interval + ",\"s_count\":" + count);
    }

    private static List<String> ids(List<Campaign> campaigns) {
        List<String> ids = new ArrayList<>();
        for (Campaign c : campaigns) {
            ids.add(c.getPromoId());
        }
        return ids;
    }

    /**
     * Installed in the shadow package manager, which the scheduler's installed-app check reads
     * through the same context.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void campaignMissingWhatItsTypeNeedsIsDropped() {
        // Eight main campaigns, three kept in input order: the dialog with texts, the web and the
        // playable with a page; dropped are a dialog without title, a dialog whose click_url is
        // not a URL, web without a page, web without app package and the unknown type video.
        CrossPromoConfig config = parse(
                campaign("dialog", "dialog_ok", TEXTS) + ","
                        + campaign("dialog", "dialog_no_title", ",\"message\":\"M\",\"close_btn\":\"C\",\"action_btn\":\"A\"") + ","
                        + "{\"promo_type\":\"dialog\",\"promo_id\":\"dialog_bad_url\",\"app_package_name\":\"p\","
                        + "\"click_url\":\"not a url\",\"impression_url\":\"https://promo.apps.example/i\"" + TEXTS + "},"
                        + campaign("web", "web_ok", PAGE) + ","
                        + campaign("web", "web_no_page", "") + ","
                        + campaign("playable", "playable_ok", PAGE) + ","
                        + "{\"promo_type\":\"web\",\"promo_id\":\"web_no_app\"" + PAGE + "},"
                        + campaign("video", "unknown_type", PAGE),
                campaign("web", "rewarded_web", PAGE));

        assertEquals(List.of("dialog_ok", "web_ok", "playable_ok"), ids(config.getMain().getCampaigns()));
        // Index 2 is playable_ok, parsed to the playable subclass.
        assertTrue(config.getMain().getCampaigns().get(2) instanceof CrossPromoPlayableCampaign);
        assertFalse(config.getMain().getCampaigns().get(0).isRewarded());
        // campaigns of the rewarded placement are marked as such
        assertEquals(List.of("rewarded_web"), ids(config.getRewarded().getCampaigns()));
        assertTrue(config.getRewarded().getCampaigns().get(0).isRewarded());
    }

    /** The dialog's arguments are parceled on a state save: a playable campaign comes back playable. */
    @Test
    public void playableCampaignKeepsItsTypeThroughTheDialogArguments() {
        // An empty rewarded list is allowed; only the main playable is used.
        Campaign playable = parse(campaign("playable", "p", PAGE), "").getMain().getCampaigns().get(0);
        Bundle args = new Bundle();
        args.putParcelable("cross_promo_campaign", playable);
        // Written to a parcel and read back from position 0, as a state save and restore do;
        // Campaign's class loader lets the subclass be found again.
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Campaign back = parcel.readBundle(Campaign.class.getClassLoader()).getParcelable("cross_promo_campaign");
        assertTrue(back.isPlayable());
        assertEquals(playable, back);
    }

    @Test
    public void scheduledStrategyPicksTheFirstDueCampaignUnderItsImpressionCap() {
        CrossPromoPreferences prefs = new CrossPromoPreferences(context);
        CampaignScheduler scheduler = new CampaignScheduler(context, prefs);
        // Config order counts: when several campaigns are due in one session, the first of them
        // wins.
        scheduler.applyConfig(parse(scheduled("every3", 2, 3, 2) + "," + scheduled("installed", 1, 1, 9) + ","
                + scheduled("odd", 1, 2, 1), ""));
        install("com.example.installed");
        CampaignStrategy strategy = scheduler.getScheduledStrategy();

        // Session 1: every3 starts at 2; odd starts at 1 with interval 2, so it is due.
        assertEquals("odd", strategy.getCampaignForSession(1).getPromoId());     // "installed" is due but its app is there
        // Session 2: every3 is due; odd (1, 3, 5) is not.
        assertEquals("every3", strategy.getCampaignForSession(2).getPromoId());
        // Session 3: every3 next falls at 5, odd is due again.
        assertEquals("odd", strategy.getCampaignForSession(3).getPromoId());
        prefs.incrementImpressions("odd");
        assertNull(strategy.getCampaignForSession(3));                           // "odd" reached s_count 1
        assertNull(strategy.getCampaignForSession(4));                           // nothing due
        // 5 is 2 + 3, and every3 has 1 impression less than its cap.
        assertEquals("every3", strategy.getCampaignForSession(5).getPromoId());
        prefs.incrementImpressions("every3");
        prefs.incrementImpressions("every3");
        // Session 8 is due for every3, but its 2 impressions reach s_count 2.
        assertNull(strategy.getCampaignForSession(8));
    }

    @Test
    public void rotationStrategyGoesRoundTheRewardedCampaignsSkippingInstalledApps() {
        CrossPromoPreferences prefs = new CrossPromoPreferences(context);
        CampaignScheduler scheduler = new CampaignScheduler(context, prefs);
        scheduler.applyConfig(parse("", campaign("web", "r1", PAGE) + "," + campaign("web", "r2", PAGE) + ","
                + campaign("web", "r3", PAGE)));
        // r2's app is there, so the rotation skips it.
        install("com.example.r2");
        CampaignStrategy rotation = scheduler.getRotationStrategy();

        Campaign preview = rotation.getPreviewCampaign();
        assertEquals("r1", preview.getPromoId());
        assertSame(preview, rotation.getPreviewCampaign());                      // a preview does not move on
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            shown.add(rotation.getNextCampaign().getPromoId());
        }
        // Goes r1, r3 and wraps back, never r2.
        assertEquals(List.of("r1", "r3", "r1", "r3", "r1"), shown);
        // the position survives a new strategy reading the same preferences
        CampaignScheduler again = new CampaignScheduler(context, new CrossPromoPreferences(context));
        again.applyConfig(parse("", campaign("web", "r1", PAGE) + "," + campaign("web", "r2", PAGE) + ","
                + campaign("web", "r3", PAGE)));
        assertEquals("r3", again.getRotationStrategy().getNextCampaign().getPromoId());
    }
}
