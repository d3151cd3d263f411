/*
 * Picks ad slots from the cached ad configuration and places an adaptive banner. getAd scans
 * Constant.adList for the first slot whose position matches and whose show_type fits the user's
 * recharge status. showBannerAd uses that slot's param as the ad unit id, and getAdWidth supplies
 * the banner width in dp.
 */
package com.free.vpn.proxy.vpnunion.sky.ad;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.free.vpn.proxy.vpnunion.sky.RXModel.RXAdList;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.util.UserMgr;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ADUtil {

    /**
     * When no banner slot matches, this only logs. Otherwise it clears the container first, so
     * repeated calls never stack several banners.
     */
    public static void showBannerAd(Activity activity, FrameLayout frameLayout) {
        RXAdList.Item bean = getAd("banner");
        if (bean != null) {
            frameLayout.removeAllViews();
            AdView adView = new AdView(activity);
            adView.setAdUnitId(bean.param);
            adView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.holo_blue_light));
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, getAdWidth(activity, frameLayout));
            adView.setAdSize(adSize);
            frameLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            Log.e("ADUtil", "banner广告为空");
        }
    }

    private static int getAdWidth(Activity activity, FrameLayout frameLayout) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = frameLayout.getWidth();
        // The width is 0 before the container has been laid out, so the full screen width is used
        // instead.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        // Converts pixels to dp, since the adaptive size call takes dp: for example, 1080 px at
        // density 3.0 gives 360.
        return (int) (adWidthPixels / density);
    }


    public static RXAdList.Item getAd(String position) {
        if (Constant.adList != null) {
            boolean vip = UserMgr.is_recharge_user();
            for (int i = 0; i < Constant.adList.list.size(); i++) {
                RXAdList.Item bean = Constant.adList.list.get(i);
                // Type 1 matches only recharge users, 2 only the others, and 3 everyone; for
                // example, a non-recharge user skips a type-1 slot. The first match in list order
                // wins.
                boolean available = ((bean.show_type == 1 && vip) || (bean.show_type == 2 && !vip) || bean.show_type == 3);
                if (available && bean.position.equals(position)) {
                    return bean;
                }
            }
        }
        return null;
    }
}
