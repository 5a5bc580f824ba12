package com.meltevia.loadcell.product.view

import android.content.Context
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.Utils.AppUtility
import com.squareup.picasso.Picasso
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext

// The key is read through its reference when the task runs, so later changes to it are seen.
class ProductImageSaver(private val adapter: ProductListFragment.ProductAdapter, private val item: ProductItem,private val key:Ref.ObjectRef<*>):(AnkoAsyncContext<ProductListFragment.ProductAdapter>)->Unit{


    /**
     * Picasso's synchronous get() blocks and fails on the main thread, so this runs in the async
     * context. A failed load throws, and nothing is saved.
     */
    override fun invoke(asyncContext: AnkoAsyncContext<ProductListFragment.ProductAdapter>): Unit {
        val context: Context = adapter.context!!
        val image = Picasso.get().load(item.image).get()

        // Throws ClassCastException if the reference does not hold a String.
        AppUtility.saveToInternalStorage(context, image, key.element  as String)
    }
}
