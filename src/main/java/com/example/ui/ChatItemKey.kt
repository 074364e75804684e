/*
 * Wraps a per-item key lambda as a key lookup by list index.
 */
package com.example.ui

class ChatItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
