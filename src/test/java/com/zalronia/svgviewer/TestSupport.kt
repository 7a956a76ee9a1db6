/*
 * Helpers the screen tests share to drive the main looper, make the app see an older Android
 * level, wait on background work and read the share chooser's intent. setUpDevice must run before
 * each test so that storage paths, FileProvider roots and the MediaStore match what the app
 * expects.
 */
package com.zalronia.svgviewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import media.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the block with VersionChecker seeing Android 9, the below-Q branches. */
fun belowQ(block: () -> Unit) {
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is a static final field and is rewritten by reflection; the finally block restores
    // the real level even when the block fails, so later tests are not left below Q.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
    try {
        block()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
}

/** Lets background work (AsyncTask, Dispatchers.IO) finish and post its result. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Fails with timed out once ten seconds of wall time pass without done() returning true.
        assertTrue("timed out", System.currentTimeMillis() < end)
        // A real sleep gives background threads time to run, and idle then runs whatever they
        // posted to the main looper.
        Thread.sleep(10)
        idle()
    }
}

/** The image that the share chooser, started last from the activity, sends. */
fun sharedUri(activity: Activity): Uri {
    // Consumes the next started activity, so call this once per share.
    val chooser = shadowOf(activity).nextStartedActivity
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "image/*"), listOf(chooser.action, send.action, send.type))
    return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
}

/** The first view of the type in the tree. */
fun <T : View> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    // Depth-first: the view itself is checked before its children, and the first match in child
    // order is returned.
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}

/**
 * The device's storage as the app sees it: one external storage root for the public folders and
 * the FileProvider's roots (Robolectric gives them two), FileProvider's static cache of roots
 * emptied of an earlier test's folders, and the MediaStore stand-in registered.
 */
fun setUpDevice() {
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
}
