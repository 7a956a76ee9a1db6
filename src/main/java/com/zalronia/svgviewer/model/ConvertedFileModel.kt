/*
 * Describes a converted image: an optional bitmap and file, plus name, path, size and modification
 * text.
 */
package com.zalronia.svgviewer.model

import android.graphics.Bitmap
import java.io.File

data class ConvertedFileModel(
    val bitmap: Bitmap?,
    val file: File?,
    val fileName: String,
    val imagePath: String,
    val size: String,
    val lastModified: String
)
