/*
 * Drives sign-in against an instance and exposes its progress as one observable auth state. From
 * creation it mirrors the repository's session into Authenticated or NotAuthenticated, except
 * mid-login. startLogin registers the app and publishes an authorization URL; completeLogin trades
 * the returned code for a token, then reads the stored session. Logout and resetError return to
 * NotAuthenticated.
 */
package com.quarebex.myactivitypub.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quarebex.myactivitypub.data.models.UserSession
import com.quarebex.myactivitypub.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for authentication
 */
class AuthViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Stays Loading until the session collector's first emission.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Eagerly starts collecting at creation; null before the first emission or when signed out.
     */
    val userSession: StateFlow<UserSession?> = authRepository.userSession.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        null
    )

    init {
        checkAuthStatus()
    }

    /**
     * Check initial authentication status
     */
    private fun checkAuthStatus() {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime; updates are skipped while LoggingIn or
            // NeedsAuthorization so they can't overwrite a login in progress.
            authRepository.userSession.collect { session ->
                if (_authState.value !is AuthState.LoggingIn && _authState.value !is AuthState.NeedsAuthorization) {
                    _authState.value = if (session != null) {
                        AuthState.Authenticated(session)
                    } else {
                        AuthState.NotAuthenticated
                    }
                }
            }
        }
    }

    /**
     * Start login process
     */
    fun startLogin(instance: String) {
        viewModelScope.launch {
            _authState.value = AuthState.LoggingIn

            // Register app first
            authRepository.registerApp(instance)
                .onFailure { error ->
                    _authState.value = AuthState.Error(error.message ?: "Failed to register app")
                    return@launch
                }
                .onSuccess { registration ->
                    // Get authorization URL
                    val authUrl = authRepository.getAuthorizationUrl(instance)
                    // The session collector leaves this state alone, so the URL stays published
                    // until completeLogin or logout.
                    _authState.value = AuthState.NeedsAuthorization(authUrl)
                }
        }
    }

    /**
     * Complete login with authorization code
     */
    fun completeLogin(code: String) {
        viewModelScope.launch {
            println("AuthViewModel: Starting completeLogin with code: ${code.take(10)}...")
            _authState.value = AuthState.LoggingIn

            authRepository.obtainToken(code)
                .onSuccess { token ->
                    println("AuthViewModel: Token obtained successfully, loading user account...")
                    // Runs in its own coroutine, so authState stays LoggingIn until the stored
                    // session is read.
                    loadUserAccount()
                }
                .onFailure { error ->
                    println("AuthViewModel: Failed to complete login: ${error.message}")
                    _authState.value = AuthState.Error(error.message ?: "Failed to obtain token")
                }
        }
    }

    /**
     * If the repository's first session is null, authState is left at LoggingIn.
     */
    private fun loadUserAccount() {
        viewModelScope.launch {
            // The collector skips the token's session update while LoggingIn, so the stored
            // session (with its account loaded) is read here and made Authenticated.
            authRepository.userSession.first()?.let { _authState.value = AuthState.Authenticated(it) }
        }
    }

    /**
     * Logout
     */
    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            // Set directly after logout returns, rather than waiting for the collector's null
            // session.
            _authState.value = AuthState.NotAuthenticated
        }
    }

    /**
     * Reset error state
     */
    fun resetError() {
        // Other states are left untouched, so calling this outside an error does nothing.
        if (_authState.value is AuthState.Error) {
            _authState.value = AuthState.NotAuthenticated
        }
    }
}
