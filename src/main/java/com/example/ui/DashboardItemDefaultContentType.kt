package com.example.ui

/**
 * Returns null for every item, so all items share one content type.
 */
internal object DashboardItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
