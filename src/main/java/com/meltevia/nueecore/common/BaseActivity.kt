package com.meltevia.nueecore.common

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.meltevia.nueecore.R

/**
 * An activity that shows one layout and swaps its fragments in R.id.container.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** Runs before the content view is set, so window features may be requested in it. */
    abstract fun setLayoutId(): Int

    /** Runs once, after the layout is set. */
    abstract fun initVariables()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())
        initVariables()
    }

    /** Shows the fragment in R.id.container; callable from any thread. */
    fun fragmentReplace(fragment: BaseFragment) {
        runOnUiThread {
            if (!isFinishing) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitAllowingStateLoss()
            }
        }
    }

    fun getCurrentFragment(containerId: Int): BaseFragment? {
        return supportFragmentManager.findFragmentById(containerId) as? BaseFragment
    }
}
