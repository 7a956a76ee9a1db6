/*
 * Callbacks from the fragments: SelectSvgFileFragment calls onFileSelected and SvgViewerFragment
 * calls onConvertSVG.
 */
package com.zalronia.svgviewer.listener

import android.net.Uri
import com.zalronia.svgviewer.utils.ImageTypeEnum

interface SVGListener {
    fun onFileSelected(fileUri: Uri)
    fun onConvertSVG()
    fun onImageTypeSelected(type: ImageTypeEnum)
    fun onConvertAnotherFile()
}
