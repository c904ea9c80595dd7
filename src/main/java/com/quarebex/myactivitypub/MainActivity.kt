/*
 * Runs the app's UI: the activity keeps one AuthViewModel, passes OAuth redirects from incoming
 * intents to it, and shows the login screen until the auth state is Authenticated. Once signed in,
 * SignedIn builds a repository for the session's instance and token and keeps a stack of Screen
 * entries above the timeline. The top entry picks the screen that is drawn; callbacks push entries
 * and Back pops them. Results of timeline interactions show toasts, and a posted reply closes the
 * reply screen. A tapped attachment is drawn over whatever screen is showing.
 */
package com.quarebex.myactivitypub

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quarebex.myactivitypub.data.api.MastodonApiService
import com.quarebex.myactivitypub.data.models.MediaAttachment
import com.quarebex.myactivitypub.data.models.Status
import com.quarebex.myactivitypub.data.models.UserSession
import com.quarebex.myactivitypub.data.repository.AuthRepository
import com.quarebex.myactivitypub.data.repository.MastodonRepository
import com.quarebex.myactivitypub.ui.components.MediaViewer
import com.quarebex.myactivitypub.ui.screens.ComposeReplyScreen
import com.quarebex.myactivitypub.ui.screens.HashtagTimelineScreen
import com.quarebex.myactivitypub.ui.screens.LoginScreen
import com.quarebex.myactivitypub.ui.screens.NotificationsScreen
import com.quarebex.myactivitypub.ui.screens.StatusDetailScreen
import com.quarebex.myactivitypub.ui.screens.TimelineScreen
import com.quarebex.myactivitypub.ui.viewmodel.AuthState
import com.quarebex.myactivitypub.ui.viewmodel.AuthViewModel
import com.quarebex.myactivitypub.ui.viewmodel.HashtagTimelineViewModel
import com.quarebex.myactivitypub.ui.viewmodel.InteractionState
import com.quarebex.myactivitypub.ui.viewmodel.NotificationsViewModel
import com.quarebex.myactivitypub.ui.viewmodel.StatusDetailViewModel
import com.quarebex.myactivitypub.ui.viewmodel.TimelineViewModel

class MainActivity : ComponentActivity() {

    /**
     * A factory is needed because AuthViewModel takes an AuthRepository built from the application
     * context and a function that turns an instance into a service; create(it) passes no token, so
     * those services send no Authorization header.
     */
    private val authViewModel: AuthViewModel by viewModels {
        viewModelFactory {
            initializer { AuthViewModel(AuthRepository(applicationContext) { MastodonApiService.create(it) }) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers a redirect that starts the activity; onNewIntent covers one that arrives while
        // the activity already exists.
        handleRedirect(intent)
        setContent {
            MaterialTheme {
                val authState by authViewModel.authState.collectAsState()
                // Binding authState to a val lets the Authenticated branch smart-cast; every other
                // state, including loading and errors, goes to LoginScreen.
                when (val state = authState) {
                    is AuthState.Authenticated -> SignedIn(state.session, authViewModel::logout)
                    else -> LoginScreen(state, authViewModel::startLogin, authViewModel::resetError)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleRedirect(intent)
    }

    /** The browser hands the OAuth redirect (REDIRECT_URI?code=...) back here. */
    private fun handleRedirect(intent: Intent?) {
        // An intent with no data, such as a plain launch, is ignored.
        val uri = intent?.data ?: return
        // Only URIs that begin with the redirect URI count; if there is no code parameter, nothing
        // happens.
        if (uri.toString().startsWith(AuthRepository.REDIRECT_URI)) {
            uri.getQueryParameter("code")?.let(authViewModel::completeLogin)
        }
    }
}

/** The screens above the timeline; Back returns to the one below. */
private sealed class Screen {
    data class Reply(val status: Status) : Screen()
    data class Detail(val status: Status) : Screen()
    data class Hashtag(val tag: String) : Screen()
    /**
     * An object, since the notifications screen carries no data.
     */
    object Notifications : Screen()
}

@Composable
private fun SignedIn(session: UserSession, onLogout: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the session, so recompositions reuse one service and a new login builds one with
    // the new token.
    val repository = remember(session) { MastodonRepository(MastodonApiService.create(session.instance, session.accessToken)) }
    val key = session.accessToken
    // The access token is the key, so a different session gets a fresh TimelineViewModel; the keys
    // of the other screens' view models start with it for the same reason.
    val timelineViewModel = viewModel(key = key) { TimelineViewModel(repository) }
    val interactionState by timelineViewModel.interactionState.collectAsState()
    // An empty stack means the timeline is showing; keying on the session makes a new login start
    // there.
    val stack = remember(session) { mutableStateListOf<Screen>() }
    var media by remember { mutableStateOf<MediaAttachment?>(null) }
    // Must only run on a non-empty stack, since lastIndex is -1 on an empty list and removeAt
    // would throw; BackHandler and the pushed screens' onBack only reach it when an entry exists.
    val back: () -> Unit = { stack.removeAt(stack.lastIndex) }
    val openStatus: (Status) -> Unit = { stack.add(Screen.Detail(it)) }
    val reply: (Status) -> Unit = { stack.add(Screen.Reply(it)) }
    val openMedia: (MediaAttachment) -> Unit = { media = it }

    // With an empty stack, Back falls through to the system default. MediaViewer registers its own
    // handler later in composition, so while media is shown, Back closes it first.
    BackHandler(enabled = stack.isNotEmpty(), onBack = back)
    // Runs each time the state changes. Resetting after an error or success lets a later equal
    // state fire the effect again.
    LaunchedEffect(interactionState) {
        when (val state = interactionState) {
            is InteractionState.Error -> {
                Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show()
                timelineViewModel.resetInteractionState()
            }
            InteractionState.Success -> timelineViewModel.resetInteractionState()
            // If the top screen is not a reply, ReplyPosted is left as it is and nothing is
            // popped.
            InteractionState.ReplyPosted -> if (stack.lastOrNull() is Screen.Reply) {
                back()
                timelineViewModel.resetInteractionState()
            }
            else -> {}
        }
    }

    Box {
        // The top of the stack decides the screen; null means the stack is empty and the timeline
        // shows.
        when (val screen = stack.lastOrNull()) {
            null -> TimelineScreen(
                viewModel = timelineViewModel,
                acct = session.account?.acct ?: "",
                onLogout = onLogout,
                onOpenTag = { stack.add(Screen.Hashtag(it)) },
                onOpenNotifications = { stack.add(Screen.Notifications) },
                onOpenStatus = openStatus,
                onReply = reply,
                onMediaClick = openMedia
            )
            is Screen.Reply -> ComposeReplyScreen(
                status = screen.status,
                onBack = back,
                onReply = { content, spoilerText, visibility ->
                    timelineViewModel.postReply(content, screen.status.id, spoilerText, visibility)
                },
                isPosting = interactionState is InteractionState.Processing
            )
            is Screen.Detail -> StatusDetailScreen(
                viewModel = viewModel(key = "$key/status/${screen.status.id}") { StatusDetailViewModel(repository, screen.status) },
                timelineViewModel = timelineViewModel,
                onBack = back,
                onOpenStatus = openStatus,
                onMediaClick = openMedia
            )
            is Screen.Hashtag -> HashtagTimelineScreen(
                viewModel = viewModel(key = "$key/tag/${screen.tag}") { HashtagTimelineViewModel(repository, screen.tag) },
                hashtag = screen.tag,
                onBack = back,
                onOpenStatus = openStatus,
                onReply = reply,
                onMediaClick = openMedia
            )
            // A single key, so every visit to notifications shares one view model per session.
            Screen.Notifications -> NotificationsScreen(
                viewModel = viewModel(key = "$key/notifications") { NotificationsViewModel(repository) },
                onBack = back,
                onOpenStatus = openStatus
            )
        }
        // Drawn after the screen inside the Box so it lies on top; dismissing it clears media.
        media?.let { MediaViewer(it) { media = null } }
    }
}
