/*
 * Shows or hides the banner slideshow on the OTP phone screen, depending on showBanner. Showing
 * hides the toolbar and login panels and builds a pager adapter from getImagesList. It then adds
 * one indicator dot per image and schedules MyTimerTask on a fresh Timer. Hiding, and any
 * exception on either path, clears isBannerUp, calls setUI, detaches the adapter and cancels the
 * timer. The runnable shares the fragment's timer, isBannerUp, dotscount and dots with the
 * page-turning task.
 */
package com.meltevia.loadcell.Otp.view

import android.support.v4.view.ViewPager
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.meltevia.loadcell.Adapter.ViewPagerAdapter
import com.meltevia.loadcell.R

import java.util.Timer

internal class SetBannerRunnable(val fragment: OtpPhoneFragment,
                                   private val showBanner: Boolean) : Runnable {

    override fun run() {
        try {
            if (showBanner) {
                fragment.activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                fragment.requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility = View.VISIBLE
                fragment.requireView().findViewById<RelativeLayout>(R.id.login_view).visibility = View.GONE
                fragment.requireView().findViewById<RelativeLayout>(R.id.vip_card_view).visibility = View.GONE
                fragment.requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility = View.GONE
                fragment.requireView().findViewById<RelativeLayout>(R.id.access_code_view).visibility = View.GONE

                // A cancelled java.util.Timer cannot take new tasks, so a new Timer replaces the
                // old one each time the banner is shown.
                if (fragment.timer != null) {
                    fragment.timer?.cancel()
                }
                fragment.timer = Timer()
                fragment.isBannerUp = true
                fragment.imm.hideSoftInputFromWindow(fragment.requireView().windowToken, 0)
                // The old adapter is detached before dotscount and dots are rebuilt for the new
                // image set.
                fragment.requireView().findViewById<ViewPager>(R.id.banner_vp)?.adapter = null
                val mViewPagerAdapter = ViewPagerAdapter(fragment.context!!)
                mViewPagerAdapter.setImages(fragment.getImagesList())
                // dotscount is the page count, which MyTimerTaskRunnable uses to wrap from the
                // last page back to the first.
                fragment.dotscount = mViewPagerAdapter.count
                fragment.dots = arrayOfNulls<ImageView>(fragment.dotscount)
                fragment.requireView().findViewById<LinearLayout>(R.id.SliderDots).removeAllViews()

                for (i in 0 until fragment.dotscount) {

                    fragment.dots!![i] = ImageView(fragment.context!!)
                    fragment.dots!![i]?.setImageDrawable(ContextCompat.getDrawable(fragment.context!!, R.drawable.nonactive_dot))

                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                    params.setMargins(8, 0, 8, 0)

                    fragment.requireView().findViewById<LinearLayout>(R.id.SliderDots).addView(fragment.dots!![i], params)

                }

                // With an empty image list this index throws, and the outer catch then shows the
                // login UI instead.
                fragment.dots!![0]?.setImageDrawable(ContextCompat.getDrawable(fragment.context!!, R.drawable.active_dot))

                fragment.requireView().findViewById<ViewPager>(R.id.banner_vp)?.addOnPageChangeListener(BannerPageChangeListener(this))

                fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).adapter = mViewPagerAdapter
                try {
                    // MyTimerTask first runs 1000 ms after the banner shows and then every 5000
                    // ms, so each page stays about 5 s.
                    fragment.timer?.scheduleAtFixedRate(fragment.MyTimerTask(), 1000, 5000)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                // Hiding clears isBannerUp, rebuilds the login panels through setUI, detaches the
                // adapter and stops the slideshow timer.
                fragment.isBannerUp = false
                fragment.setUI()
                fragment.requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility = View.GONE
                fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).adapter?.notifyDataSetChanged()
                fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).adapter = null

                if (fragment.timer != null) {
                    fragment.timer?.cancel()
                }
            }
        } catch (e: Exception) {
            // A failure while showing or hiding ends in the same state as the hide branch, so the
            // screen falls back to the login UI.
            fragment.isBannerUp = false
            fragment.setUI()
            fragment.requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility = View.GONE
            fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).adapter?.notifyDataSetChanged()
            fragment.requireView().findViewById<ViewPager>(R.id.banner_vp).adapter = null

            if (fragment.timer != null) {
                fragment.timer?.cancel()
            }
        }


    }
}
