/*
 * Robolectric tests of the converted-files screen. Images go into the Pictures/SVG Viewer folder,
 * either through the MediaStore as on Q and up or as plain files under belowQ.
 * ConvertedFilesActivity is then opened and driven through its rows and popup menu. open waits for
 * the background load to hide the progress bar before any row is read, and choose fires a row's
 * menu item as a tap would.
 */
package com.zalronia.svgviewer

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalronia.svgviewer.activities.ConvertedFilesActivity
import com.zalronia.svgviewer.utils.DateTimeFormatter
import com.zalronia.svgviewer.utils.FileSizeFormatter
import com.zalronia.svgviewer.viewModel.ImageViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ConvertedFilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder by lazy {
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SVG Viewer")
    }

    @Before
    fun setUp() = setUpDevice()

    private fun image() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)

    /** Saves images as the converter does on Android Q and up. */
    private fun saveThroughMediaStore(vararg names: String) = names.forEach { name ->
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/SVG Viewer")
        // The RELATIVE_PATH places each PNG in folder, where the tests later look for it by name.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // Every image is 40 x 30, so a decoded width of 40 later shows that the shared copy holds
        // the same picture.
        app.contentResolver.openOutputStream(uri)!!.use { image().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun open(): Activity {
        val activity = Robolectric.buildActivity(ConvertedFilesActivity::class.java).setup().get()
        // The list loads off the main thread, and a hidden progress bar means the result has been
        // posted; the extra 100 ms lets the RecyclerView lay out its rows.
        await { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Throws unless the row at that position has been laid out, so callers can read only rows that
     * are on screen.
     */
    private fun row(activity: Activity, position: Int) = list(activity).findViewHolderForAdapterPosition(position)!!.itemView

    private fun names(activity: Activity) = (0 until list(activity).adapter!!.itemCount)
        .map { row(activity, it).findViewById<TextView>(R.id.tvFileName).text.toString() }

    private fun choose(activity: Activity, position: Int, item: Int) {
        row(activity, position).findViewById<View>(R.id.imgMoreOptions).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The menu's views are not clicked; its listener is called directly with the item, which
        // is what a tap on that entry sends.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun noFileShown(activity: Activity) = activity.findViewById<View>(R.id.layoutNoFile).visibility == View.VISIBLE

    @Test
    fun job11_theConvertedImagesAreListedInOrder() {
        // With nothing saved the empty layout shows; after saving, a second open must hide it and
        // list the files in the order they were inserted.
        assert(noFileShown(open()))
        saveThroughMediaStore("first.png", "second.png")
        val activity = open()
        assertFalse(noFileShown(activity))
        assertEquals(listOf("first.png", "second.png"), names(activity))
        val first = File(folder, "first.png")
        // The expected text is built from the file on disk, so it holds whatever size the PNG
        // encoder produces.
        val detail = FileSizeFormatter.size(first.length()) + " | " + DateTimeFormatter.getDate(first.lastModified())
        assertEquals(detail, row(activity, 0).findViewById<TextView>(R.id.tvFileDetail).text)
        assert(row(activity, 0).findViewById<ImageView>(R.id.imgFile).drawable != null)
    }

    @Test
    fun job12_shareSendsACopyOfTheImageThroughTheFileProvider() {
        saveThroughMediaStore("first.png")
        val activity = open()
        choose(activity, 0, R.id.nav_Share)
        val uri = sharedUri(activity)
        // The share goes through the app's FileProvider as a copy named temp.jpg, not through the
        // MediaStore entry.
        assertEquals(listOf("content", "com.zalronia.svgviewer.provider", "temp.jpg"), listOf(uri.scheme, uri.authority, uri.lastPathSegment))
        assertEquals(40, BitmapFactory.decodeStream(app.contentResolver.openInputStream(uri)).width)
    }

    @Test
    fun job13_deleteRemovesTheImageAndTheLastOneShowsTheEmptyLayout() {
        saveThroughMediaStore("first.png", "second.png")
        val activity = open()
        // Each delete must remove both the file and the row; after the last one the folder and the
        // MediaStore table are empty as well.
        choose(activity, 0, R.id.nav_deleteFile)
        assertEquals(listOf("second.png"), names(activity))
        assertFalse(File(folder, "first.png").exists())
        choose(activity, 0, R.id.nav_deleteFile)
        assert(noFileShown(activity))
        assertEquals(listOf<String>(), folder.list()!!.toList())
        assertEquals(0, app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.count)
    }

    @Test
    fun job14_theDetailDialogShowsTheFileAndCloses() {
        saveThroughMediaStore("first.png")
        val activity = open()
        choose(activity, 0, R.id.nav_fileDetail)
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        val file = File(folder, "first.png")
        val texts = listOf(R.id.tvFilePath, R.id.tvFileSize, R.id.tvFileLastModified).map { dialog.findViewById<TextView>(it).text }
        assertEquals(
            listOf(file.path, FileSizeFormatter.size(file.length()), DateTimeFormatter.getDate(file.lastModified())),
            texts
        )
        assert(dialog.findViewById<ImageView>(R.id.imgPreview).drawable != null)
        dialog.findViewById<View>(R.id.imgCloseDialog).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun loadingTheListLeavesNoFileOpen() {
        saveThroughMediaStore("first.png", "second.png", "third.png")
        // Counts the process's open descriptors through /proc, which exists only on Linux hosts.
        val openFiles = { File("/proc/self/fd").list()!!.size }
        // The first load warms up anything that stays open for good, so only descriptors left open
        // by a later load change the count.
        ImageViewModel().loadImagesFromSDCard(app)
        val before = openFiles()
        ImageViewModel().loadImagesFromSDCard(app)
        assertEquals(before, openFiles())
    }

    @Test
    fun belowQTheFolderIsListedSharedAndDeleted() = belowQ {
        folder.mkdirs()
        listOf("first.png", "second.png").forEach { name -> File(folder, name).outputStream().use { image().compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val activity = open()
        // Compared as sets because a directory listing has no fixed order; the name shown first is
        // then used for the share and delete steps.
        assertEquals(setOf("first.png", "second.png"), names(activity).toSet())
        val name = names(activity)[0]
        choose(activity, 0, R.id.nav_Share)
        assertEquals(name, sharedUri(activity).lastPathSegment)
        choose(activity, 0, R.id.nav_deleteFile)
        assertFalse(File(folder, name).exists())
        assertEquals(1, names(activity).size)
    }

    @Test
    fun fileSizesTakeTheLargestUnitWithOneDecimal() {
        // Worked cases: 1126 / 1024 is 1.099, which rounds to 1.1 KB; 1572864 is 1.5 x 1048576; 2
        // shl 30 is 2 GB; 1 shl 50 is 1024 TB, the largest unit, printed with a grouping comma;
        // zero and negative sizes both read 0 KB.
        assertEquals(
            listOf("0 KB", "0 KB", "500 B", "1 KB", "1.1 KB", "1.5 MB", "2 GB", "1,024 TB"),
            listOf(0L, -5L, 500L, 1024L, 1126L, 1572864L, 2L shl 30, 1L shl 50).map(FileSizeFormatter::size)
        )
    }

    @Test
    fun datesReadMonthDayCommaYear() {
        // This Date constructor counts years from 1900 and months from zero, so 124, 2, 5 is 5
        // March 2024 in the local zone.
        assertEquals("Mar 05,2024", DateTimeFormatter.getDate(Date(124, 2, 5, 12, 0).time))
    }
}
