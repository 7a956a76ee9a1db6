/*
 * Lists the app's converted images and lets the user share, delete or inspect each one. On Android
 * Q and above the list comes from ImageViewModel's LiveData; below Q the activity scans a
 * subfolder of the public Pictures directory itself and builds entries that hold a File and a null
 * bitmap. Because of that split, the menu handlers and the detail dialog branch on model.bitmap to
 * pick between a MediaStore or temp-file path and a plain File path. convertedFileList is the
 * shared state: each load or delete changes it, updates the adapter and then calls
 * updateVisibleViews.
 */
package com.zalronia.svgviewer.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalronia.svgviewer.R
import com.zalronia.svgviewer.adapter.ConvertedFilesAdapter
import com.zalronia.svgviewer.model.ConvertedFileModel
import com.zalronia.svgviewer.utils.AdaptiveBanner
import com.zalronia.svgviewer.utils.Constants
import com.zalronia.svgviewer.utils.DateTimeFormatter
import com.zalronia.svgviewer.utils.FileSizeFormatter
import com.zalronia.svgviewer.utils.VersionChecker
import com.zalronia.svgviewer.viewModel.ImageViewModel
import java.io.File
import java.io.FileOutputStream

class ConvertedFilesActivity : AppCompatActivity(), ConvertedFilesAdapter.ConvertedFileListener {
    /**
     * Built with the activity as its listener, so row menu taps come back through onMenuClicked.
     */
    private val adapter = ConvertedFilesAdapter(this)
    /**
     * On Q and above the observer replaces this list on every emission; below Q it is filled once
     * in onCreate; deletes remove entries from it in place.
     */
    private var convertedFileList: ArrayList<ConvertedFileModel> = ArrayList()
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutNoFile: LinearLayout
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_converted_files)
        val layoutAdContainer: FrameLayout = findViewById(R.id.layoutAdContainer)
        recyclerView = findViewById(R.id.recyclerView)
        progressBar=findViewById(R.id.progressBar)
        layoutNoFile=findViewById(R.id.layoutNoFile)
        AdaptiveBanner.showAdaptiveBanner(this, layoutAdContainer)
        val imageViewModel = ViewModelProvider(this).get(ImageViewModel::class.java)
        // Starts the load first, then observes, so each list the view model publishes replaces the
        // current one and refreshes the empty-state views.
        if (VersionChecker.isAndroidQOrAbove()) {
            imageViewModel.getAllImages(this)
            imageViewModel.getImageList().observe(this, {
                // The cast requires the emitted list to be an ArrayList, since later deletes call
                // remove on this same instance.
                convertedFileList = it as ArrayList<ConvertedFileModel>
                adapter.differ.submitList(convertedFileList)
                updateVisibleViews()
            })
        } else {
            val fileDirectory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // listFiles returns null when the folder is missing or is not a directory; the safe
            // call then adds nothing, and updateVisibleViews shows the empty layout. Every child
            // of the folder is added, without filtering by type.
            File(fileDirectory, Constants.FOLDER_NAME).listFiles()?.forEach { file ->
                val fileName = file.name
                val imagePath = file.absolutePath
                val size = FileSizeFormatter.size(file.length())
                val lastModified = DateTimeFormatter.getDate(file.lastModified())
                convertedFileList.add(
                    ConvertedFileModel(null, file, fileName, imagePath, size, lastModified)
                )
            }
            // The differ receives the same ArrayList instance that deletes later modify, and those
            // deletes refresh the rows with notifyDataSetChanged.
            adapter.differ.submitList(convertedFileList)
            updateVisibleViews()
        }
        // The layout manager and adapter are attached after the list is submitted; the differ
        // holds the list until the RecyclerView binds it.
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

    }

    /**
     * Shows the list or the empty layout depending on whether convertedFileList is empty, and
     * hides the progress bar in both cases, so it also ends the loading state.
     */
    private fun updateVisibleViews() {
        if (convertedFileList.isEmpty()) {
            recyclerView.visibility = View.GONE
            layoutNoFile.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutNoFile.visibility = View.GONE
        }
        progressBar.visibility = View.GONE
    }

    /**
     * The listener is set after show(), which works because a menu item can only be tapped after
     * the menu appears. The lambda returns true for every item, so each tap counts as handled.
     */
    override fun onMenuClicked(model: ConvertedFileModel, view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.menuInflater.inflate(R.menu.file_detail_menu, popupMenu.menu)
        popupMenu.gravity = Gravity.END
        popupMenu.show()
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.nav_Share -> {
                    var imageUri: Uri
                    if (model.bitmap != null) {
                        // An entry with a bitmap is shared by first writing it to a temporary JPEG
                        // and sharing that file.
                        imageUri =
                            getImageUriFromBitmap(this, model.bitmap!!)
                        shareImage(imageUri)
                    } else {
                        imageUri = if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            FileProvider.getUriForFile(
                                this,
                                packageName + ".provider",
                                model.file!!
                            )
                        }
                        else{
                            Uri.fromFile(model.file!!)
                        }
                        shareImage(imageUri)
                    }
                }

                R.id.nav_deleteFile -> {
                    if(model.bitmap!=null)
                    {
                        // Deletes the MediaStore row whose DATA column equals the entry's absolute
                        // path, and only tries this when the file still exists.
                        val file: File = File(model.imagePath)
                        val pathArray = arrayOf(file.absolutePath)
                        val uri = MediaStore.Files.getContentUri("external")
                        if (file.exists()) {
                            contentResolver.delete(uri, MediaStore.Images.Media.DATA + "=?", pathArray)
                        }
                        // The entry leaves the list whether or not delete removed any row.
                        convertedFileList.remove(model)
                        adapter.notifyDataSetChanged()
                        updateVisibleViews()
                    }
                    else{
                        // A file entry leaves the list only if the file was deleted; delete() is
                        // false for a file that no longer exists.
                        if (model.file!!.delete()) {
                            convertedFileList.remove(model)
                            adapter.notifyDataSetChanged()
                            updateVisibleViews()
                        }
                    }

                }
                R.id.nav_fileDetail -> {
                    showFileDetailDialog(model)
                }
            }
            true
        }
    }
    private fun shareImage(imageUri: Uri) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
        // The read grant lets the chosen app open the content Uri that the FileProvider returned.
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(Intent.createChooser(shareIntent, getString(R.string.str_share_via)))

    }

    /**
     * Each call overwrites the same temp.jpg in the app's own Pictures directory, so sharing again
     * replaces the previous image. The bitmap is saved as JPEG at quality 90. If the write fails,
     * the error is only printed and a Uri to temp.jpg is still returned.
     */
    private fun getImageUriFromBitmap(context: Context, image: Bitmap): Uri {
        val tempDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())
        tempDir.mkdirs()
        val tempFile = File(tempDir, "temp.jpg")
        if (tempFile.exists()) {
            tempFile.delete()
        }
        try {
            FileOutputStream(tempFile).use { out ->
                image.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            FileProvider.getUriForFile(context, packageName + ".provider", tempFile)
        } else {
            Uri.fromFile(tempFile)
        }
    }

    /**
     * Builds a detail dialog showing a preview, path, size and last-modified text. The close icon
     * dismisses it.
     */
    private fun showFileDetailDialog(convertedFileModel: ConvertedFileModel) {
        val alertDialog = AlertDialog.Builder(this)
        val layoutView =
            LayoutInflater.from(this).inflate(R.layout.layout_file_detail, null, false)
        alertDialog.setView(layoutView)
        val dialog: Dialog = alertDialog.create()
        val imgPreview = layoutView.findViewById<ImageView>(R.id.imgPreview)
        val tvFilePath = layoutView.findViewById<TextView>(R.id.tvFilePath)
        val tvFileSize = layoutView.findViewById<TextView>(R.id.tvFileSize)
        val tvFileLastModified = layoutView.findViewById<TextView>(R.id.tvFileLastModified)
        val imgCloseDialog=layoutView.findViewById<ImageView>(R.id.imgCloseDialog)
        imgCloseDialog.setOnClickListener {
            dialog.dismiss()
        }
        if(convertedFileModel.bitmap!=null){
            imgPreview.setImageBitmap(convertedFileModel.bitmap)
        }
        else{
            imgPreview.setImageURI(Uri.fromFile(convertedFileModel.file))
        }
        tvFilePath.text = convertedFileModel.imagePath
        tvFileSize.text=convertedFileModel.size
        tvFileLastModified.text=convertedFileModel.lastModified
        dialog.show()
    }
}
