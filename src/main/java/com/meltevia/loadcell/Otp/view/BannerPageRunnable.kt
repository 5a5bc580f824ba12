package com.meltevia.loadcell.Otp.view

import android.support.v4.view.ViewPager
import com.meltevia.loadcell.R

internal class BannerPageRunnable(private val task: OtpPhoneFragment.MyTimerTask) : Runnable {

    override fun run() {

        // Each run advances the banner one page, wrapping from the last page (dotscount - 1) back
        // to page 0.
        if (task.fragment.requireView().findViewById<ViewPager>(R.id.banner_vp)?.getCurrentItem() == task.fragment.dotscount.minus(1)) {

            task.fragment.requireView().findViewById<ViewPager>(R.id.banner_vp)?.setCurrentItem(0)
        } else {

            task.fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).setCurrentItem(task.fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).getCurrentItem() + 1)
        }
    }
}
