/*
 * Shows the SVG whose Uri is held in Constants.svgFileUri and forwards taps on the convert button
 * to SVGListener.onConvertSVG. The image is loaded in onResume, so a Uri stored before the
 * fragment resumes is displayed.
 */
package com.zalronia.svgviewer.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import com.caverock.androidsvg.SVGImageView
import com.zalronia.svgviewer.R
import com.zalronia.svgviewer.listener.SVGListener
import com.zalronia.svgviewer.utils.Constants

class SvgViewerFragment(private val listener: SVGListener) : Fragment(R.layout.fragment_svg_viewer) {
    private lateinit var svgImageView: SVGImageView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        svgImageView = view.findViewById(R.id.svgImageView)

        val convertSvgBtn: Button = view.findViewById(R.id.btnConvertSvg)
        convertSvgBtn.setOnClickListener {
            listener.onConvertSVG()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onViewCreated, so svgImageView is set by now; a null svgFileUri
        // leaves the view empty.
        Constants.svgFileUri?.let { svgImageView.setImageURI(it) }
    }
}
