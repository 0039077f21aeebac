/*
 * Describes a status; icon URL and creation time default to null.
 */
package ru.dalsavel.mayachok.data.model

data class Status(
    val id: Int,
    val name: String,
    val slug: String,
    val color: String,
    val bgColor: String,
    val iconUrl: String? = null,
    val createdAt: String? = null
)
