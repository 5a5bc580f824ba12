// Stand-in for the loading-button library (not served by a registry here): the app uses it as a
// plain button (text, background, enabled state, clicks), so it is one.
package br.com.simplepass.loading_button_lib.customViews

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class CircularProgressButton(context: Context, attrs: AttributeSet? = null) : Button(context, attrs)
