package com.privolin.android

import com.privolin.android.diary.MealDatabase

/**
 * Closes and forgets MealDatabase's singleton. Robolectric keeps statics across the tests of one
 * class while each test gets a fresh files dir, so call this in @Before of tests that use the DB.
 */
fun resetMealDatabase() {
    val field = MealDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as MealDatabase?)?.close()
    // Clearing the field makes the next getInstance open a new database in this test's own files
    // dir.
    field.set(null, null)
}
