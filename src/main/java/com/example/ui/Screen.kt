/*
 * Defines six fixed screen values as enum constants, in declaration order.
 */
package com.example.ui

enum class Screen {
    DASHBOARD,
    CUSTOMERS,
    CHAT,
    PRICING,
    BACKUP,
    DETAIL
}
