/*
 * Builds one event record as pipe-separated "key^value" fields and appends it through FileHandler
 * to "EVENT_LOG". The session, order and IMEI values come from the "Load_cell_data" preferences,
 * and the version comes from AppUtility.
 */
package com.meltevia.loadcell.Utils

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.nueecore.Utils.services.FileHandler

class EventLogger {
    companion object {

        private var sp: SharedPreferenceHelper? = null
        private var appName = "android"
        private var imei: String? = null
        private var ver: String? = null

        fun addEvent(context: Context, event: Event, map: Map<String, Any?>){
            var finalData = ""

            val fh = FileHandler()

            sp = (SharedPreferenceHelper(
                "Load_cell_data",
                context
            ))
            finalData += "SE^" +  sp!!.getString("session_id")+ '|'
            finalData += "EV^" + event + '|'

            // The OD field is left out entirely when no order id is stored.
            if (sp!!.getString("order_id")!!.isNotEmpty()) {
                finalData += "OD^" + sp!!.getString("order_id") + '|'
            }

            imei = sp!!.getString("imei")
            finalData += "IMEI^" + imei + '|'

            finalData += "SYS^" + appName + '|'

            finalData += "ENV^" + "dev" + '|'

            ver = AppUtility.getApplicationVersion(context).toString()
            finalData += "V^" + ver + '|'

            if(!map.isEmpty()){
                // Extra fields follow the map's iteration order, and a null value is written as
                // "null".
                map.forEach{(k,v) ->
                    finalData += k + "^" + v + '|'
                }
            }
            // The timestamp is always the last field and has no trailing pipe.
            finalData += "TS^" + CommonUtil.getTimeStampwithHyphen()
            fh.appendEvent("EVENT_LOG",finalData)

        }

    }

}
