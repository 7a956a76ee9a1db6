/*
 * Robolectric tests of the splash and main screens: the launcher path, how consent and ads start,
 * which screen each entry opens and when an interstitial comes first, storage permissions below Q,
 * and the market links. tap tells a screen started at once from one started only after the main
 * looper runs, which is when a shown interstitial has been dismissed. network sets up the
 * ConnectivityManager state that rateUs and moreApps check before they open the market.
 */
package com.zalronia.svgviewer

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zalronia.svgviewer.activities.ConvertedFilesActivity
import com.zalronia.svgviewer.activities.MainActivity
import com.zalronia.svgviewer.activities.SplashScreenActivity
import com.zalronia.svgviewer.activities.SvgFileViewerActivity
import com.zalronia.svgviewer.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Takes the next started activity off the queue, so each call sees a new one; null when
     * nothing was started.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity?.component?.className

    /** The main screen once consent has answered and its ads have loaded. */
    private fun mainScreen(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Taps the entry and tells whether its screen opened at once, then lets the ad be dismissed. */
    private fun tap(activity: MainActivity, entry: Int, expected: Class<*>): Boolean {
        activity.findViewById<View>(entry).performClick()
        // Read before idling: a screen started already at this point opened without waiting for an
        // ad.
        val atOnce = nextStarted()
        idle()
        // Either the screen opened at once, or idling let the ad be dismissed and the screen must
        // have opened then.
        assertEquals(expected.name, atOnce ?: nextStarted())
        return atOnce != null
    }

    @Test
    fun job1_launcherActivityOpensMainAfterSplash() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashScreenActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
        // Nothing has started at 2.9 s and MainActivity has started one second later, so the
        // splash delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(nextStarted())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, nextStarted())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun job2_consentThenOneBannerAndTheAdsSdkOnce() {
        val first = mainScreen()
        assertEquals("Ad", (first.findViewById<FrameLayout>(R.id.layoutAdContainer).getChildAt(0) as TextView).text)
        // Consent known from before: the SDK starts in onCreate, and the later consent answer is let pass.
        assertEquals(1, mainScreen().findViewById<FrameLayout>(R.id.layoutAdContainer).childCount)
        // The interstitial was loaded: the first tap waits for its dismissal.
        assertEquals(false, tap(first, R.id.layoutConvertedFiles, ConvertedFilesActivity::class.java))
    }

    @Test
    fun job3_svgViewerOpensAfterTheInterstitial() {
        assertEquals(false, tap(mainScreen(), R.id.layoutSVGViewer, SvgFileViewerActivity::class.java))
    }

    @Test
    fun job4_convertedFilesOpensAfterTheInterstitial() {
        assertEquals(false, tap(mainScreen(), R.id.layoutConvertedFiles, ConvertedFilesActivity::class.java))
    }

    @Test
    fun bothEntriesShareOneAdCycle() {
        val activity = mainScreen()
        val shownAtOnce = listOf(
            tap(activity, R.id.layoutSVGViewer, SvgFileViewerActivity::class.java),
            tap(activity, R.id.layoutConvertedFiles, ConvertedFilesActivity::class.java),
            tap(activity, R.id.layoutConvertedFiles, ConvertedFilesActivity::class.java),
            tap(activity, R.id.layoutSVGViewer, SvgFileViewerActivity::class.java)
        )
        // The four taps alternate between waiting and opening at once across both entries, so they
        // count toward one shared cycle rather than one each.
        assertEquals(listOf(false, true, false, true), shownAtOnce)
    }

    @Test
    fun belowQNothingOpensUntilStoragePermissionsAreGranted() = belowQ {
        val activity = mainScreen()
        activity.findViewById<View>(R.id.layoutSVGViewer).performClick()
        idle()
        // After the grant the pattern still starts with a wait for the ad, so the refused tap did
        // not count toward the cycle.
        assertNull(nextStarted())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(false, tap(activity, R.id.layoutSVGViewer, SvgFileViewerActivity::class.java))
        assertEquals(true, tap(activity, R.id.layoutConvertedFiles, ConvertedFilesActivity::class.java))
    }

    private fun network(transport: Int?) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no transport the default network is marked inactive and no capabilities are set,
        // which is the offline case.
        shadowOf(cm).setDefaultNetworkActive(transport != null)
        if (transport != null) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            // The capabilities are tied to the active network, so only the given transport is
            // seen.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        }
    }

    @Test
    fun job15_rateUsAndMoreAppsOpenTheMarket() {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val activity = mainScreen()
        Constants.rateUs(activity)
        // rateUs opens the market page for this app's package, and moreApps opens a publisher
        // search.
        assertEquals("market://details?id=com.zalronia.svgviewer", shadowOf(app).nextStartedActivity.dataString)
        Constants.moreApps(activity)
        assertEquals("market://search?q=pub:sampledevstudio", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun marketNeedsANetworkAndAnAppThatTakesIt() {
        val activity = mainScreen()
        // A Bluetooth-only network does not count as internet, so rateUs shows the toast instead
        // of starting the market.
        network(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        Constants.rateUs(activity)
        assertEquals("No internet connection found, Please Connect to the internet", ShadowToast.getTextOfLatestToast())
        network(null)
        Constants.moreApps(activity)
        assertNull(nextStarted())
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // moreApps reaches its no-app toast.
        shadowOf(app).checkActivities(true)
        Constants.moreApps(activity)
        assertEquals("No app is able to perform this action", ShadowToast.getTextOfLatestToast())
    }
}
