// Stand-in for Google Play services tasks (the served artifacts need Play services on the device,
// which Robolectric does not have): a finished task holding its result.
package com.google.android.gms.tasks

import android.app.Activity

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T) {

    /** The task is already complete: the listener runs on the activity's UI thread. */
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        activity.runOnUiThread { listener.onComplete(this) }
        return this
    }
}
