/*
 * Each pass takes the intent the app last started, builds the activity it names and lets the main
 * looper run. It then saves that screen and follows whatever activity the screen started next.
 * Screens are numbered in the order they appear, and the walk ends at the first screen that starts
 * nothing within its four seconds.
 */
package com.zalronia.svgviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import media.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`), left out of the plain test run.
 * Robolectric stands in for the device: this does the launcher's part and no more. It starts the
 * manifest's MAIN/LAUNCHER activity, lets time pass, starts each activity that the app itself
 * starts, and writes a screenshot of each screen to target/screens/ with the texts shown on it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Registered here because this class does not go through setUpDevice, and the screens that
        // list images query the MediaStore.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 1
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Runs posted work first, so the screenshot shows the screen as laid out before the
            // four-second wait.
            shadowOf(Looper.getMainLooper()).idle()
            show(activity, screen++)
            // The splash waits 3 s before the app-open ad step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            // Null once the screen has started nothing, which ends the loop.
            intent = shadowOf(app).nextStartedActivity
        }
    }

    private fun show(activity: Activity, screen: Int) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The counter prefixes each file name, so the files sort in the order the screens
        // appeared.
        val file = File("target/screens/$screen-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} (${file.path}):")
        texts(view).forEach { println("  $it") }
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE drops its whole subtree, and views
     * that are neither text nor groups add nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
