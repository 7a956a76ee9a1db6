/*
 * Supplies four pages in a fixed order: pick an SVG, view it, choose the output format, then
 * convert and save. Each page gets the same SVGListener. Only the visible page is resumed, and the
 * convert page relies on that.
 */
package com.zalronia.svgviewer.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.zalronia.svgviewer.fragments.ConvertSvgToImageFragment
import com.zalronia.svgviewer.fragments.ImageFormatFragment
import com.zalronia.svgviewer.fragments.SelectSvgFileFragment
import com.zalronia.svgviewer.fragments.SvgViewerFragment
import com.zalronia.svgviewer.listener.SVGListener

class PagerAdapter(fm: FragmentManager, private val listener: SVGListener) :
    FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = 4

    /**
     * A new fragment is built on each call, and positions outside 0–3 fall back to the picker
     * page.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> SelectSvgFileFragment(listener)
        1 -> SvgViewerFragment(listener)
        2 -> ImageFormatFragment(listener)
        3 -> ConvertSvgToImageFragment(listener)
        else -> SelectSvgFileFragment(listener)
    }
}
