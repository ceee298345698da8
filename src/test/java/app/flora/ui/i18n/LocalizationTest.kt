/*
 * Checks translateUi, which maps Russian UI text to English, including numbered phrases and dates.
 * It also checks resolveAppLanguage, which picks the language from the setting and a locale tag.
 */
package app.flora.ui.i18n

import app.flora.data.LanguageSetting
import org.junit.Assert.assertEquals
import org.junit.Test

class LocalizationTest {
    private fun en(text: String) = translateUi(text, AppLanguage.EN)

    @Test
    fun translatesStaticDynamicAndDateTexts() {
        assertEquals("Today", en("Сегодня"))
        assertEquals("In 21 days", en("Через 21 день"))
        // A count of 1 must give the singular "day", unlike 21.
        assertEquals("In 1 day", en("Через 1 день"))
        assertEquals("Wednesday, 5 January", en("среда, 5 января"))
        // Text with no translation, such as a plant name, passes through unchanged.
        assertEquals("Фикус у окна", en("Фикус у окна"))
        assertEquals("Через 21 день", translateUi("Через 21 день", AppLanguage.RU))
    }

    @Test
    fun resolvesLanguageSetting() {
        assertEquals(AppLanguage.EN, resolveAppLanguage(LanguageSetting.SYSTEM, "en-US"))
        // Under SYSTEM, a non-English locale falls back to Russian; explicit settings ignore the
        // locale.
        assertEquals(AppLanguage.RU, resolveAppLanguage(LanguageSetting.SYSTEM, "de"))
        assertEquals(AppLanguage.EN, resolveAppLanguage(LanguageSetting.EN, "de"))
        assertEquals(AppLanguage.RU, resolveAppLanguage(LanguageSetting.RU, "en"))
    }
}
