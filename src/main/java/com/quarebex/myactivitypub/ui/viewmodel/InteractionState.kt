/*
 * A closed set of states for acting on one status, where Processing carries the status id and
 * Error a message.
 */
package com.quarebex.myactivitypub.ui.viewmodel

/**
 * State for status interactions
 */
sealed class InteractionState {
    object Idle : InteractionState()
    data class Processing(val statusId: String) : InteractionState()
    object ReplyPosted : InteractionState()
    object Success : InteractionState()
    data class Error(val message: String) : InteractionState()
}
