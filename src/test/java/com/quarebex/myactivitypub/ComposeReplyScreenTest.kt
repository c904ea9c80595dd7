/*
 * Checks the full reply screen and the reply dialog on their own under Robolectric, hosting each
 * in a plain ComponentActivity. Tests drive the UI by text, content description or semantic
 * action. The reply callbacks append their text, warning and visibility to one shared list, which
 * the assertions compare. Image picking is checked by catching the started activity and feeding a
 * result back through Robolectric's shadow.
 */
package com.quarebex.myactivitypub

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextRange
import com.quarebex.myactivitypub.data.models.Account
import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.ui.components.EnhancedReplyDialog
import com.quarebex.myactivitypub.ui.screens.ComposeReplyScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ComposeReplyScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The post's content is HTML, so the dialog test can check that markup is stripped from the
     * quoted post.
     */
    private val status = Status("7", "<p>Hello <b>there</b></p>", "2026-01-01T00:00:00Z", Account("2", "bob", "bob", "Bob"))
    /**
     * Every onReply call adds one triple of text, warning and visibility, so comparing the exact
     * list also proves the callback ran once.
     */
    private val replies = mutableListOf<Triple<String, String?, String>>()

    private fun showScreen() = rule.setContent {
        ComposeReplyScreen(status, onBack = {}, onReply = { text, cw, visibility -> replies += Triple(text, cw, visibility) })
    }

    /**
     * Takes the last editable field, which stays the reply text even after a content warning field
     * appears ahead of it at index 0.
     */
    private fun replyField() = rule.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }

    @Test fun emojiGoesInAtTheCursorAndTextWarningAndVisibilityReachOnReply() {
        showScreen()
        replyField().performTextInput("Hi there")
        // Puts the cursor after the second character, so the emoji lands between Hi and the
        // following space, as the expected text below shows.
        replyField().performTextInputSelection(TextRange(2))
        rule.onNodeWithContentDescription("Add emoji").performClick()
        rule.onNodeWithText("\uD83D\uDC4D").performClick()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithContentDescription("Content warning").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("spoilers")
        rule.onNodeWithContentDescription("Visibility: public").performClick()
        // Picks the second clickable entry in the visibility popup; the Unlisted label and the
        // unlisted value passed to onReply confirm which entry that is.
        rule.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction())[1].performClick()
        rule.onNodeWithText("Unlisted").assertExists()
        rule.onNodeWithText("Post").performClick()
        assertEquals(listOf(Triple("Hi\uD83D\uDC4D there", "spoilers", "unlisted")), replies)
    }

    @Test fun postIsDisabledWhenBlankOrOver500() {
        showScreen()
        rule.onNodeWithText("Post").assertIsNotEnabled()
        // Three spaces are blank, so Post stays disabled. The 497 x's then bring the length to
        // exactly 500, which is allowed, and one more makes 501, which the counter shows as over
        // the limit.
        replyField().performTextInput("   ")
        rule.onNodeWithText("Post").assertIsNotEnabled()
        replyField().performTextInput("x".repeat(497))
        rule.onNodeWithText("Post").assertIsEnabled()
        replyField().performTextInput("x")
        rule.onNodeWithText("501/500").assertExists()
        rule.onNodeWithText("Post").assertIsNotEnabled()
    }

    @Test fun pollIsCreatedOnlyWithTwoOptionsThenRemoved() {
        showScreen()
        rule.onNodeWithContentDescription("Add poll").performClick()
        rule.onNodeWithText("Option 1").performTextInput("Tea")
        // One filled option is not enough to create a poll; filling the second option enables
        // Create.
        rule.onNodeWithText("Create").assertIsNotEnabled()
        rule.onNodeWithText("Option 2").performTextInput("Coffee")
        rule.onNodeWithText("1 hour").performClick()
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithText("\u2022 Coffee").assertExists()
        rule.onNodeWithText("1 hour").assertExists()
        rule.onNodeWithContentDescription("Remove poll").performClick()
        // Removing the poll also removes its preview lines.
        rule.onNodeWithText("\u2022 Tea").assertDoesNotExist()
    }

    @Test fun pickedImageIsShownThenRemoved() {
        showScreen()
        rule.onNodeWithContentDescription("Add image").performClick()
        val shadow = shadowOf(rule.activity)
        val picker = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The picker is answered with RESULT_OK and a content URI, as a gallery would answer, and
        // the screen then shows the image with Add more and Remove.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        rule.onNodeWithContentDescription("Selected image").assertExists()
        rule.onNodeWithText("Add more").assertExists()
        rule.onNodeWithContentDescription("Remove").performClick()
        rule.onAllNodesWithContentDescription("Selected image").assertCountEquals(0)
    }

    @Test fun enhancedReplyDialogHandsTextWarningAndVisibilityToOnReply() {
        rule.setContent {
            EnhancedReplyDialog(status, onDismiss = {}, onReply = { text, cw, visibility -> replies += Triple(text, cw, visibility) })
        }
        rule.onNodeWithText("Hello there", substring = true).assertExists()
        rule.onNodeWithText("Your reply").performTextInput("Sure")
        // The dialog's toggle is described as Content Warning with a capital W, unlike the
        // screen's toggle; index 0 is taken in case several nodes share that description.
        rule.onAllNodesWithContentDescription("Content Warning")[0].performClick()
        rule.onNodeWithText("Content warning").performTextInput("cw")
        rule.onNodeWithContentDescription("Visibility: public").performClick()
        rule.onNodeWithText("direct").performClick()
        rule.onNodeWithText("Reply").performClick()
        assertEquals(listOf(Triple("Sure", "cw", "direct")), replies)
    }
}
