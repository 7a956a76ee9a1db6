/* Stand-in for the Google Mobile Ads interstitial (see ../Ads.kt): every load succeeds. */
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

class InterstitialAd private constructor() : FullScreenAd() {
    companion object {
        /**
         * The context, ad unit id and request are ignored here, unlike the real SDK, which uses
         * them to fetch an ad.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) =
            FullScreenAd.load(InterstitialAd(), loadCallback)
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
