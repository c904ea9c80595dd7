/*
 * Drives the real MainActivity end to end under Robolectric against the stub server rule. It
 * covers sign-in, the stored session, timelines, paging, refresh, favourites, boosts, replies,
 * media, hashtags and notifications. Each test starts from an emptied preferences DataStore, so it
 * begins signed out unless it seeds values itself. The activity is built through an
 * ActivityController, and the empty compose rule finds whatever content that activity sets.
 * Requests finish off the main thread, so tests wait on visible text or descriptions rather than
 * asserting straight after a click.
 */
package com.quarebex.myactivitypub

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.core.view.drawToBitmap
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.quarebex.myactivitypub.data.api.MastodonApiService
import com.quarebex.myactivitypub.data.dataStore
import com.quarebex.myactivitypub.data.repository.MastodonRepository
import com.quarebex.myactivitypub.ui.viewmodel.TimelineType
import com.quarebex.myactivitypub.ui.viewmodel.TimelineUiState
import com.quarebex.myactivitypub.ui.viewmodel.TimelineViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The app's jobs, run as a user runs them: MainActivity against stubs/mastodon. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val stub = StubServer()
    /**
     * The empty rule launches no activity, so every test must call start or signIn before it
     * queries nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private var controller: ActivityController<MainActivity>? = null
    /**
     * The key the app's access token is read from here, by token() and by the logout check.
     */
    private val accessToken = stringPreferencesKey("access_token")

    /**
     * Clearing every preference, instance and token included, keeps a session left by one test
     * from signing in the next.
     */
    @Before fun forgetStoredSession() {
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    /** Runs what the closed activity left on the main looper, which Robolectric would otherwise drop. */
    @After fun closeActivity() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun start() {
        // Any earlier activity goes through pause, stop and destroy first, so a restart behaves
        // like reopening the app; setup then creates, starts and resumes a new one.
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Waits, letting the main looper run the answers that arrive meanwhile. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    private fun waitForText(text: String) = waitFor {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForDescription(description: String) = waitFor {
        rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }

    private fun list() = rule.onNodeWithTag("statuses")

    /**
     * Throws when no token is stored, that is when it is called before sign-in has finished.
     */
    private fun token() = runBlocking { context.dataStore.data.first()[accessToken]!! }

    /** Types the instance, plays the browser's part of OAuth and waits for the timeline. */
    private fun signIn() {
        start()
        waitForText("Log in")
        rule.onNodeWithText("Instance").performTextInput(stub.instance)
        rule.onNodeWithText("Log in").performClick()
        var browser: Intent? = null
        // Robolectric records the browser intent instead of launching anything, and the loop polls
        // until one has been recorded.
        waitFor { browser = shadowOf(controller!!.get()).nextStartedActivity; browser != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        // The URL that stub.authorize returns for the authorize address is delivered as a new VIEW
        // intent, the way the browser's return to the app would arrive.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(stub.authorize(browser!!.dataString!!))))
        waitForText("Nice one, Alice!")
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun signInOpensTheTimeline() {
        signIn()
        rule.onNodeWithText("@alice").assertExists()
        // NATIVE graphics mode lets drawToBitmap render real pixels; the shot is written to
        // target/timeline.png.
        val shot = controller!!.get().window.decorView.drawToBitmap()
        File("target/timeline.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun storedSessionIsRestored() {
        signIn()
        // A second start builds a new activity that must find the token signIn stored and show the
        // timeline without the login screen.
        start()
        waitForText("Nice one, Alice!")
        rule.onNodeWithText("@alice").assertExists()
    }

    @Test fun logOutReturnsToTheLoginScreen() {
        signIn()
        rule.onNodeWithContentDescription("Log out").performClick()
        waitForText("Log in")
        assertNull(runBlocking { context.dataStore.data.first()[accessToken] })
    }

    @Test fun failedLoginShowsTheErrorUntilDismissed() {
        start()
        waitForText("Log in")
        // The instance field is left empty, so the login fails and the error screen shows the
        // failure's message with a Back button.
        rule.onNodeWithText("Log in").performClick()
        waitForText("Back")
        rule.onNodeWithText("Invalid URL host", substring = true).assertExists()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Instance").assertExists()
    }

    @Test fun serverErrorShowsWithRetry() {
        runBlocking {
            // A stored instance with a made-up token skips the login screen; the stub rejects the
            // token, and the timeline shows the HTTP 401 error with Retry.
            context.dataStore.edit {
                it[stringPreferencesKey("instance")] = stub.instance
                it[accessToken] = "not-a-token"
            }
        }
        start()
        waitForText("HTTP 401")
        rule.onNodeWithText("Retry").assertExists()
    }

    @Test fun homeShowsOnlyFollowedAccounts() {
        signIn()
        rule.onNodeWithText("Home").performClick()
        waitForText("Look at this sunset")
        rule.onNodeWithText("Nice one, Alice!", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Public").performClick()
        waitForText("Nice one, Alice!")
    }

    @Test fun aSwitchDropsTheOldTimelinesLoadsStillInFlight() {
        signIn()
        // A second API client with the signed-in token lets this test drive its own
        // TimelineViewModel outside the activity.
        val server = MastodonApiService.create(stub.instance, token())
        val held = mutableListOf<CompletableDeferred<Unit>>()
        val api = object : MastodonApiService by server {
            // Every public timeline call fetches the real answer and then waits on a new
            // CompletableDeferred appended to held, so the test decides when each answer reaches
            // the view model.
            override suspend fun getPublicTimeline(limit: Int, local: Boolean, maxId: String?, sinceId: String?) =
                server.getPublicTimeline(limit, local, maxId, sinceId).also { CompletableDeferred<Unit>().also(held::add).await() }
        }
        // The home timeline's ids, fetched directly, are what the view model must show after
        // switching to HOME.
        val home = runBlocking { server.getHomeTimeline(20, null, null).body()!!.map { it.id } }
        val viewModel = TimelineViewModel(MastodonRepository(api))
        fun shown() = (viewModel.uiState.value as? TimelineUiState.Success)?.statuses?.map { it.id }
        fun switchToHomeThenAnswer(load: Int) {
            // held reaching load + 1 shows that public call number load is in flight; for load 0
            // that is the call the new view model starts by itself.
            waitFor { held.size == load + 1 }
            viewModel.switchTimeline(TimelineType.HOME)
            waitFor { shown() == home }
            // The stale public answer is released only after HOME is shown; idling the main looper
            // lets it resume, and HOME must still be what is shown afterwards.
            held[load].complete(Unit)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(home, shown())
        }
        // The first round drops the initial load. PUBLIC then loads normally through held[1],
        // loadMore starts held[2], and the second switch to HOME must drop that page load too.
        switchToHomeThenAnswer(0)
        viewModel.switchTimeline(TimelineType.PUBLIC)
        waitFor { held.size == 2 }
        held[1].complete(Unit)
        waitFor { shown() != null }
        viewModel.loadMore()
        switchToHomeThenAnswer(2)
        // The view model is bound to no lifecycle here, so its scope is cancelled to stop its
        // coroutines.
        viewModel.viewModelScope.cancel()
    }

    @Test fun moreIsLoadedAtTheEnd() {
        signIn()
        // Scrolling to index 20 brings the end of the list into view so the footer asks for more;
        // runCatching turns the scroll's failure, while the later post is still missing, into
        // another try.
        list().performScrollToIndex(20)
        waitFor { runCatching { list().performScrollToNode(hasText("Post 1 from Bob", substring = true)) }.isSuccess }
    }

    @Test fun pullToRefreshShowsANewPost() {
        signIn()
        // A post made directly through the API is absent until the swipe on the list triggers a
        // refresh.
        stub.call(token(), "api/v1/statuses", mapOf("status" to "Posted elsewhere"))
        list().performTouchInput { swipeDown() }
        waitForText("Posted elsewhere")
    }

    @Test fun pollPutsNewPostsOnTop() {
        signIn()
        stub.call(token(), "api/v1/statuses", mapOf("status" to "Found by the poll"))
        // Moving the main looper's clock forward 30 seconds runs delayed work due in that span, so
        // the new post must appear without any pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitForText("Found by the poll")
        val newTop = rule.onNodeWithText("Found by the poll", substring = true).fetchSemanticsNode().boundsInRoot.top
        val oldTop = rule.onNodeWithText("Nice one, Alice!", substring = true).fetchSemanticsNode().boundsInRoot.top
        assertTrue(newTop < oldTop)
    }

    @Test fun favouriteAndBoostCountFromTheServerAndFailuresShow() {
        signIn()
        rule.onAllNodesWithContentDescription("Favourite")[0].performClick()
        waitForDescription("Unfavourite")
        // The 1 on the button is the favourites count of the status the server returned.
        rule.onAllNodesWithContentDescription("Unfavourite")[0].assert(hasText("1", substring = true))
        rule.onAllNodesWithContentDescription("Boost")[0].performClick()
        waitForDescription("Unboost")
        rule.onAllNodesWithContentDescription("Unboost")[0].assert(hasText("1", substring = true))
        // After stub.after(), the unboost click is expected to end in a toast.
        stub.after()
        rule.onAllNodesWithContentDescription("Unboost")[0].performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test fun replyIsPostedWithItsWarningAndVisibility() {
        signIn()
        // The regex takes the first id in the raw JSON of the newest public post, which is the
        // post whose Reply button is clicked next.
        val id = Regex("\"id\":\"(\\d+)\"").find(stub.call(token(), "api/v1/timelines/public?limit=1"))!!.groupValues[1]
        rule.onAllNodesWithContentDescription("Reply")[0].performClick()
        rule.onNodeWithText("Replying to @dave").assertExists()
        rule.onNodeWithContentDescription("Content warning").performClick()
        // Once the warning is switched on, its field comes first, so index 0 is the warning and
        // index 1 is the reply text.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("careful")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Thanks, Dave")
        rule.onNodeWithContentDescription("Visibility: public").performClick()
        rule.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction())[1].performClick()
        rule.onNodeWithText("Post").performClick()
        waitForText("Nice one, Alice!")
        // The stub's context for the post must hold the reply's HTML-wrapped text, warning and
        // visibility as one contiguous string, so the stub's field order matters here.
        assertTrue(stub.call(token(), "api/v1/statuses/$id/context")
            .contains("\"content\":\"<p>Thanks, Dave</p>\",\"spoiler_text\":\"careful\",\"visibility\":\"unlisted\""))
    }

    @Test fun mediaViewerShowsImagesAndPlaysVideos() {
        signIn()
        rule.onNodeWithContentDescription("A sunset").performClick()
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithContentDescription("Close").assertDoesNotExist()
        list().performScrollToNode(hasContentDescription("A short clip"))
        rule.onNodeWithContentDescription("A short clip").performClick()
        // Play starts an outside activity with the video's URL, which Robolectric records as the
        // next started activity.
        rule.onNodeWithContentDescription("Play").performClick()
        val player = shadowOf(controller!!.get()).nextStartedActivity
        assertEquals("https://${stub.instance}/media/clip.mp4", player.dataString)
        rule.onNodeWithContentDescription("Close").performClick()
    }

    @Test fun hashtagTimelineFavouritesAndPages() {
        signIn()
        rule.onNodeWithContentDescription("Hashtag").performClick()
        // The tag is typed without #, and the tag timeline must support favouriting and paging
        // like the main one.
        rule.onNodeWithText("Tag").performTextInput("fediverse")
        rule.onNodeWithText("Open").performClick()
        waitForText("A short clip #fediverse")
        rule.onAllNodesWithContentDescription("Favourite")[0].performClick()
        waitForDescription("Unfavourite")
        rule.onAllNodesWithContentDescription("Unfavourite")[0].assert(hasText("1", substring = true))
        list().performScrollToIndex(20)
        waitFor { runCatching { list().performScrollToNode(hasText("Post 1 from Bob", substring = true)) }.isSuccess }
    }

    @Test fun notificationsListAndOpenTheirPost() {
        signIn()
        rule.onNodeWithContentDescription("Notifications").performClick()
        waitForText("@bob: favourite")
        rule.onNodeWithText("@carol: reblog").assertExists()
        rule.onNodeWithText("@dave: mention").assertExists()
        // Tapping a notification that carries a post opens that post's detail screen with its
        // replies.
        rule.onNodeWithText("@bob: favourite").performClick()
        waitForText("Nice one, Alice!")
        rule.onNodeWithText("Post 4 from Alice", substring = true).assertExists()
    }

    @Test fun statusDetailShowsRepliesTogglesAndTakesAReply() {
        signIn()
        list().performScrollToNode(hasText("Which editor do you use?", substring = true))
        rule.onNodeWithText("Which editor do you use?", substring = true).performClick()
        waitForText("Emacs here")
        rule.onNodeWithText("Vim, of course", substring = true).assertExists()
        // On the detail screen only the opened post has actions, so each of these descriptions
        // matches a single node.
        rule.onNodeWithContentDescription("Favourite").performClick()
        waitForDescription("Unfavourite")
        rule.onNodeWithContentDescription("Boost").performClick()
        waitForDescription("Unboost")
        rule.onNodeWithContentDescription("Unboost").assert(hasText("1", substring = true))
        rule.onNodeWithContentDescription("Reply").performClick()
        rule.onNodeWithText("Your reply").performTextInput("Helix, lately")
        // Replying posts through the timeline view model; the dialog must close, and the refetched
        // replies must include the new one.
        rule.onNodeWithText("Reply").performClick()
        waitForText("Helix, lately")
        rule.onNodeWithText("Your reply").assertDoesNotExist()
    }
}
