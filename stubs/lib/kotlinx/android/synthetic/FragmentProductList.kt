// Stand-in for Kotlin Android Extensions' synthetic view properties of fragment_product_list (see
// Synthetic.kt).
@file:Suppress("PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.fragment_product_list

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.R

/**
 * view!! throws when the fragment has no view, where the plugin gives null; the plugin also caches
 * lookups, but these search on every read.
 */
val Fragment.move_to_cart: View get() = view!!.findViewById(R.id.move_to_cart)
val Fragment.product_loader: LinearLayout get() = view!!.findViewById(R.id.product_loader)
val Fragment.no_item_found: RelativeLayout get() = view!!.findViewById(R.id.no_item_found)
val Fragment.product_layout: RelativeLayout get() = view!!.findViewById(R.id.product_layout)
val Fragment.list_doors: RecyclerView get() = view!!.findViewById(R.id.list_doors)
val Fragment.fullblur_effect: View get() = view!!.findViewById(R.id.fullblur_effect)
val Fragment.productRecyclerView: RecyclerView get() = view!!.findViewById(R.id.productRecyclerView)
val Fragment.door_error_text: View get() = view!!.findViewById(R.id.door_error_text)
val Fragment.error_text3: TextView get() = view!!.findViewById(R.id.error_text3)
val Fragment.item_count: TextView get() = view!!.findViewById(R.id.item_count)
val Fragment.bill_amount: TextView get() = view!!.findViewById(R.id.bill_amount)
