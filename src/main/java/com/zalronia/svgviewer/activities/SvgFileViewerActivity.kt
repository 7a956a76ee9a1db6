/*
 * Runs a four-page conversion flow in a SwipeDisabledViewPager, linked to a StepperIndicator and
 * shown above a banner. The activity is the SVGListener passed to each page, and each callback
 * sets the pager to a fixed index: 1 after a file is chosen, then 2, then 3, and back to 0 for
 * another file. The chosen file's Uri is kept in Constants.svgFileUri rather than passed between
 * the pages.
 */
package com.zalronia.svgviewer.activities

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

import com.badoualy.stepperindicator.StepperIndicator
import com.zalronia.svgviewer.R
import com.zalronia.svgviewer.adapter.PagerAdapter
import com.zalronia.svgviewer.fragments.ConvertSvgToImageFragment
import com.zalronia.svgviewer.fragments.ImageFormatFragment
import com.zalronia.svgviewer.fragments.SelectSvgFileFragment
import com.zalronia.svgviewer.fragments.SvgViewerFragment
import com.zalronia.svgviewer.listener.SVGListener
import com.zalronia.svgviewer.utils.AdaptiveBanner
import com.zalronia.svgviewer.utils.Constants
import com.zalronia.svgviewer.utils.ImageTypeEnum
import com.zalronia.svgviewer.utils.SwipeDisabledViewPager

class SvgFileViewerActivity : AppCompatActivity(), SVGListener {

    private lateinit var viewPager: SwipeDisabledViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages take this activity as their listener in the constructor, so the ones that the
        // system restores after a rotation are built here and not through a no-arg constructor.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            // Class names outside these four fall back to the default reflective creation.
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                when (className) {
                    SelectSvgFileFragment::class.java.name -> SelectSvgFileFragment(this@SvgFileViewerActivity)
                    SvgViewerFragment::class.java.name -> SvgViewerFragment(this@SvgFileViewerActivity)
                    ImageFormatFragment::class.java.name -> ImageFormatFragment(this@SvgFileViewerActivity)
                    ConvertSvgToImageFragment::class.java.name -> ConvertSvgToImageFragment(this@SvgFileViewerActivity)
                    else -> super.instantiate(classLoader, className)
                }
        }
        // The factory is set before this call because restored fragments are recreated during
        // super.onCreate.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_svg_file_viewer)

        // Hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        viewPager = findViewById(R.id.viewPager)
        val adContainerView = findViewById<FrameLayout>(R.id.layoutAdContainer)
        val stepperIndicator: StepperIndicator = findViewById(R.id.stepperIndicator)

        // The pager reaches its pages through supportFragmentManager, which uses the factory above
        // for any restored ones.
        viewPager.adapter = PagerAdapter(supportFragmentManager, this)
        stepperIndicator.setViewPager(viewPager)
        AdaptiveBanner.showAdaptiveBanner(this, adContainerView)
    }


    override fun onFileSelected(fileUri: Uri) {
        // The Uri is stored before the page changes.
        Constants.svgFileUri = fileUri
        viewPager.currentItem = 1
    }

    override fun onConvertSVG() {
        viewPager.currentItem = 2
    }

    override fun onImageTypeSelected(type: ImageTypeEnum) {
        viewPager.currentItem = 3
    }

    /**
     * Goes back to index 0 without clearing Constants.svgFileUri, which keeps the last Uri until a
     * new selection overwrites it.
     */
    override fun onConvertAnotherFile() {
        viewPager.currentItem = 0
    }
}
