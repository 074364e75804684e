/*
 * Forwards each customer-with-balance list from the repository's flow for the given string,
 * suspending until that flow completes.
 */
package com.example.ui.viewmodel

import com.example.data.dao.CustomerWithBalance

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<List<CustomerWithBalance>>.collectCustomersWithBalance(it: String, receiver: AppViewModel) {
    emitAll(receiver.repository.getCustomersWithBalance(it))
}
