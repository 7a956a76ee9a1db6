/*
 * Robolectric tests of the four-page SVG converter in SvgFileViewerActivity: pick a file, view it,
 * choose the output, then save and share. pick feeds the picker's result to the activity and waits
 * until the SVG is drawn on page 1. convert then presses Convert, lets a test's choose block set
 * options on page 2, and presses that page's Continue, which saves the image and moves to page 3.
 * Each saved image is read back through its MediaStore row and decoded, with one red square as the
 * drawing to look for.
 */
package com.zalronia.svgviewer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.badoualy.stepperindicator.StepperIndicator
import com.caverock.androidsvg.SVGImageView
import com.zalronia.svgviewer.activities.SvgFileViewerActivity
import com.zalronia.svgviewer.utils.BackgroundColorEnum
import com.zalronia.svgviewer.utils.Constants
import com.zalronia.svgviewer.utils.ImageTypeEnum
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConverterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One controller per test: pick sets it up, and later steps pause, resume or rotate that same
     * activity through it.
     */
    private val controller = Robolectric.buildActivity(SvgFileViewerActivity::class.java)

    // A red square in the middle of a 100 x 100 drawing.
    private val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="100" height="100" viewBox="0 0 100 100">
        <rect x="25" y="25" width="50" height="50" fill="#ff0000"/></svg>"""

    @Before
    fun setUp() {
        setUpDevice()
        // Constants keeps the output choices outside any activity, so job7 would otherwise leave
        // its quality of 40 and its 1366 x 768 size for the next test.
        Constants.imageQuality = 100
        Constants.imgWidth = 800
        Constants.imgHeight = 800
    }

    /** An SVG in the app's files, as a content Uri of its FileProvider, as a document picker gives. */
    private fun svgUri(name: String = "shape.svg"): Uri {
        val file = File(app.getExternalFilesDir(null), name)
        file.writeText(svg)
        return FileProvider.getUriForFile(app, "com.zalronia.svgviewer.provider", file)
    }

    /**
     * FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>; the
     * lookup fails unless the pager has already created that page, as it does for the current page
     * and its neighbours.
     */
    private fun page(activity: Activity, position: Int): View =
        (activity as SvgFileViewerActivity).supportFragmentManager
            .findFragmentByTag("android:switcher:${R.id.viewPager}:$position")!!.requireView()

    private fun click(activity: Activity, position: Int, id: Int) {
        page(activity, position).findViewById<View>(id).performClick()
        idle()
    }

    private fun currentPage(activity: Activity) = activity.findViewById<ViewPager>(R.id.viewPager).currentItem

    private fun pick(uri: Uri): Activity {
        val activity = controller.setup().get()
        click(activity, 0, R.id.btnPickFile)
        // The picker is never run; its request is read back and answered with RESULT_OK carrying
        // the Uri, as a document picker would return it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "image/svg+xml"), listOf(request.intent.action, request.intent.type))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The SVG loads off the main thread, so the test waits until the view on page 1 holds a
        // drawable.
        await { page(activity, 1).findViewById<SVGImageView>(R.id.svgImageView).drawable != null }
        return activity
    }

    /** Picks, views and chooses the output, then continues to the page that converts. */
    private fun convert(uri: Uri = svgUri(), choose: (View) -> Unit = {}): Activity {
        val activity = pick(uri)
        click(activity, 1, R.id.btnConvertSvg)
        choose(page(activity, 2))
        click(activity, 2, R.id.btnContinue)
        return activity
    }

    /**
     * Reads the display name and the DATA path of every row; use closes the cursor, and
     * generateSequence stops at the first failed moveToNext.
     */
    private fun savedRows(): List<List<String>> = app.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA), null, null, null
    )!!.use { c -> generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getString(1)) else null }.toList() }

    /**
     * Loose bounds let scaled edges and JPEG artifacts still count as red, while white or
     * transparent pixels do not.
     */
    private fun isRed(pixel: Int) = Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60

    @Test
    fun job5_thePickedSvgReachesTheListenerAndThePagerMovesOn() {
        val uri = svgUri()
        val activity = pick(uri)
        assertEquals(uri, Constants.svgFileUri)
        assertEquals(1, currentPage(activity))
        assertEquals(1, activity.findViewById<StepperIndicator>(R.id.stepperIndicator).currentStep)
    }

    @Test
    fun job6_theSvgIsDrawnThenConvertMovesOn() {
        val activity = pick(svgUri())
        val view = page(activity, 1).findViewById<SVGImageView>(R.id.svgImageView)
        // The square covers 25 to 75 of the 100 units, so the centre pixel is red at any scale the
        // view uses.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        assert(isRed(bitmap.getPixel(view.width / 2, view.height / 2)))
        click(activity, 1, R.id.btnConvertSvg)
        assertEquals(2, currentPage(activity))
    }

    @Test
    fun job7_theChosenOutputIsKeptAndTheIconsFollow() {
        val activity = convert { formats ->
            formats.findViewById<View>(R.id.layoutJpegFormat).performClick()
            formats.findViewById<View>(R.id.layoutTransparentBg).performClick()
            formats.findViewById<SeekBar>(R.id.seekBarImgQuality).progress = 40
            formats.findViewById<View>(R.id.radio1366x768).performClick()
            // Each icon is checked by the drawable resource it was created from, and true means
            // ic_checked.
            val checked = listOf(R.id.imgPngFormat, R.id.imgJpegFormat, R.id.imgWhiteBg, R.id.imgTransparentBg)
                .map { shadowOf(formats.findViewById<android.widget.ImageView>(it).drawable).createdFromResId == R.drawable.ic_checked }
            assertEquals(listOf(false, true, false, true), checked)
            assertEquals("40", formats.findViewById<TextView>(R.id.tvProgress).text)
        }
        assertEquals(
            listOf(ImageTypeEnum.JPEG, BackgroundColorEnum.TRANSPARENT, 40, 1366, 768),
            listOf(Constants.imageTypeEnum, Constants.backgroundColorEnum, Constants.imageQuality, Constants.imgWidth, Constants.imgHeight)
        )
        assertEquals(3, currentPage(activity))
    }

    @Test
    fun job8_theSvgIsSavedOnceAtTheChosenSizeAndBackground() {
        convert(svgUri("logo.final.svg")) { formats ->
            formats.findViewById<View>(R.id.layoutTransparentBg).performClick()
            formats.findViewById<View>(R.id.radio1024x768).performClick()
        }
        assertEquals("image saved successfully", ShadowToast.getTextOfLatestToast())
        // Back from another screen, such as the share chooser: nothing is saved again.
        controller.pause().resume()
        idle()
        // single fails unless exactly one row exists, so the resume above must not have saved a
        // second image.
        val (name, path) = savedRows().single()
        // Only the last extension is replaced: logo.final.svg becomes logo.final.png.
        assertEquals("logo.final.png", name)
        assertEquals(File(Environment.getExternalStorageDirectory(), "Pictures/SVG Viewer/logo.final.png").path, path)
        // The file must start with the first two bytes of the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), File(path).readBytes().copyOf(2))
        val image = BitmapFactory.decodeFile(path)
        assertEquals(listOf(1024, 768), listOf(image.width, image.height))
        // With 100 units scaled to 768 px and centred across 1024, the square spans x 320 to 704
        // and y 192 to 576; (5, 5) lies outside it and must be fully transparent, while (532, 404)
        // lies inside.
        assertEquals(0, Color.alpha(image.getPixel(5, 5)))
        // Scaled to 768 high, centred, then moved by 20 px.
        assert(isRed(image.getPixel(512 + 20, 384 + 20)))
    }

    @Test
    fun job9_shareSendsTheSavedImageAndBeforeItAToast() {
        val activity = pick(svgUri())
        click(activity, 1, R.id.btnConvertSvg)
        click(activity, 3, R.id.btnShare)
        // Sharing before Continue has saved anything only shows this toast; page 3 can be reached
        // here because the pager sits on page 2.
        assertEquals("SVG is not converted yet, try again", ShadowToast.getTextOfLatestToast())
        click(activity, 2, R.id.btnContinue)
        click(activity, 3, R.id.btnShare)
        val saved = sharedUri(activity)
        assertEquals(File(savedRows().single()[1]).readBytes().size, app.contentResolver.openInputStream(saved)!!.readBytes().size)
    }

    @Test
    fun job10_convertAnotherGoesBackToTheFirstPage() {
        val activity = convert()
        click(activity, 3, R.id.btnConvertAnotherSVG)
        assertEquals(0, currentPage(activity))
        assertEquals(0, activity.findViewById<StepperIndicator>(R.id.stepperIndicator).currentStep)
    }

    @Test
    fun aRotationKeepsThePageAndTheConversionGoesOn() {
        click(pick(svgUri()), 1, R.id.btnConvertSvg)
        // After the change, controller.get() returns the activity as it now stands, which must
        // still be on page 2 and still able to convert.
        controller.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }).visible()
        idle()
        val activity = controller.get()
        assertEquals(2, currentPage(activity))
        click(activity, 2, R.id.btnContinue)
        assertEquals("shape.png", savedRows().single()[0])
    }

    @Test
    fun belowQTheChooserPicksAFileAndTheImageIsSavedAsAFile() = belowQ {
        val folder = File(Environment.getExternalStorageDirectory(), "svgs")
        folder.mkdirs()
        File(folder, "shape.svg").writeText(svg)
        // The text file checks that the chooser lists only the .svg file inside the folder.
        File(folder, "notes.txt").writeText("not an svg")
        val activity = controller.setup().get()
        click(activity, 0, R.id.btnPickFile)
        // Below Q the pick button opens an AlertDialog chooser rather than a document picker, and
        // its ListView is found in the dialog's view tree.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.window!!.decorView.find(ListView::class.java)!!
        val entries = { (0 until list.adapter.count).map { list.adapter.getItem(it) } }
        list.performItemClick(null, entries().indexOf("svgs/"), 0)
        assertEquals(listOf("..", "shape.svg"), entries())
        list.performItemClick(null, 1, 0)
        idle()
        assertEquals(Uri.fromFile(File(folder, "shape.svg")), Constants.svgFileUri)
        assertEquals(1, currentPage(activity))
        click(activity, 1, R.id.btnConvertSvg)
        click(activity, 2, R.id.btnContinue)
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SVG Viewer/shape.png")
        // 800 is the width set in setUp; the image was written straight into the Pictures folder
        // as a file, so the MediaStore has no rows.
        assertEquals(800, BitmapFactory.decodeFile(saved.path).width)
        assertEquals(emptyList<Any>(), savedRows())
    }

    @Test
    fun theFileNameComesFromTheContentNameOrThePath() {
        assertEquals("logo.final.svg", Constants.getFileNameFromUri(svgUri("logo.final.svg"), app))
        assertEquals("a.svg", Constants.getFileNameFromUri(Uri.parse("file:///sdcard/dir/a.svg"), app))
    }

    @Test
    fun jpegIsWrittenAsJpegOnWhite() {
        convert { it.findViewById<View>(R.id.layoutJpegFormat).performClick() }
        val (name, path) = savedRows().single()
        assertEquals("shape.jpeg", name)
        // The file must start with the JPEG start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), File(path).readBytes().copyOf(2))
        val image = BitmapFactory.decodeFile(path)
        // JPEG has no alpha, so the background is white; OR with 0x030303 lifts any channel of
        // 0xFC or more to 0xFF, so a slightly off-white pixel such as 0xFDFEFC still passes.
        assertEquals(Color.WHITE, image.getPixel(5, 5) or 0x030303)
        // At the default 800 x 800 the square spans 200 to 600 on both axes, so (420, 420) lies
        // inside it.
        assert(isRed(image.getPixel(420, 420)))
    }
}
