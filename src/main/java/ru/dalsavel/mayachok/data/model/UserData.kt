/*
 * Describes a user; display name, status and status time may be null.
 */
package ru.dalsavel.mayachok.data.model

data class UserData(
    val id: Int,
    val email: String,
    val displayName: String?,
    val currentStatus: Status?,
    val statusTime: String? = null
)
