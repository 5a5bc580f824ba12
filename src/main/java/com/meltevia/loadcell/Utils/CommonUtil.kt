/*
 * Provides time, hashing and reboot helpers built on shared static date formatters. dateDiff
 * counts whole days between two date strings, and rebootCheck combines that count with a JSON
 * "reboot_config" to decide whether the app should restart. getTimeDifference reads a stored
 * timestamp from the "Load_cell_data" preferences.
 */
package com.meltevia.loadcell.Utils

import android.content.Context

import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class CommonUtil {
    companion object {

        /**
         * Overwritten by getTimeDifference and by every timestamp helper, so it holds the last
         * date parsed or formatted.
         */
        var date = Date()
        private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
        private val timeFormatter = SimpleDateFormat("HH:mm:ss:SSS")
        private val onlyDateFormat = SimpleDateFormat("yyyy-MM-dd")
        private val dayFormat = SimpleDateFormat("EEEE")

        /**
         * Returns the milliseconds since the timestamp stored under key, which must match
         * "yyyy-MM-dd HH:mm:ss:SSS". An empty value or a parse error returns 0, so 0 does not tell
         * "just now" from "unknown".
         */
        fun getTimeDifference(context: Context, key: String): Long {
            var difference: Long = 0
            try {
                val sp = SharedPreferenceHelper(
                    "Load_cell_data",
                    context
                )
                if (sp.getString(key)!!.length > 0) {
                    date = formatter.parse(sp.getString(key))!!
                    val currentTime = Date()
                    difference = currentTime.time - date.time
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return difference
        }

        fun getTimeStampinString(): String {
            date = Date()
            return formatter.format(date)
        }

        fun getTimeStampwithHyphen(): String {
            date = Date()
            // Produces "yyyy-MM-dd-HH-mm-ss-SSS", with no colons or spaces.
            return formatter.format(date).replace(":", "-").replace(" ", "-")
        }

        fun getCurrentTimeWithoutColon(): String {
            date = Date()
            // The result is nine digits in the form "HHmmssSSS".
            return timeFormatter.format(date).replace(":", "")
        }

        fun md5(s: String): String {
            val MD5 = "MD5"
            try {
                // Create MD5 Hash
                val digest = java.security.MessageDigest
                    .getInstance(MD5)
                digest.update(s.toByteArray())
                val messageDigest = digest.digest()

                // Create Hex String
                val hexString = StringBuffer()
                for (i in messageDigest.indices)
                    // Masking with 0xFF turns negative bytes into 0..255, so each byte prints as
                    // exactly two lowercase hex digits and the result has 32 characters.
                    hexString.append(String.format("%02x", 0xFF and messageDigest[i].toInt()))
                return hexString.toString()

            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            return ""
        }

        /**
         * Returns the absolute number of whole days between two "yyyy-MM-dd" dates given in either
         * order, or -1 if either one is empty or fails to parse. For example, two dates three days
         * apart give 3.
         */
        fun dateDiff(date1: String, date2: String): Int {


            var res = -1
            if (date1.isNotEmpty() && date2.isNotEmpty()) {
                try {
                    val d1 = onlyDateFormat.parse(date1)
                    val d2 = onlyDateFormat.parse(date2)

                    //in milliseconds
                    val diff: Long = if (d2!!.time > d1!!.time) {
                        d2.time - d1.time
                    } else d1.time - d2.time

                    // The division truncates, so a gap slightly under a multiple of 24 hours
                    // counts one day less.
                    val diffDays = (diff / (24 * 60 * 60 * 1000)).toInt()
                    res = diffDays

                } catch (e: Exception) {
                    e.printStackTrace()
                    res = -1
                }

            }
            return res
        }


        fun rebootCheck(config: String, lastRestartedDate: String, todayDate: String): Boolean {
            var rebootStatus = false

            var rebootJson: JSONObject? = null
            // A malformed config or a missing "reboot_config" falls back to an empty object, which
            // disables rebooting.
            try {
                rebootJson = JSONObject(config)
                rebootJson = rebootJson.getJSONObject("reboot_config")
            } catch (e: Exception) {
                rebootJson = JSONObject()
            }

            val rebootEnabled = rebootJson!!.optBoolean("reboot_enabled", false)
            if (rebootEnabled) {
                val interval = rebootJson!!.optInt("reboot_interval")

                val daysArray = rebootJson!!.optJSONArray("reboot_days") ?: JSONArray()
                val days = ArrayList<String>()
                for (x in 0 until daysArray.length()) {
                    var day = daysArray.optString(x, "none")
                    // Entries are upper-cased so they match today's day name regardless of case.
                    // todayDay is formatted in the default locale.
                    day = day.toUpperCase()
                    days.add(day)
                }

                val today = Date()
                var todayDay = dayFormat.format(today)

                val dateDiff = CommonUtil.dateDiff(lastRestartedDate, todayDate)

                /*
                Checking interval, if interval is not 0 the date diff is compared with it, date diff -1 -> first time.
                date diff and interval compare to reboot app
                 */if (interval != 0) {
                    // A -1 from dateDiff means there is no valid last-restart date, and that
                    // forces a reboot. With an interval of 3, a gap of 2 days does not trigger a
                    // reboot, but a gap of 3 does.
                    if (dateDiff == -1 || dateDiff >= interval) {
                        return true
                    }
                }
                /*
                Check days for reboot. it will direct check today day is available in days list
                 */if (days.size > 0) {
                    todayDay = todayDay.toUpperCase()
                    if (days.contains(todayDay)) {
                        return true
                    }
                }
                /*
                Check for daily once app restart. If not interval and days specificed, take lastRb Date
                check with today date,  if not it will reboot
                 */if (interval == 0 && days.size == 0) {
                    // The raw strings are compared, so both must use the same format.
                    if (lastRestartedDate != todayDate) {
                        return true
                    }
                }


            }

            // The value is still false here, because every positive outcome returns early above.
            return rebootStatus

        }
    }
}
