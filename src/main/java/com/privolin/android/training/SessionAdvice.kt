/*
 * Session intensity levels, ordered from full rest to hard training.
 */
package com.privolin.android.training

enum class SessionAdvice { REST, EASY, MODERATE, HARD }
