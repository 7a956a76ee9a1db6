package com.zalronia.svgviewer.utils

import android.app.Activity
import android.util.DisplayMetrics
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.zalronia.svgviewer.R

/**
 * The AdaptiveBanner class is used to implement adaptive banner ads.
 */
object AdaptiveBanner {
    /**
     * Loads and displays an adaptive banner ad.
     *
     * @param activity The parent activity.
     * @param layoutAdContainer The view that contains the banner ad.
     */
    fun showAdaptiveBanner(activity: Activity, layoutAdContainer: FrameLayout) {
        // Initialization is not awaited. The ad request below is built straight after it.
        MobileAds.initialize(activity) { }

        val adView = AdView(activity)
        layoutAdContainer.addView(adView)
        // Set the ad unit ID on the new AdView and load it.
        loadBanner(adView, activity, layoutAdContainer)
    }

    /**
     * Loads and displays an adaptive banner ad.
     */
    private fun loadBanner(adView: AdView, activity: Activity, layoutAdContainer: FrameLayout) {
        // The unit ID and size must both be set before loadAd is called.
        adView.adUnitId = activity.getString(R.string.banner_ad)
        adView.setAdSize(getAdSize(activity, layoutAdContainer))
        // Start loading the ad in the background.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Gets the ad view size for an adaptive banner ad.
     *
     * @param activity The parent activity.
     * @param layoutAdContainer The view that contains the banner ad.
     * @return The ad view size.
     */
    private fun getAdSize(activity: Activity, layoutAdContainer: FrameLayout): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // The container width is in pixels and stays zero until the container has been laid out.
        var adWidthPixels = layoutAdContainer.width.toFloat()
        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Adaptive sizes take the width in dp, so 1080 px at density 2.625 gives 411 dp.
        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }
}
