/*
 * Forwards each transaction list from the repository's flow for the given string into this
 * collector.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<List<com.example.data.model.Transaction>>.collectAllTransactions(it: String, receiver: AppViewModel) {
    emitAll(receiver.repository.getAllTransactions(it))
}
