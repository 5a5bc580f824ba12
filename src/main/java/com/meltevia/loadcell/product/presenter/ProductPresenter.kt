/*
 * Callbacks for product-list and active-doors responses, each taking a nullable raw string, plus
 * no-argument handlers.
 */
package com.meltevia.loadcell.product.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import org.json.JSONException

interface ProductPresenter: BaseViewPresenter{
       fun updateProductList(res: String?)
       fun handleNetworkError()
       /**
        * Declared to throw JSONException, which Java callers must catch or rethrow.
        */
       @Throws(JSONException::class)
       fun updateActiveDoors(response: String?)
       fun handleActiveDoors()
}
