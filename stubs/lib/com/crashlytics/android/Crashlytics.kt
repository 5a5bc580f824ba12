// Stand-in for Crashlytics, a crash-reporting service that is not rebuilt here: a kit that
// Fabric accepts and that sends nothing.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
