package com.privolin.android.diary

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Parses a day the user names relative to today in a log sentence: «вчера» / «позавчера» / «сегодня»,
 * or a bare Russian weekday, with inflections («вчера с обеда вермишель», «в среду было авокадо»).
 *
 * A BARE weekday names the MOST RECENT such day on/before today — "в среду" said on a Wednesday is that
 * same day, said on a Friday it is last Wednesday. Words are checked «позавчера → вчера → сегодня →
 * weekday» with `contains`, so «позавчера» is not mistaken for «вчера».
 */
object RelativeDate {
    /**
     * Stems are matched by substring, so all inflections hit: "пятниц" covers «пятницу» and «пятница».
     * Wednesday is listed by its forms, since a bare "сред" also hits «средний» and «среди».
     * The first stem found in list order wins, not the earliest one in the text.
     */
    private val WEEKDAY_STEMS: List<Pair<String, DayOfWeek>> = listOf(
        "понедельник" to DayOfWeek.MONDAY,
        "вторник" to DayOfWeek.TUESDAY,
        "среда" to DayOfWeek.WEDNESDAY,
        "среду" to DayOfWeek.WEDNESDAY,
        "среды" to DayOfWeek.WEDNESDAY,
        "четверг" to DayOfWeek.THURSDAY,
        "пятниц" to DayOfWeek.FRIDAY,
        "суббот" to DayOfWeek.SATURDAY,
        "воскресень" to DayOfWeek.SUNDAY,
    )

    /** The calendar day the sentence names, or null when it names none. */
    fun detectIn(text: String, today: LocalDate = LocalDate.now()): LocalDate? {
        val lowered = text.lowercase()
        return when {
            "позавчера" in lowered -> today.minusDays(2)
            "вчера" in lowered -> today.minusDays(1)
            "сегодня" in lowered -> today
            else -> WEEKDAY_STEMS.firstOrNull { it.first in lowered }?.second?.let { mostRecentOrToday(today, it) }
        }
    }

    /** The most recent [day] on/before [today] — `today` itself when that IS [day]. */
    private fun mostRecentOrToday(today: LocalDate, day: DayOfWeek): LocalDate {
        // Days back from today to the target weekday, kept in 0..6. On Friday (5) asking for
        // Wednesday (3) gives (5 - 3 + 7) % 7 = 2. Asking for the same weekday gives 0, which is
        // today.
        val back = (today.dayOfWeek.value - day.value + 7) % 7
        return today.minusDays(back.toLong())
    }
}
