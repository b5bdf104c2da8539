/*
 * Builds the pages of a banner carousel from a list of BannerInfoDTO, one inflated view per entry.
 * instantiateItem picks the label, button text, click action and three stacked images from the
 * banner's type string, adds the view to the container and returns it as the page key; destroyItem
 * removes that same view. Click handlers log a slider_clicked analytics event and then open
 * notification settings, a store page or the subscription screen. Images are set directly when the
 * resource is XML and otherwise go through Glide with caching turned off.
 */
package com.belveren.drum.pad.machine.beat.banners;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.activities.SubscriptionIntroActivity;
import com.belveren.drum.pad.machine.beat.storage.dto.BannerInfoDTO;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;
import com.belveren.drum.pad.machine.beat.utils.analytics.AnalyticsTracker;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter {

    /**
     * Held by reference; getCount and instantiateItem read it without a null check, while
     * getBanner tolerates null.
     */
    private ArrayList<BannerInfoDTO> banners;

    public BannerPagerAdapter(ArrayList<BannerInfoDTO> banners) {
        this.banners = banners;
    }

    /**
     * Returns null rather than throwing for a null list or an out-of-range index, e.g. position 3
     * of a three-item list.
     */
    public BannerInfoDTO getBanner(int position) {
        return banners != null && position >= 0 && position < banners.size() ? banners.get(position) : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BannerInfoDTO bannerDTO = banners.get(position);
        // Not attached on inflation; the view is added once, explicitly, after it has been filled
        // in.
        View bannerView = LayoutInflater.from(container.getContext()).inflate(R.layout.feed_banner_section,
                container, false);
        TextView label = (TextView) bannerView.findViewById(R.id.banner_label);
        MaterialButton action = (MaterialButton) bannerView.findViewById(R.id.banner_action);

        ImageView bannerBg = (ImageView) bannerView.findViewById(R.id.banner_bg);
        ImageView bannerBgTop = (ImageView) bannerView.findViewById(R.id.banner_bg_top);
        ImageView bannerBgTop1 = (ImageView) bannerView.findViewById(R.id.banner_bg_top1);

        Context ctx = label.getContext();
        String bannerType = bannerDTO.getType();
        // Switching on a String needs a non-null type; any type other than the three named cases,
        // including unknown ones, falls to the subscription banner.
        switch (bannerType) {
            case "notifications": {
                label.setText(R.string.stayTunedForUpdates);
                action.setText(R.string.turnOn);
                action.setOnClickListener(v -> onPermissionClick(v));
                loadBannerImage(ctx, bannerBg, R.drawable.lib_banner_notification_bg);
                loadBannerImage(ctx, bannerBgTop, R.drawable.lib_banner_notification_top1);
                loadBannerImage(ctx, bannerBgTop1, R.drawable.lib_banner_notification_top2);
                break;
            }
            case "app-promo": {
                label.setText(R.string.groovePadPromoTitle);
                action.setText(R.string.play);
                action.setOnClickListener(v -> onGroovePadClick(bannerDTO, action, v));
                loadBannerImage(ctx, bannerBg, R.drawable.lib_banner_promo_bg);
                loadBannerImage(ctx, bannerBgTop, R.drawable.lib_banner_promo_top1);
                loadBannerImage(ctx, bannerBgTop1, R.drawable.stuff);
                break;
            }
            // A new-pack banner keeps the layout's defaults: no text, click listener or images are
            // set.
            case "new-pack": {
                break;
            }
            default: {
                label.setText(R.string.unlock_all_sounds);
                action.setText(R.string.upgrade);
                action.setOnClickListener(v -> onUpgradeClick(container, v));
                loadBannerImage(ctx, bannerBg, R.drawable.lib_banner_subscription_bg);
                loadBannerImage(ctx, bannerBgTop, R.drawable.lib_banner_subscription_top1);
                loadBannerImage(ctx, bannerBgTop1, R.drawable.lib_banner_subscription_top2);
            }
        }
        container.addView(bannerView);
        return bannerView;
    }

    private static void onPermissionClick(View v) {
        AnalyticsTracker.trackEventWithParams("slider_clicked",
                AnalyticsTracker.EventParam.of("type", "permission"));
        AppUtils.openNotificationSettings();
    }

    private static void onGroovePadClick(BannerInfoDTO bannerDTO, MaterialButton action, View v) {
        AnalyticsTracker.trackEventWithParams("slider_clicked",
                AnalyticsTracker.EventParam.of("type", "groovepad"));
        // The click is tracked even when no store URL is present; only the navigation is skipped.
        if (!TextUtils.isEmpty(bannerDTO.getAppstoreURL())) {
            AppUtils.openPlayStore(action.getContext(), bannerDTO.getAppstoreURL());
        }
    }

    private static void onUpgradeClick(ViewGroup container, View v) {
        AnalyticsTracker.trackEventWithParams("slider_clicked",
                AnalyticsTracker.EventParam.of("type", "upgrade"));
        SubscriptionIntroActivity.startWithOptions(container.getContext(), "library_banner",
                container.getContext().getString(R.string.premium_access), true, -1);
    }

    /**
     * Probing with getXml tells XML drawables, which parse, from bitmaps, which throw and fall
     * through to Glide; the parser is closed at once since only the probe's success matters.
     */
    private void loadBannerImage(Context context, ImageView bgImage, int imageRes) {
        try {
            context.getResources().getXml(imageRes).close();
            bgImage.setImageResource(imageRes);
        } catch (Exception e) {
            // Fit-center without animation and with neither disk nor memory cache, so each load
            // decodes the resource again.
            RequestOptions options = new RequestOptions().fitCenter().dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);
            Glide.with(context).load(imageRes).apply(options).into(bgImage);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page key is the view itself, so identity comparison is enough.
        return view == o;
    }
}
