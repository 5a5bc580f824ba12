package com.meltevia.loadcell.Adapter

/** Fills the views of one row of a CommonRecyclerAdapter. */
abstract class PopulationListener<T> {

    abstract fun populate(rowPos: Int, item: android.view.View?, data: T)
}
