/*
 * Holds a status and its time string, either of which may be null.
 */
package ru.dalsavel.mayachok.data.model

data class CurrentStatusResponse(
    val status: Status?,
    val statusTime: String?
)
