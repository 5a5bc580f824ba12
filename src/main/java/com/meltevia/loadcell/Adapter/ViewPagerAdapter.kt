/*
 * Shows banner images in a pager, one ImageView per page, each decoded from a file in the app's
 * private productimages directory named by the matching list entry. setImages replaces the whole
 * name list and tells the pager to refresh. instantiateItem builds a page on demand and
 * destroyItem removes it, with the ImageView itself serving as the page key.
 */
package com.meltevia.loadcell.Adapter

import android.content.Context
import android.content.ContextWrapper
import android.graphics.BitmapFactory
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.io.File

/**
 * Banner pages: one image a page, read from the productimages directory by file name.
 */
class ViewPagerAdapter(private val context: Context) : PagerAdapter() {

    private var images = ArrayList<String>()

    fun setImages(images: ArrayList<String>) {
        this.images = images
        notifyDataSetChanged()
    }

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val directory = ContextWrapper(context).getDir("productimages", Context.MODE_PRIVATE)
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // such a page is shown blank instead of failing.
        imageView.setImageBitmap(BitmapFactory.decodeFile(File(directory, images[position]).path))
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
