/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which Maven Central
 * does not serve with this API. Ad services are not rebuilt: every load succeeds later on the main
 * thread, a banner is a plain box with the word "Ad", and a full-screen ad reports its dismissal
 * later on the main thread. Only the members this app calls.
 */
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) = initialize(context) { }

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // The status passed on is empty, where the real SDK reports the state of each adapter.
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

/** A size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        private const val BANNER_HEIGHT = 50

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, BANNER_HEIGHT)
    }
}

class AdView(context: Context) : TextView(context) {
    var adUnitId: String? = null
    private var size: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        size = adSize
    }

    fun loadAd(request: AdRequest) {
        val adSize = checkNotNull(size) { "The ad size must be set before loadAd is called." }
        checkNotNull(adUnitId) { "The ad unit ID must be set before loadAd is called." }
        Handler(Looper.getMainLooper()).post {
            val density = resources.displayMetrics.density
            layoutParams = FrameLayout.LayoutParams(
                (adSize.width * density).toInt(), (adSize.height * density).toInt(), Gravity.CENTER
            )
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(255, 224, 130))
            setTextColor(Color.BLACK)
            text = "Ad"
        }
    }
}

open class AdError

class LoadAdError : AdError()

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

/** What an interstitial and an app-open ad share: shown at once, dismissed later. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        // The callback is read when the dismissal is reported, so one set right after show() is heard.
        Handler(Looper.getMainLooper()).post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        internal fun <AdT> load(ad: AdT, callback: AdLoadCallback<AdT>) {
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(ad) }
        }
    }
}
