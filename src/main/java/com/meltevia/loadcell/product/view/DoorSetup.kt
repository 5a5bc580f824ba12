/*
 * Colours one door tile by its 1-based door number, rowPos + 1. Error flags from
 * LoadcellErrorCodes win over the selected and normal styles. Doors not listed in the saved
 * door_id get the negative tile.
 */
package com.meltevia.loadcell.product.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.LoadcellErrorCodes
import com.meltevia.loadcell.R

/** Binds one door tile of the product list; a tap selects that door (DoorClickListener). */
class DoorSetup(val fragment: ProductListFragment) : PopulationListener<String>() {
    override fun populate(rowPos: Int, item: View?, data: String) {
        val sp = fragment.sp
        val doorList = fragment.doorList
        val resources = fragment.resources
        val door_list_item: Button = item!!.findViewById<Button>(R.id.door_text)
        val door_list_indicator: ImageView = item!!.findViewById<ImageView>(R.id.door_indicator)
        door_list_indicator.visibility = View.INVISIBLE
        // door_id is searched as text: door 3 counts as present whenever the string contains "3"
        // anywhere.
        if (sp.getString("door_id").contains((rowPos + 1).toString())) {
            // The tile turns red when a vend's door open failed with doors_to_open set and the
            // door in doorList. It is also red on a weight mismatch with the door in doorList or
            // Remove_DOOR.
            if((doorList.contains(rowPos+1) && sp.getString("doors_to_open") != ""
                        && LoadcellErrorCodes.VEND_OPEN_DOOR_ERROR_DOOR_FALSE_FLAG) ||
                (LoadcellErrorCodes.CART_WEIGHT_MISMATCH_ERROR &&
                        (doorList.contains(rowPos+1) || LoadcellErrorCodes.Remove_DOOR.contains(rowPos+1)))){
                door_list_item.setBackgroundColor(resources.getColor(R.color.errorRed))
            } else if (rowPos + 1 == fragment.doorSelected) {
                door_list_item.background = resources.getDrawable(R.drawable.filledtile, null)
            } else {
                door_list_item.background = resources.getDrawable(R.drawable.datetile, null)
            }
        } else {
            // Doors missing from door_id still get a click listener.
            door_list_item.background = resources.getDrawable(R.drawable.filled_datetile_negative, null)
        }
        // The listener receives the 1-based door number, matching doorSelected and doorList.
        door_list_item.setOnClickListener(DoorClickListener(this, rowPos + 1))
    }
}
