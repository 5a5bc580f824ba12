// Stand-in for the Speakerbox library (not served by a registry here): speaks text through
// Android's TextToSpeech; text asked for before the engine is ready is spoken once it is.
package com.mapzen.speakerbox

import android.app.Application
import android.speech.tts.TextToSpeech

class Speakerbox(application: Application) : TextToSpeech.OnInitListener {

    private val pending = ArrayList<String>()
    private var ready = false
    private val tts = TextToSpeech(application, this)

    override fun onInit(status: Int) {
        synchronized(pending) {
            ready = status == TextToSpeech.SUCCESS
            if (ready) pending.forEach { speak(it) }
            pending.clear()
        }
    }

    fun play(text: String) {
        synchronized(pending) {
            if (ready) speak(text) else pending.add(text)
        }
    }

    fun shutdown() = tts.shutdown()

    private fun speak(text: String) {
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, text)
    }
}
