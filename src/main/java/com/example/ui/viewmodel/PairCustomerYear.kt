/*
 * Bundles a customer and the string y into a Pair, with the customer first.
 */
package com.example.ui.viewmodel

import com.example.data.dao.CustomerWithBalance

fun pairCustomerYear(c: CustomerWithBalance, y: String): Pair<CustomerWithBalance, String> = c to y
