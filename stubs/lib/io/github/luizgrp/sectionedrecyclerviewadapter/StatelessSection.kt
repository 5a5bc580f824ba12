// Stand-in for the sectioned-RecyclerView library (not served by a registry here): one section,
// an optional header and its items.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class StatelessSection(val parameters: SectionParameters) {

    abstract fun getContentItemsTotal(): Int

    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder

    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}

    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {}

    fun hasHeader() = parameters.headerResourceId != null

    fun getSectionItemsTotal() = getContentItemsTotal() + if (hasHeader()) 1 else 0
}
