package com.privolin.android.ui

/**
 * Which photo-less logging screen to route to.
 */
internal enum class PhotolessRoute { VOICE, SEARCH }
