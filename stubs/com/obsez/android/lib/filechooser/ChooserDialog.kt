/*
 * Stand-in for com.obsez.android.lib.filechooser, which Maven Central does not serve: a dialog
 * listing the current folder's subfolders and its files with the given extensions, with ".." to go
 * up; a folder is entered, a file is reported to the chosen listener and the dialog closes.
 */
package com.obsez.android.lib.filechooser

import android.app.Activity
import android.app.AlertDialog
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File

class ChooserDialog(private val activity: Activity) {
    private var dir: File = Environment.getExternalStorageDirectory()
    private var dirOnly = false
    private var allowHidden = false
    private var extensions = emptyList<String>()
    private var titleFollowsDir = false
    private var displayPath = true
    private var pathViewCustomizer: CustomizePathView? = null
    private var chosenListener: Result? = null
    private val entries = ArrayList<File>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var pathView: TextView
    private lateinit var dialog: AlertDialog

    fun interface Result {
        fun onChoosePath(path: String, pathFile: File)
    }

    fun interface CustomizePathView {
        fun customize(pathView: TextView)
    }

    /** A path that is not an existing folder leaves the start as it was. */
    fun withStartFile(startFile: String) = apply {
        File(startFile).takeIf { it.isDirectory }?.let { dir = it }
    }

    fun withFilter(dirOnly: Boolean, allowHidden: Boolean, vararg suffixes: String) = apply {
        this.dirOnly = dirOnly
        this.allowHidden = allowHidden
        extensions = suffixes.map { it.lowercase() }
    }

    fun titleFollowsDir(followDir: Boolean) = apply { titleFollowsDir = followDir }

    fun displayPath(display: Boolean) = apply { displayPath = display }

    fun customizePathView(callback: CustomizePathView) = apply { pathViewCustomizer = callback }

    fun withChosenListener(listener: Result) = apply { chosenListener = listener }

    fun build() = apply {
        pathView = TextView(activity)
        pathViewCustomizer?.customize(pathView)
        adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, ArrayList<String>())
        val list = ListView(activity)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val file = entries[position]
            if (file.isDirectory) {
                dir = file
                refresh()
            } else {
                dialog.dismiss()
                chosenListener?.onChoosePath(file.absolutePath, file)
            }
        }
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        if (displayPath) layout.addView(pathView)
        layout.addView(list)
        // Only a Cancel button is added, so with dirOnly set a tapped folder can only be entered,
        // never chosen, unlike the library, which offers a button to choose the current folder.
        dialog = AlertDialog.Builder(activity).setTitle(dir.name).setView(layout)
            .setNegativeButton(android.R.string.cancel, null).create()
        refresh()
    }

    fun show() = apply { dialog.show() }

    private fun refresh() {
        val shown = dir.listFiles().orEmpty().filter { file ->
            (allowHidden || !file.isHidden) && (file.isDirectory ||
                (!dirOnly && (extensions.isEmpty() || file.extension.lowercase() in extensions)))
        }.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        entries.clear()
        dir.parentFile?.let { entries.add(it) }
        entries.addAll(shown)
        adapter.clear()
        adapter.addAll(entries.map { if (it == dir.parentFile) ".." else if (it.isDirectory) it.name + "/" else it.name })
        pathView.text = dir.absolutePath
        if (titleFollowsDir) dialog.setTitle(dir.name)
    }
}
