/*
 * Names each step of signing in: checking for a stored session, waiting on browser authorization
 * with its URL, then signed in or failed.
 */
package com.quarebex.myactivitypub.ui.viewmodel

import com.quarebex.myactivitypub.data.models.UserSession

sealed class AuthState {
    object Loading : AuthState()
    object NotAuthenticated : AuthState()
    object LoggingIn : AuthState()
    data class NeedsAuthorization(val authUrl: String) : AuthState()
    data class Authenticated(val session: UserSession) : AuthState()
    data class Error(val message: String) : AuthState()
}
