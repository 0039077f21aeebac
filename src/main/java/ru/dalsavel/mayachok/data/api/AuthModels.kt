/*
 * Request body carrying email and password, and the response carrying the token.
 */
package ru.dalsavel.mayachok.data.api

data class LoginRequest(
    val email: String,
    val password: String
)

data class AuthResponse(
    val token: String
)
