/*
 * Keeps the banner dot indicators in step with the pager. On each page selection, every one of the
 * fragment's dotscount dots (the fragment is reached through the SetBannerRunnable) gets the
 * inactive drawable, and then the dot at the new position gets the active one. Scroll callbacks do
 * nothing.
 */
package com.meltevia.loadcell.Otp.view

import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import com.meltevia.loadcell.R

/** Marks the dot of the banner page shown. */
internal class BannerPageChangeListener(private val runnable: SetBannerRunnable) : ViewPager.OnPageChangeListener {

    override fun onPageSelected(position: Int) {
        val fragment = runnable.fragment
        for (i in 0 until fragment.dotscount) {
            fragment.dots!![i]?.setImageDrawable(ContextCompat.getDrawable(fragment.context!!, R.drawable.nonactive_dot))
        }
        fragment.dots!![position]?.setImageDrawable(ContextCompat.getDrawable(fragment.context!!, R.drawable.active_dot))
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
