package com.meltevia.nueecore.callbacks

/** Marks an activity that hosts the library's fragments. */
interface FragmentCallbacks
