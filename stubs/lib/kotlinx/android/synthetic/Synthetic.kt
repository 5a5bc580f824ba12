// Stand-in for Kotlin Android Extensions' synthetic view properties (the kotlin-android-extensions
// compiler plugin is not available to this Maven build): one findViewById property per view id
// of the layouts the app imports them for.
@file:Suppress("PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.R

val Activity.toolbar_wrap: View get() = findViewById(R.id.toolbar_wrap)
val Activity.toolbar_heading: TextView get() = findViewById(R.id.toolbar_heading)
val Activity.cart_card: RelativeLayout get() = findViewById(R.id.cart_card)
val Activity.logo: ImageView get() = findViewById(R.id.logo)
val Activity.back_btn: Button get() = findViewById(R.id.back_btn)
