package com.meltevia.loadcell.Adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * A list adapter over items of one type. Either a subclass gives the row layout and binds each row
 * (getLayoutId, onBind), or the caller gives the row layout with setLayoutTextViews and a
 * PopulationListener fills each row.
 */
open class CommonRecyclerAdapter<T>(val context: Context?, val items: ArrayList<T>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    constructor(items: ArrayList<T>) : this(null, items)

    private var layoutId = 0
    private var viewIds = IntArray(0)
    private var populationListener: PopulationListener<T>? = null

    /** The row layout, and its views: a text item is shown in the first. */
    fun setLayoutTextViews(layoutId: Int, viewIds: IntArray) {
        this.layoutId = layoutId
        this.viewIds = viewIds
    }

    fun setPopulationListener(listener: PopulationListener<T>) {
        populationListener = listener
    }

    fun addAll(list: Collection<T>) {
        items.addAll(list)
    }

    open fun onItemClick(item: T?) {}

    open fun getLayoutId(position: Int, obj: T?): Int = layoutId

    open fun onBind(position: Int, model: T, viewHolder: RecyclerView.ViewHolder?) {
        if (model is CharSequence && viewIds.isNotEmpty()) {
            viewHolder?.itemView?.findViewById<TextView>(viewIds[0])?.text = model
        }
        populationListener?.populate(position, viewHolder?.itemView, model)
    }

    override fun getItemViewType(position: Int): Int = getLayoutId(position, items[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.setOnClickListener { onItemClick(item) }
        onBind(position, item, holder)
    }

    override fun getItemCount(): Int = items.size
}
