/*
 * Binds each ConvertedFileModel in the differ's list to a file row with a thumbnail, a name, a
 * size-and-date line and a more-options icon. The AsyncListDiffer matches items by imagePath and
 * compares their contents with equals. A tap on the icon passes the row's model and the tapped
 * view to ConvertedFileListener.
 */
package com.zalronia.svgviewer.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.zalronia.svgviewer.R
import com.zalronia.svgviewer.model.ConvertedFileModel

/**
 * Rows read differ.currentList, which is the list last submitted, so removals from it show after
 * notifyDataSetChanged.
 */
class ConvertedFilesAdapter(private val listener: ConvertedFileListener) :
    RecyclerView.Adapter<ConvertedFilesAdapter.FileViewHolder>() {

    interface ConvertedFileListener {
        fun onMenuClicked(model: ConvertedFileModel, view: View)
    }

    class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgFile: ImageView = view.findViewById(R.id.imgFile)
        val tvFileName: TextView = view.findViewById(R.id.tvFileName)
        val tvFileDetail: TextView = view.findViewById(R.id.tvFileDetail)
        val imgMoreOptions: ImageView = view.findViewById(R.id.imgMoreOptions)
    }

    /**
     * Two models with the same imagePath count as one item, so a changed size or date updates that
     * row instead of replacing it.
     */
    private val diffCallback = object : DiffUtil.ItemCallback<ConvertedFileModel>() {
        override fun areItemsTheSame(oldItem: ConvertedFileModel, newItem: ConvertedFileModel) =
            oldItem.imagePath == newItem.imagePath

        override fun areContentsTheSame(oldItem: ConvertedFileModel, newItem: ConvertedFileModel) =
            oldItem == newItem
    }

    val differ = AsyncListDiffer(this, diffCallback)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FileViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_file_row, parent, false)
    )

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val model = differ.currentList[position]
        // An in-memory bitmap is used when present; without one, the image is decoded from the
        // file's Uri when the row is bound.
        if (model.bitmap != null) {
            holder.imgFile.setImageBitmap(model.bitmap)
        } else {
            holder.imgFile.setImageURI(Uri.fromFile(model.file))
        }
        holder.tvFileName.text = model.fileName
        holder.tvFileDetail.text = "${model.size} | ${model.lastModified}"
        // Set at every bind, so a recycled row's icon reports the model now bound to it, not the
        // one it showed before.
        holder.imgMoreOptions.setOnClickListener {
            listener.onMenuClicked(model, it)
        }
    }

    override fun getItemCount() = differ.currentList.size
}
