/*
 * Advances the banner ViewPager by one page on each run.
 */
package com.meltevia.loadcell.Otp.view

import android.support.v4.view.ViewPager
import com.meltevia.loadcell.R

internal class MyTimerTaskRunnable(private val fragment: OtpPhoneFragment) : Runnable {

    override fun run() {

        // The last page is dotscount - 1 and wraps to page 0, so with 3 images the pages go 0, 1,
        // 2, 0.
        if (fragment.requireView().findViewById<ViewPager>(R.id.banner_vp)?.getCurrentItem() == fragment.dotscount.minus(1)) {

            fragment.requireView().findViewById<ViewPager>(R.id.banner_vp)?.setCurrentItem(0)
        } else {

            fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).setCurrentItem(fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).getCurrentItem() + 1)
        }
    }
}
