/*
 * Returns the first customer with the given id, or null when id is null or none matches.
 */
package com.example.ui.viewmodel

import com.example.data.dao.CustomerWithBalance

fun findCustomerById(id: Int?, customers: List<CustomerWithBalance>): CustomerWithBalance? {
    if (id == null) return null
    return customers.find { it.id == id }
}
