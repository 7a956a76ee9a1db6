/*
 * Loads one app-open ad when the process starts and holds it until showAdIfAvailable uses it.
 * loadAd checks isLoadingAd and appOpenAd, so at most one ad is loading or waiting at any time.
 * Showing an ad sets a full-screen callback. Both dismissal and a failure to show go through
 * adFinished, which drops the spent ad, tells the listener and starts the next load.
 */
package com.zalronia.svgviewer

import android.app.Activity
import android.app.Application

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * Keeps one app-open ad loaded for the splash screen to show.
 */
class MyApplication : Application() {

    private var appOpenAd: AppOpenAd? = null
    private var isLoadingAd = false

    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    override fun onCreate() {
        super.onCreate()
        loadAd()
    }

    private fun loadAd() {
        // Returns while a load is pending or an ad is waiting, so the calls from onCreate, from a
        // missing ad and from adFinished never start two loads.
        if (isLoadingAd || appOpenAd != null) {
            return
        }
        isLoadingAd = true
        AppOpenAd.load(
            this, getString(R.string.open_ads), AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    isLoadingAd = false
                }

                // A failed load only clears the flag, so no new load starts until the next
                // showAdIfAvailable call.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    isLoadingAd = false
                }
            }
        )
    }

    /**
     * Shows the loaded ad and calls the listener once it is gone; with no ad loaded, calls the
     * listener at once. Either way the next ad starts loading.
     */
    fun showAdIfAvailable(activity: Activity, listener: OnShowAdCompleteListener) {
        val ad = appOpenAd
        if (ad == null) {
            listener.onShowAdComplete()
            loadAd()
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                adFinished(listener)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                adFinished(listener)
            }
        }
        ad.show(activity)
    }

    private fun adFinished(listener: OnShowAdCompleteListener) {
        // Cleared before loadAd runs, since its guard would otherwise see the spent ad and skip
        // loading.
        appOpenAd = null
        listener.onShowAdComplete()
        loadAd()
    }
}
