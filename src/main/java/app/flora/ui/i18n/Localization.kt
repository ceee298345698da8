package app.flora.ui.i18n

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Composables that read this without a CompositionLocalProvider above them get the value of
 * localAppLanguageDefault(). Because it is built with compositionLocalOf rather than
 * staticCompositionLocalOf, providing a new language recomposes only the composables that read
 * current, not the whole provided subtree.
 */
val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = compositionLocalOf { localAppLanguageDefault() }

/**
 * Russian month and weekday words mapped to their English equivalents.
 */
private val dateTokens: Map<String, String> = mapOf(
    // Month abbreviations.
    "янв." to "Jan",
    "февр." to "Feb",
    "мар." to "Mar",
    "апр." to "Apr",
    "мая" to "May",
    "июн." to "Jun",
    "июл." to "Jul",
    "авг." to "Aug",
    "сент." to "Sep",
    "окт." to "Oct",
    "нояб." to "Nov",
    "дек." to "Dec",
    // Genitive month names.
    "января" to "January",
    "февраля" to "February",
    "марта" to "March",
    "апреля" to "April",
    "июня" to "June",
    "июля" to "July",
    "августа" to "August",
    "сентября" to "September",
    "октября" to "October",
    "ноября" to "November",
    "декабря" to "December",
    // Weekdays, both capitalised and lowercase.
    "Понедельник" to "Monday",
    "Вторник" to "Tuesday",
    "Среда" to "Wednesday",
    "Четверг" to "Thursday",
    "Пятница" to "Friday",
    "Суббота" to "Saturday",
    "Воскресенье" to "Sunday",
    "понедельник" to "Monday",
    "вторник" to "Tuesday",
    "среда" to "Wednesday",
    "четверг" to "Thursday",
    "пятница" to "Friday",
    "суббота" to "Saturday",
    "воскресенье" to "Sunday",
    // Nominative full month names.
    "январь" to "January",
    "февраль" to "February",
    "март" to "March",
    "апрель" to "April",
    "май" to "May",
    "июнь" to "June",
    "июль" to "July",
    "август" to "August",
    "сентябрь" to "September",
    "октябрь" to "October",
    "ноябрь" to "November",
    "декабрь" to "December",
)
