// Runs the host driver (Host.kt) under Robolectric for the start command.
package com.meltevia.stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostSession {
    @Test
    fun run() {
        Host().repl(System.`in`.bufferedReader())
    }
}
