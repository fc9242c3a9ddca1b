/*
 * Enumerates five activity levels, pairing each multiplier with a string resource for its display
 * label.
 */
package com.privolin.android.settings

import androidx.annotation.StringRes
import com.privolin.android.R

// Activity level determines the TDEE multiplier.
enum class ActivityLevel(val multiplier: Double, @StringRes val labelRes: Int) {
    /**
     * Multipliers increase with each level, from 1.2 to 1.9.
     */
    SEDENTARY   (1.2,   R.string.activity_sedentary),
    LIGHT       (1.375, R.string.activity_light),
    MODERATE    (1.55,  R.string.activity_moderate),
    ACTIVE      (1.725, R.string.activity_active),
    VERY_ACTIVE (1.9,   R.string.activity_very_active),
}
