/*
 * Immutable record of one item: file name and type, id, name, detail, date and deletedBy.
 */
package com.example.ui.viewmodel

data class RecycleJsonItem(
    val fileName: String,
    val fileType: String,
    val id: Int,
    val name: String,
    val detail: String,
    val date: String,
    val deletedBy: String
)
