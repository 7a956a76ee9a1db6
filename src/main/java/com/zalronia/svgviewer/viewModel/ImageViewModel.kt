/*
 * Loads images from MediaStore whose relative path contains the configured folder name, decodes
 * each one to a bitmap, and publishes the list through LiveData. getAllImages starts a coroutine
 * on the main dispatcher, runs loadImagesFromSDCard on the IO dispatcher, then assigns the result
 * to imagesLiveData back on the main thread. The view model's job is the parent of these
 * coroutines, so onCleared cancels a load that is still running.
 */
package com.zalronia.svgviewer.viewModel

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.zalronia.svgviewer.model.ConvertedFileModel
import com.zalronia.svgviewer.utils.Constants
import com.zalronia.svgviewer.utils.DateTimeFormatter
import com.zalronia.svgviewer.utils.FileSizeFormatter

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageViewModel : ViewModel(), CoroutineScope {
    private val job: CompletableJob = Job()
    private val imagesLiveData = MutableLiveData<List<ConvertedFileModel>>()
    /**
     * Adding job to the context makes every launch in this scope a child of it, so cancelling job
     * at 38 reaches them all.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }

    /**
     * Returns the mutable LiveData itself, so observers see every list that getAllImages assigns.
     */
    fun getImageList(): MutableLiveData<List<ConvertedFileModel>> {
        return imagesLiveData
    }

    fun getAllImages(context: Context){
        launch(Dispatchers.Main) {
            // The value setter must run on the main thread; withContext does the blocking work on
            // IO and resumes here with its result.
            imagesLiveData.value = withContext(Dispatchers.IO) {
                loadImagesFromSDCard(context)
            }
        }
    }

    /**
     * Does blocking queries and decoding on the calling thread, which is why getAllImages calls it
     * on Dispatchers.IO.
     */
    @SuppressLint("InlinedApi")
    internal fun loadImagesFromSDCard(context: Context): ArrayList<ConvertedFileModel>? {
        var imagePath : String = ""
        val images: ArrayList<ConvertedFileModel> = ArrayList()
        // The % wildcards around the folder name match any relative path that contains it
        // anywhere, including nested folders.
        val selection = "${MediaStore.Images.Media.RELATIVE_PATH} like ? "

        val selectionArgument = arrayOf("%${Constants.FOLDER_NAME}%")
        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.RELATIVE_PATH)

        // With no ASC or DESC given, rows come back in ascending DATE_TAKEN order.
        val sortOrder = MediaStore.Images.Media.DATE_TAKEN
        val cursorImage = context.contentResolver.query(uri, projection, selection, selectionArgument, sortOrder)
        // This is null only when cursorImage is null, and then the loop never runs, so the !! at
        // 67 is not reached.
        val  columnIndexId : Int? = cursorImage?.getColumnIndex(MediaStore.Images.Media._ID)
        while (cursorImage!=null && cursorImage.moveToNext()) {
            val imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursorImage.getString(columnIndexId!!))

            //Here we need to get image URL using URI, so we get the Id column index first; the image id is appended to the content URI, giving a path like content://media/external/images/media/4560 where 4560 is the ID.
            if (imageUri != null) {
                // URIs built at 67 from EXTERNAL_CONTENT_URI use the content scheme, so the else
                // branch handles them.
                if (imageUri.toString().startsWith("file:")) {
                    imagePath = imageUri.path!!
                } else {
                    val cursor: Cursor? = context.contentResolver.query(imageUri, null, null, null, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        val columnIndex: Int = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                        // When the DATA column is absent, imagePath is not reassigned for this
                        // row.
                        if (columnIndex != -1) {

                            // path of the image file.
                            imagePath = cursor.getString(columnIndex)
                        }
                    }
                    cursor?.close()
                }
            }

            //Collect bitmap image
            val bitmap = context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) }

            //Set information of image into the model class
            val  file = File(imagePath)
            // Size and date are read from the file at imagePath, not from the MediaStore row.
            images.add(ConvertedFileModel(bitmap,null, file.name, imagePath, FileSizeFormatter.size(file.length()),
                DateTimeFormatter.getDate(file.lastModified())))
        }
        cursorImage?.close()
        // The result is never null, only empty when nothing matches.
        return images
    }
}
