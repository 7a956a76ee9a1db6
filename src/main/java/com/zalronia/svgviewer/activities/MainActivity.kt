/*
 * Runs the home screen: it hides the status bar, gathers ad consent, and starts the ads SDK, a
 * banner and an interstitial load once ads may be requested. Each of the two buttons leads to
 * another screen through the same ad cycle. If an interstitial is loaded and mAdCounter is 0, the
 * ad is shown and navigation waits for it to be dismissed. Otherwise the ad reference is cleared,
 * a new load starts and navigation happens at once. Both buttons share mInterstitialAd and
 * mAdCounter, so clicks on either button count toward the same cycle.
 */
package com.zalronia.svgviewer.activities

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import com.zalronia.svgviewer.R
import com.zalronia.svgviewer.utils.AdaptiveBanner
import com.zalronia.svgviewer.utils.VersionChecker

import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {


    /**
     * Both the consent-form callback and the direct check in setConsentForm can call
     * initializeMobileAdsSdk, and this flag lets only the first call through.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    /**
     * Null until a load succeeds, and again after destroyInterstitialAd or a failed load. Null
     * sends every click straight to navigation.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Counts permitted clicks and wraps at DISPLAY_AD_AT. With 2, click one (counter 0) may show
     * an ad and leaves 1, and click two (counter 1) navigates directly, reaches 2 and resets to 0.
     */
    private var mAdCounter = 0
    val DISPLAY_AD_AT= 2      //Interstitial ad is offered once every DISPLAY_AD_AT navigation clicks
    private var adRequest: AdRequest? = null
    /**
     * Assigned in setConsentForm, which onCreate calls before any listener can run.
     */
    private lateinit var consentInformation: ConsentInformation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // Hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Consent is requested before the buttons are wired, and ads are only set up from inside
        // this flow.
        setConsentForm()

        val rlSVGViewer = findViewById<RelativeLayout>(R.id.layoutSVGViewer)
        val llConvertedFiles = findViewById<LinearLayout>(R.id.layoutConvertedFiles)

        rlSVGViewer.setOnClickListener {
            // From Android Q up, no storage permission is requested. Below Q, both read and write
            // external storage must be granted before anything happens. Either way the click then
            // goes through the same ad cycle as the converted files button.
                val requiredPermissions = arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                // A plain object, so from Q up its onGranted can be called directly, with no
                // permission request.
                val svgViewerHandler = object : PermissionHandler() {
                        override fun onGranted() {

                            // The ad is shown only on a counted click with a loaded ad, and
                            // navigation is left to the dismissal callback below.
                            if (mInterstitialAd != null && mAdCounter == 0) {

                                mInterstitialAd?.show(this@MainActivity)
                            } else {

                                // The old reference is dropped before a fresh load is started, so
                                // the next shown ad is a new one.
                                destroyInterstitialAd()

                                // Load the next interstitial ad.
                                loadInterstitialAd()

                                goToSvgFileViewerActivity()


                            }
                            // After the else branch the field stays null until the asynchronous
                            // load completes, so this callback normally attaches only to the ad
                            // just shown. Dismissing that ad reloads and then navigates.
                            mInterstitialAd?.fullScreenContentCallback =
                                object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent()



                                        destroyInterstitialAd()

                                        // Load the next interstitial ad.
                                        loadInterstitialAd()

                                        goToSvgFileViewerActivity()
                                    }
                                }

                            // The counter moves on whether or not an ad was actually shown.
                            mAdCounter++

                            if (mAdCounter == DISPLAY_AD_AT) {
                                mAdCounter = 0
                            }
                        }
                    }
            if(VersionChecker.isAndroidQOrAbove()){
                svgViewerHandler.onGranted()
            }else {
                // The click continues only through svgViewerHandler.onGranted, that is, once both
                // permissions are granted.
                Permissions.check(this, requiredPermissions, null, null, svgViewerHandler)
            }
        }

        // Repeats the SVG viewer's ad cycle but targets ConvertedFilesActivity. From Q up the
        // cycle runs inline, and below Q it runs inside a permission handler.
        llConvertedFiles.setOnClickListener {

            if(VersionChecker.isAndroidQOrAbove()){
                if (mInterstitialAd != null && mAdCounter == 0) {

                    mInterstitialAd?.show(this)
                } else {
                    destroyInterstitialAd()

                    // Load the next interstitial ad.
                    loadInterstitialAd()

                    goToConvertedFilesActivity()

                }
                // The dismissal path mirrors the direct path: clear, reload, then open the
                // converted files screen.
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()


                        destroyInterstitialAd()

                        // Load the next interstitial ad.
                        loadInterstitialAd()

                        goToConvertedFilesActivity()
                    }
                }


                mAdCounter++

                if (mAdCounter == DISPLAY_AD_AT) {
                    mAdCounter = 0
                }
            }else {
                val requiredPermissions = arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                // The same read and write permissions as the SVG viewer button, with the ad cycle
                // moved into onGranted.
                Permissions.check(this, requiredPermissions, null,
                    null, object : PermissionHandler() {
                        override fun onGranted() {
                            if (mInterstitialAd != null && mAdCounter == 0) {

                                mInterstitialAd?.show(this@MainActivity)
                            } else {
                                destroyInterstitialAd()

                                // Load the next interstitial ad.
                                loadInterstitialAd()

                                goToConvertedFilesActivity()


                            }

                            mInterstitialAd?.fullScreenContentCallback =
                                object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent()

                                        destroyInterstitialAd()

                                        // Load the next interstitial ad.
                                        loadInterstitialAd()

                                        goToConvertedFilesActivity()
                                    }
                                }

                            // As for the SVG viewer, the counter advances only once the permissions
                            // are granted.
                            mAdCounter++

                            if (mAdCounter == DISPLAY_AD_AT) {
                                mAdCounter = 0
                            }
                        }

                    })
            }



        }
    }

    /**
     * Called only from initializeMobileAdsSdk, so the banner appears only after consent allows
     * ads.
     */
    private fun loadBannerAd() {
        val adContainerView = findViewById<FrameLayout>(R.id.layoutAdContainer)
        AdaptiveBanner.showAdaptiveBanner(this, adContainerView)
    }

    fun goToSvgFileViewerActivity() {
        val svgViewerIntent = Intent(this, SvgFileViewerActivity::class.java)
        // CLEAR_TOP finishes any activities above an existing SvgFileViewerActivity in the task,
        // so it comes back to the front instead of stacking again.
        svgViewerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(svgViewerIntent)

    }

    fun goToConvertedFilesActivity() {
        val convertedFilesIntent = Intent(this, ConvertedFilesActivity::class.java)
        convertedFilesIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(convertedFilesIntent)


    }

    /**
     * Each call builds a new request and starts an asynchronous load. The callback stores the
     * loaded ad, or null on failure, which leaves the next clicks on the direct path.
     */
    fun loadInterstitialAd() {
        adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this, getString(R.string.interstitial_ad), adRequest!!,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {


                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {


                    mInterstitialAd = interstitialAd
                }
            }
        )

    }

    /**
     * The consent update runs asynchronously. On success, the form is shown if required, and the
     * SDK starts if ads are then allowed. On failure nothing happens, and the load and show error
     * is not examined.
     */
    private fun setConsentForm() {
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(this, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(this@MainActivity) { loadAndShowError ->
                // Consent has been gathered.
                if (consentInformation.canRequestAds()) {
                    initializeMobileAdsSdk()
                }
            }
        }, {
            // Consent gathering failed.
        })
        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk()
        }


    }
    private fun initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this)
        loadBannerAd()
        loadInterstitialAd()

    }
    /**
     * Only the references are cleared. A load already in progress can still set mInterstitialAd
     * when it completes.
     */
    fun destroyInterstitialAd() {
        mInterstitialAd = null
        adRequest = null
    }
    override fun onDestroy() {
        super.onDestroy()
        // Drops the ad references along with the activity.
        destroyInterstitialAd()
    }
}
