/*
 * A content-type function that returns null for every item given.
 */
package com.example.ui

object ChatItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
