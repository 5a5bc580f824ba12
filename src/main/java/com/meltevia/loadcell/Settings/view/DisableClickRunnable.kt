/*
 * Handles a Disable tap. It clears the status text and reads the door number field. A value from 1
 * to 4 is stored in the fragment's door_id and passed to disableDoor, which asks for confirmation.
 * Any other number, or text that cannot be parsed, shows "Invalid Door number."
 */
package com.meltevia.loadcell.Settings.view

import android.widget.EditText
import android.widget.TextView

import com.meltevia.loadcell.R

internal class DisableClickRunnable(private val listener: DoorActionFragment.DisableClickListener) : Runnable {
    override fun run() {
        listener.fragment.requireView().findViewById<TextView>(R.id.door_tv).text = ""
        try {
            // Empty input returns with the status left blank. Text such as "2a", or a number
            // beyond Int range, makes toInt throw, which the catch below handles.
            if (listener.fragment.requireView().findViewById<EditText>(R.id.door_number).text.toString().length != 0) {
                listener.fragment.door_id =
                    listener.fragment.requireView().findViewById<EditText>(R.id.door_number).text.toString().toInt()
                if (listener.fragment.door_id > 0 && listener.fragment.door_id <= 4)
                    listener.fragment.disableDoor(listener.fragment.door_id)
                else
                    listener.fragment.requireView().findViewById<TextView>(R.id.door_tv).text =
                        "Invalid Door number."
            }
        } catch (e: Exception) {
            e.printStackTrace()
            listener.fragment.requireView().findViewById<TextView>(R.id.door_tv).text =
                "Invalid Door number."
        }

    }
}
