/*
 * Biological sex, which picks the BMR constant and the minimum daily calories.
 */
package com.privolin.android.settings

enum class Sex { MALE, FEMALE }
