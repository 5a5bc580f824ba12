/*
 * A fragment base that inflates the subclass's layout and then passes the created view to
 * initVariables; subclasses also name their view presenter.
 */
package com.meltevia.nueecore.common

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * A fragment that inflates setLayoutId() and hands the view to initVariables once it is created.
 */
abstract class BaseFragment : Fragment() {

    abstract fun setLayoutId(): Int

    abstract fun initVariables(view: View)

    abstract fun setViewPresenter(): BaseViewPresenter?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the view to the container
        // itself.
        return inflater.inflate(setLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every view creation, including when the view is rebuilt, so initVariables
        // must cope with being called again.
        initVariables(view)
    }

    fun requireView(): View {
        return view ?: throw IllegalStateException("Fragment $this has no view")
    }
}
