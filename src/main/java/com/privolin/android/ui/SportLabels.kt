/*
 * Turns English sport names into display labels for the app's chosen language. Only Russian has a
 * translation table; for any other language, the name passed in comes back unchanged. The language
 * is read from the saved app preference on each call, not from the device locale, so a change
 * takes effect on the next lookup.
 */
package com.privolin.android.ui

import android.content.Context
import com.privolin.android.settings.AppLanguagePrefs

/**
 * Keys are matched exactly, including case and spacing, so "running" misses the "Running" entry
 * and stays in English.
 */
private val RU_SPORT_LABELS = mapOf(
    "Badminton" to "Бадминтон",
    "Baseball" to "Бейсбол",
    "Basketball" to "Баскетбол",
    "Biking" to "Велосипед",
    "Stationary biking" to "Велотренажёр",
    "Boot camp" to "Буткемп",
    "Boxing" to "Бокс",
    "Calisthenics" to "Калистеника",
    "Cricket" to "Крикет",
    "Dancing" to "Танцы",
    "Elliptical" to "Эллипс",
    "Exercise class" to "Групповая тренировка",
    "Fencing" to "Фехтование",
    "American football" to "Американский футбол",
    "Australian football" to "Австралийский футбол",
    "Frisbee" to "Фрисби",
    "Golf" to "Гольф",
    "Guided breathing" to "Дыхательная практика",
    "Gymnastics" to "Гимнастика",
    "Handball" to "Гандбол",
    "HIIT" to "Высокоинтенсивный интервал",
    "Hiking" to "Поход",
    "Ice hockey" to "Хоккей",
    "Ice skating" to "Катание на коньках",
    "Martial arts" to "Единоборства",
    "Paddling" to "Гребля на байдарке",
    "Pilates" to "Пилатес",
    "Racquetball" to "Рэкетбол",
    "Rock climbing" to "Скалолазание",
    "Roller hockey" to "Хоккей на роликах",
    "Rowing" to "Гребля",
    "Rowing machine" to "Гребной тренажёр",
    "Rugby" to "Регби",
    "Running" to "Бег",
    "Treadmill running" to "Бег на дорожке",
    "Sailing" to "Парусный спорт",
    "Scuba diving" to "Дайвинг",
    "Skating" to "Катание на роликах",
    "Skiing" to "Лыжи",
    "Snowboarding" to "Сноуборд",
    "Soccer" to "Футбол",
    "Softball" to "Софтбол",
    "Squash" to "Сквош",
    "Stair climbing" to "Подъём по лестнице",
    "Stair climbing machine" to "Степпер",
    "Strength training" to "Силовая тренировка",
    "Stretching" to "Растяжка",
    "Surfing" to "Сёрфинг",
    "Open water swimming" to "Плавание в открытой воде",
    "Pool swimming" to "Плавание в бассейне",
    "Table tennis" to "Настольный теннис",
    "Tennis" to "Теннис",
    "Volleyball" to "Волейбол",
    "Walking" to "Ходьба",
    "Water polo" to "Водное поло",
    "Weightlifting" to "Тяжёлая атлетика",
    "Wheelchair" to "Коляска",
    "Yoga" to "Йога",
    "Workout" to "Тренировка",
)

/** Returns the Russian label when app language is "ru", otherwise returns the original English name. */
fun localizedSportLabel(context: Context, sport: String): String {
    // Any stored language other than exactly "ru" skips the table and returns the input as is.
    if (AppLanguagePrefs.get(context) != "ru") return sport
    // A name not in the table falls back to English; for example "Running" gives "Бег", but
    // "Kayaking" returns "Kayaking".
    return RU_SPORT_LABELS[sport] ?: sport
}
