/*
 * Wraps a list of statuses together with a separate total count.
 */
package ru.dalsavel.mayachok.data.model

data class StatusListResponse(
    val data: List<Status>,
    val total: Int
)
