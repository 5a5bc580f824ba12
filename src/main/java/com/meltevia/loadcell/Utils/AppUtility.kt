package com.meltevia.loadcell.Utils

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.meltevia.nueecore.Utils.services.FileHandler
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

object AppUtility {

    private val client = OkHttpClient()

    fun getApplicationVersion(context: Context): Any {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /**
     * Log sync: sends each of FileHandler's log files to the backend and deletes it once the
     * backend has taken it. A file that fails stays for the next sync. Blocking.
     */
    fun uploadFile(context: Context) {
        Timber.d("logsync started")
        val imei = SharedPreferenceHelper("Load_cell_data", context).getString("imei")
        synchronized(FileHandler::class.java) {
            FileHandler.directory.listFiles { f -> f.name.endsWith(".txt") }?.forEach {
                it.renameTo(File(it.path + ".sync"))
            }
        }
        FileHandler.directory.listFiles { f -> f.name.endsWith(".txt.sync") }?.forEach { file ->
            try {
                val type = file.name.removeSuffix(".txt.sync")
                val request = Request.Builder()
                    .url("https://api.vendor.example/status/uploadLogs?imei=$imei&type=$type")
                    .post(file.asRequestBody("text/plain".toMediaType()))
                    .build()
                client.newCall(request).execute().use { if (it.isSuccessful) file.delete() }
            } catch (e: Exception) {
                Timber.e(e, "logsync failed")
            }
        }
    }

    /** Saves the image as productimages/<name> in the app's private storage. */
    fun saveToInternalStorage(context: Context, image: Bitmap, name: String) {
        val directory = ContextWrapper(context).getDir("productimages", Context.MODE_PRIVATE)
        FileOutputStream(File(directory, name)).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The QR code of a payment payload, for the user's phone to scan. */
    fun qrBitmap(payload: String, size: Int = 400): Bitmap {
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) for (y in 0 until size) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return bitmap
    }
}
