package app.flora.android

import app.flora.AppEnvironmentRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0)
    val environment = AppEnvironmentRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTodayWithBottomBarAndHouseAd() {
        rule.onNodeWithText("Растения").performClick()
        rule.onNodeWithText("Пока нет растений").assertExists()
        rule.onNodeWithText("Смотреть").assertExists()
    }
}
