/*
 * Holds integer daily energy and macronutrient targets alongside the TDEE.
 */
package com.privolin.android.settings

data class DailyTarget(
    val tdee: Int,
    val kcal: Int,
    val proteinG: Int,
    val fatG: Int,
    val carbsG: Int,
    val fiberG: Int,
)
