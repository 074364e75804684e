/*
 * Immutable dialog state whose defaults mean hidden, not checking, no error text and no pending
 * suspend action.
 */
package com.example.ui.viewmodel

data class SyncCheckDialogState(
    val isShowing: Boolean = false,
    val isChecking: Boolean = false,
    val errorMessage: String = "",
    val pendingAction: (suspend () -> Unit)? = null
)
