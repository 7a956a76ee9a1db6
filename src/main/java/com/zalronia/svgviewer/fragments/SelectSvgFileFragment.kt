/*
 * Lets the user pick an SVG file and hands its Uri to the SVGListener. On Android Q and above,
 * tapping the button opens the system document picker, and the result comes back in
 * onActivityResult, which keeps a persistable read grant before notifying the listener. Below Q, a
 * ChooserDialog opens at the external storage root, shows only "svg" files and passes the chosen
 * path to the listener as a file Uri.
 */
package com.zalronia.svgviewer.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import com.obsez.android.lib.filechooser.ChooserDialog
import com.zalronia.svgviewer.R
import com.zalronia.svgviewer.listener.SVGListener
import com.zalronia.svgviewer.utils.VersionChecker
import java.io.File

class SelectSvgFileFragment(private val listener: SVGListener) : Fragment(R.layout.fragment_select_svg_file) {
    /**
     * Request code that matches the picker result in onActivityResult to the launch in the click
     * handler.
     */
    private val SVG_FILE_REQUEST = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pickFileBtn: Button = view.findViewById(R.id.btnPickFile)
        pickFileBtn.setOnClickListener {
            if (VersionChecker.isAndroidQOrAbove()) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.type = "image/svg+xml"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Adds read access to the chosen document to the intent's existing flags;
                // onActivityResult then takes this grant as persistable.
                intent.flags = intent.flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivityForResult(intent, SVG_FILE_REQUEST)
            } else {
                ChooserDialog(requireActivity())
                    .withStartFile(Environment.getExternalStorageDirectory().absolutePath)
                    .withFilter(false, false, "svg")
                    .titleFollowsDir(true)
                    .displayPath(true)
                    .customizePathView { pathTextView ->
                        pathTextView.gravity = Gravity.END
                    }
                    .withChosenListener { path, _ ->
                        listener.onFileSelected(Uri.fromFile(File(path)))
                    }
                    .build()
                    .show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for this request, with an intent that carries a Uri, reaches
        // the listener; cancelled picks and other request codes are ignored.
        if (requestCode == SVG_FILE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            data.data?.let { uri ->
                context?.contentResolver?.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                listener.onFileSelected(uri)
            }
        }
    }
}
