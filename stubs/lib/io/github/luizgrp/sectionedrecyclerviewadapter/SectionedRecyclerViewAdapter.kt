// Stand-in for the sectioned-RecyclerView library (not served by a registry here): lays the
// sections out one after another, each header before its items.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val sections = ArrayList<StatelessSection>()

    fun addSection(section: StatelessSection) {
        sections.add(section)
    }

    override fun getItemCount() = sections.sumOf { it.getSectionItemsTotal() }

    /** The section of an adapter position, and the position inside it (-1 for its header). */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        sections.forEachIndexed { index, section ->
            val end = start + section.getSectionItemsTotal()
            if (position < end) {
                val inner = position - start - if (section.hasHeader()) 1 else 0
                return Pair(index, inner)
            }
            start = end
        }
        throw IndexOutOfBoundsException("position $position")
    }

    // view type: section index * 2, plus 1 for a header
    override fun getItemViewType(position: Int): Int {
        val (section, inner) = locate(position)
        return section * 2 + if (inner < 0) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / 2]
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType % 2 == 1) {
            section.getHeaderViewHolder(inflater.inflate(section.parameters.headerResourceId!!, parent, false))
        } else {
            section.getItemViewHolder(inflater.inflate(section.parameters.itemResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (section, inner) = locate(position)
        if (inner < 0) sections[section].onBindHeaderViewHolder(holder)
        else sections[section].onBindItemViewHolder(holder, inner)
    }
}
