/*
 * Renders the chosen SVG into a bitmap whose size, background and format come from the shared
 * Constants fields set by earlier pages. It saves the bitmap into a Pictures subfolder and lets
 * the user share it. onResume reads the settings, renders, and saves at most once per view,
 * guarded by isImageSaved. Saving goes through MediaStore on Android Q and above, or writes a file
 * directly on older versions. Both paths set savedImageUri, which the share button reads.
 * onDestroy puts the shared settings back to their starting values unless the activity is only
 * being recreated.
 */
package com.zalronia.svgviewer.fragments

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGImageView
import com.zalronia.svgviewer.R
import com.zalronia.svgviewer.listener.SVGListener
import com.zalronia.svgviewer.utils.BackgroundColorEnum
import com.zalronia.svgviewer.utils.Constants
import com.zalronia.svgviewer.utils.ImageTypeEnum
import com.zalronia.svgviewer.utils.VersionChecker

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class ConvertSvgToImageFragment(private val listener: SVGListener) :
    Fragment(R.layout.fragment_convert_svg_to_image) {

    /**
     * Set only after a bitmap has been compressed to storage. Later onResume calls then do not
     * write another copy when the user comes back to this page.
     */
    private var isImageSaved: Boolean = false
    private var backgroundColorEnum: BackgroundColorEnum? = null
    private var imageTypeEnum: ImageTypeEnum? = null
    /**
     * The content URI handed to the share intent; it stays null until a save has chosen its
     * target.
     */
    private var savedImageUri: Uri? = null
    private var imageFinalFile: File? = null
    private lateinit var imgPreview: SVGImageView
    /**
     * Extension and MIME subtype ("png" or "jpeg"), filled in by setImageType before each save.
     */
    private var imageType: String = ""
    /**
     * Replaced in onResume by the source file's display name without its extension.
     */
    private var fileName: String = "temp"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A freshly created view starts unsaved, so its first resume writes the image again.
        isImageSaved = false
        val btnShare = view.findViewById<Button>(R.id.btnShare)
        val btnConvertAnotherSVG = view.findViewById<Button>(R.id.btnConvertAnotherSVG)
        imgPreview = view.findViewById(R.id.imgPreview)

        btnConvertAnotherSVG.setOnClickListener {
            listener.onConvertAnotherFile()
        }
        btnShare.setOnClickListener {
            if (savedImageUri != null) {
                savedImageUri?.also {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "image/*"
                        putExtra(Intent.EXTRA_STREAM, it)
                        // Lets the receiving app read the content URI without holding storage
                        // permission of its own.
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    startActivity(Intent.createChooser(shareIntent, "Share image via..."))
                }
            } else {
                Toast.makeText(requireContext(), "SVG is not converted yet, try again", Toast.LENGTH_SHORT).show()
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Reads the choices ImageFormatFragment stored. The pager resumes only the current page,
        // so this runs once the user actually reaches this page.
        imageTypeEnum = Constants.imageTypeEnum!!
        backgroundColorEnum = Constants.backgroundColorEnum
        setImageType()
        fileName = Constants.getFileNameFromUri(Constants.svgFileUri!!, requireContext())
        // Drop the extension, if there is one
        val dotIndex = fileName.lastIndexOf(".")
        // Only the last dot counts: "logo.v2.svg" becomes "logo.v2", and a name without a dot is
        // kept as is.
        if (dotIndex >= 0) {
            fileName = fileName.substring(0, dotIndex)
        }

        val inputStream = Constants.svgFileUri?.let { context?.contentResolver?.openInputStream(it) }
        val svg = SVG.getFromInputStream(inputStream)
        // Preview, rendering and saving all happen only when parsing returned an SVG object.
        svg?.also { svgObj ->
            val bitmap = renderSVGOnCanvas(svgObj)
            imgPreview.setSVG(svgObj)

            // Without this guard, every return to the page would insert or overwrite another
            // image.
            if (!isImageSaved) {
                saveMediaToStorage(bitmap)
            }
        }

    }

    private fun renderSVGOnCanvas(svg: SVG): Bitmap {
        // Percentage sizes make the document size relative to the canvas viewport. The drawing is
        // then scaled to the chosen bitmap size, for example 1366 × 768, instead of its own
        // declared size.
        svg.setDocumentWidth("100%")
        svg.setDocumentHeight("100%")

        // ARGB_8888 keeps an alpha channel, which the transparent background needs.
        val bitmap = Bitmap.createBitmap(Constants.imgWidth, Constants.imgHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // White background, or a cleared (transparent) one
        if (backgroundColorEnum == BackgroundColorEnum.WHITE) {
            canvas.drawRGB(255, 255, 255)
        } else {
            // CLEAR mode sets every pixel, alpha included, to zero.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }
        // Offset the SVG by 20 pixels before drawing it
        canvas.translate(20f, 20f)
        // Draws into a viewport the size of the canvas, shifted by the translation set above.
        svg.renderToCanvas(canvas)

        return bitmap
    }


    private fun saveMediaToStorage(bitmap: Bitmap) {
        // For a source named "logo" saved as JPEG, this gives "logo.jpeg".
        val displayName = "$fileName.${imageType}"

        var outputStream: OutputStream? = null

        // From Q onward the file is placed through MediaStore under Pictures/FOLDER_NAME. Older
        // versions write to the public Pictures directory directly.
        if (VersionChecker.isAndroidQOrAbove()) {
            context?.contentResolver?.also { resolver ->
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/${imageType}")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + Constants.FOLDER_NAME)
                }

                // insert creates the media entry and returns its content URI. That URI is kept for
                // sharing and then opened for writing.
                val imageUri: Uri? = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                imageFinalFile = File(imageUri?.path!!)
                savedImageUri = imageUri
                outputStream = resolver.openOutputStream(imageUri)
            }
        } else {
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val svgViewerDir = File(picturesDir, Constants.FOLDER_NAME)

            if (!svgViewerDir.exists()) {
                svgViewerDir.mkdirs()
            }

            val image = File(svgViewerDir, displayName)
            // Removing an existing image with the same name lets the new image take its place.
            if (image.exists()) {
                image.delete()
            }

            outputStream = FileOutputStream(image)
            imageFinalFile = image
            // The authority "<package>.provider" must match the FileProvider the app declares, or
            // this call throws.
            savedImageUri = FileProvider.getUriForFile(
                requireContext(),
                "${requireActivity().packageName}.provider",
                image
            )
        }

        // use closes the stream after compressing, also on an exception. If no stream was opened,
        // nothing is written and isImageSaved stays false, so the next resume tries again.
        outputStream?.use { stream ->
            val compressFormat = when (imageTypeEnum) {
                ImageTypeEnum.PNG -> Bitmap.CompressFormat.PNG
                ImageTypeEnum.JPEG -> Bitmap.CompressFormat.JPEG
                else -> Bitmap.CompressFormat.PNG
            }
            // Quality is the 0–100 seekbar value; the PNG format ignores it.
            bitmap.compress(compressFormat, Constants.imageQuality, stream)
            isImageSaved = true
            Toast.makeText(requireContext(), "image saved successfully", Toast.LENGTH_LONG).show()
            imgPreview.setImageURI(Uri.parse(imageFinalFile?.absoluteFile.toString()))
        }
    }


    private fun setImageType() {
        // When no type is set, imageType keeps its previous value.
        imageTypeEnum?.let {
            imageType = when (it) {
                ImageTypeEnum.PNG -> "png"
                ImageTypeEnum.JPEG -> "jpeg"
                else -> "png"
            }
        }
    }


    /**
     * Restores the shared settings to their defaults for the next conversion. A rotation keeps
     * them, as the recreated pages go on with the same conversion.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (activity?.isChangingConfigurations == true) return
        Constants.svgFileUri = null
        Constants.imageQuality = 100
        Constants.backgroundColorEnum = null
        Constants.imageTypeEnum = null
        // Cleared here as well, so the next conversion is saved even if this instance is reused.
        isImageSaved = false
        Constants.imgWidth = 800
        Constants.imgHeight = 800
    }

}
