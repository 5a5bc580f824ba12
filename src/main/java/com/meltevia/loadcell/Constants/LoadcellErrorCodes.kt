package com.meltevia.loadcell.Constants

/**
 * Load-cell error state of the last vend, read by the product list to mark doors.
 */
object LoadcellErrorCodes {

    /** A door of the order did not open. */
    var VEND_OPEN_DOOR_ERROR_DOOR_FALSE_FLAG = false

    /** The weight taken from the doors does not match the cart. */
    var CART_WEIGHT_MISMATCH_ERROR = false

    /** Doors from which items must be removed. */
    var Remove_DOOR = ArrayList<Int>()

    /** JSON array text of the doors whose items do not match the cart, "" when none. */
    var CART_MISMATCH_DOORS = ""
}
