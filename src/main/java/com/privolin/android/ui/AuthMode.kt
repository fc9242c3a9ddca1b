package com.privolin.android.ui

// Which auth screen the AuthScreen is currently showing.
enum class AuthMode { LOGIN, REGISTER }
