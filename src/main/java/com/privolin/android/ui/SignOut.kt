package com.privolin.android.ui

import com.privolin.android.auth.AuthRepository

// Signs the user out through the repository; launched from AuthScreen's coroutine scope.
suspend fun signOut(authRepository: AuthRepository) {
    // Suspends until the repository finishes, so it must run inside a coroutine.
    authRepository.signOut()
}
