// Stand-in for android-gif-drawable's GifImageView: the served library decodes through its own
// Android native library, which Robolectric cannot load, so this is a plain ImageView (the app only
// shows and hides it).
package pl.droidsonroids.gif

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class GifImageView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
