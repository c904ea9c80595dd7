/*
 * Outcome of a favourite or boost: idle, running for one post id, succeeded, or failed with a
 * message.
 */
package com.quarebex.myactivitypub.ui.viewmodel

sealed class StatusInteractionState {
    object Idle : StatusInteractionState()
    data class Processing(val statusId: String) : StatusInteractionState()
    object Success : StatusInteractionState()
    data class Error(val message: String) : StatusInteractionState()
}
