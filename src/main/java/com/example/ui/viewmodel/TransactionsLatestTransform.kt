/*
 * Maps a (customer, fiscal year) pair to that customer's transactions by forwarding the repository
 * flow into the collector, or emits one empty list when no customer is selected.
 */
package com.example.ui.viewmodel

import com.example.data.dao.CustomerWithBalance
import com.example.data.model.Transaction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Body of the flatMapLatest transform that loads the selected customer's transactions. */
class TransactionsLatestTransform(private val viewModel: AppViewModel) {
        suspend fun invoke(collector: FlowCollector<List<Transaction>>, arg: Pair<CustomerWithBalance?, String?>) {
            val customer = arg.first
            val fiscalYear = arg.second
            // A null fiscal year is passed on as an empty string.
            val flow = customer?.let { viewModel.repository.getTransactionsForCustomer(it.id, fiscalYear.orEmpty()) } ?: flowOf(emptyList())
            collector.emitAll(flow)
        }
    }
