package com.meltevia.nueecore.Utils.services

import android.os.Environment
import java.io.File

/**
 * Appends log lines (KEY^value fields joined by '|') to one file per log type in [directory].
 */
class FileHandler {

    fun appendLogs(type: String, data: String) = append(type, data)

    fun appendEvent(type: String, data: String) = append(type, data)

    private fun append(type: String, data: String) {
        synchronized(FileHandler::class.java) {
            try {
                directory.mkdirs()
                File(directory, "$type.txt").appendText(data + "\n")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        val directory: File
            get() = File(Environment.getExternalStorageDirectory(), "logs")
    }
}
