// Stand-in for Fabric, a crash-reporting service that is not rebuilt here: it only keeps the
// kits it is given, and reports nothing.
package io.fabric.sdk.android

import android.content.Context

open class Kit

object Fabric {
    private val kits = ArrayList<Kit>()

    @JvmStatic
    fun with(context: Context, vararg kits: Kit): Fabric {
        this.kits.addAll(kits)
        return this
    }
}
