/*
 * Wraps a single UserData record under the data property.
 */
package ru.dalsavel.mayachok.data.model

data class UserResponse(
    val data: UserData
)
