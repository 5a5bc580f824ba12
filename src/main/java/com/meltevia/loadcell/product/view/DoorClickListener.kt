/*
 * Handles a tap on the door numbered doorNo: cancels and restarts the fragment's countDownTimer,
 * then stores doorNo in doorSelected before calling selectedDoor().
 */
package com.meltevia.loadcell.product.view

import android.util.Log
import android.view.View

internal class DoorClickListener(private val setup: DoorSetup, private val doorNo: Int) : View.OnClickListener {
    override fun onClick(view: View) {

        Log.d("doorClick", "restart timer")
        setup.fragment.countDownTimer?.cancel()
        setup.fragment.countDownTimer?.start()
        setup.fragment.doorSelected = doorNo
        setup.fragment.selectedDoor()
    }
}
