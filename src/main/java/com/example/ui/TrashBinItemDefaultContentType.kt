package com.example.ui

/**
 * Default content type for the trash bin list items: always null.
 */
internal object TrashBinItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one content type, so any item's layout can
     * be reused for another.
     */
    override fun invoke(it: Any?): Nothing? = null
}
