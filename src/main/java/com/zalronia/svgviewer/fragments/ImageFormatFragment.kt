/*
 * Collects the output settings: PNG or JPEG, white or transparent background, compression quality
 * and pixel size. Each choice is written straight into the shared Constants fields, which
 * ConvertSvgToImageFragment reads when it resumes. Format and background are each kept in two
 * places, the Constants field and a pair of check-mark icons. Every click listener updates both so
 * they agree. Continue hands the chosen type to the listener.
 */
package com.zalronia.svgviewer.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.zalronia.svgviewer.R
import com.zalronia.svgviewer.listener.SVGListener
import com.zalronia.svgviewer.utils.BackgroundColorEnum
import com.zalronia.svgviewer.utils.Constants
import com.zalronia.svgviewer.utils.ImageTypeEnum

class ImageFormatFragment(private val listener: SVGListener) : Fragment(R.layout.fragment_image_format) {

    /**
     * Check-mark icons. In each pair, the selector methods leave exactly one set to ic_checked.
     */
    private lateinit var imgPngFormat: ImageView
    private lateinit var imgJpegFormat: ImageView
    private lateinit var imgWhiteBg: ImageView
    private lateinit var imgTransparentBg: ImageView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These defaults are written each time the view is created, so a recreated page starts
        // again from PNG on white. Quality and size are not reset here and keep their last values.
        Constants.imageTypeEnum = ImageTypeEnum.PNG
        Constants.backgroundColorEnum = BackgroundColorEnum.WHITE

        val layoutPngFormat = view.findViewById<RelativeLayout>(R.id.layoutPngFormat)
        val layoutJpegFormat = view.findViewById<RelativeLayout>(R.id.layoutJpegFormat)
        val layoutWhiteBg = view.findViewById<RelativeLayout>(R.id.layoutWhiteBg)
        val layoutTransparentBg = view.findViewById<RelativeLayout>(R.id.layoutTransparentBg)
        val seekbarImageQuality = view.findViewById<SeekBar>(R.id.seekBarImgQuality)
        val tvProgress = view.findViewById<TextView>(R.id.tvProgress)
        val radioGroup = view.findViewById<RadioGroup>(R.id.radioGroup)
        val btnContinue = view.findViewById<Button>(R.id.btnContinue)

        imgPngFormat = view.findViewById(R.id.imgPngFormat)
        imgJpegFormat = view.findViewById(R.id.imgJpegFormat)
        imgWhiteBg = view.findViewById(R.id.imgWhiteBg)
        imgTransparentBg = view.findViewById(R.id.imgTransparentBg)
        // This must follow the lateinit assignments above, since the selectors touch those views.
        setBackgroundColorSelector(BackgroundColorEnum.WHITE)
        setImageFormatSelector(ImageTypeEnum.PNG)

        layoutPngFormat.setOnClickListener {
            Constants.imageTypeEnum = ImageTypeEnum.PNG
            setImageFormatSelector(ImageTypeEnum.PNG)
        }
        layoutJpegFormat.setOnClickListener {
            Constants.imageTypeEnum = ImageTypeEnum.JPEG
            setImageFormatSelector(ImageTypeEnum.JPEG)
        }
        layoutWhiteBg.setOnClickListener {
            Constants.backgroundColorEnum = BackgroundColorEnum.WHITE
            setBackgroundColorSelector(BackgroundColorEnum.WHITE)
        }
        layoutTransparentBg.setOnClickListener {
            Constants.backgroundColorEnum = BackgroundColorEnum.TRANSPARENT
            setBackgroundColorSelector(BackgroundColorEnum.TRANSPARENT)
        }

        seekbarImageQuality.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Stored unchanged as the compression quality. fromUser is not checked, so changes
                // made in code are stored as well.
                Constants.imageQuality = progress
                tvProgress.text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        btnContinue.setOnClickListener {
            // Non-null because onViewCreated always sets a type before this button can be clicked.
            listener.onImageTypeSelected(Constants.imageTypeEnum!!)
        }
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.radio1024x768 -> {
                    Constants.imgWidth = 1024
                    Constants.imgHeight = 768
                }
                R.id.radio1280x1024 -> {
                    Constants.imgWidth = 1280
                    Constants.imgHeight = 1024
                }
                R.id.radio1366x768 -> {
                    Constants.imgWidth = 1366
                    Constants.imgHeight = 768
                }
                R.id.radio1600x1200 -> {
                    Constants.imgWidth = 1600
                    Constants.imgHeight = 1200
                }
                R.id.radio800x800 -> {
                    Constants.imgWidth = 800
                    Constants.imgHeight = 800
                }
            }

        }
    }

    private fun setImageFormatSelector(imgType: ImageTypeEnum) {
        // Changes only the icons. Callers store the matching value in Constants themselves.
        when (imgType) {
            ImageTypeEnum.PNG -> {
                imgPngFormat.setImageResource(R.drawable.ic_checked)
                imgJpegFormat.setImageResource(R.drawable.ic_unchecked)
            }

            ImageTypeEnum.JPEG -> {
                imgPngFormat.setImageResource(R.drawable.ic_unchecked)
                imgJpegFormat.setImageResource(R.drawable.ic_checked)
            }
        }

    }


    private fun setBackgroundColorSelector(bgColorEnum: BackgroundColorEnum) {
        // Works like setImageFormatSelector, but for the background pair: the chosen icon is
        // checked and the other unchecked.
        when (bgColorEnum) {
            BackgroundColorEnum.WHITE -> {
                imgWhiteBg.setImageResource(R.drawable.ic_checked)
                imgTransparentBg.setImageResource(R.drawable.ic_unchecked)
            }

            BackgroundColorEnum.TRANSPARENT -> {
                imgTransparentBg.setImageResource(R.drawable.ic_checked)
                imgWhiteBg.setImageResource(R.drawable.ic_unchecked)
            }
        }
    }

}
