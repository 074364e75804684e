package com.example.ui

/**
 * Returns null for every item, so no item gets its own key.
 */
internal object DashboardItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
