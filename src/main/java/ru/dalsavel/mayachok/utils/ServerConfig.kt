package ru.dalsavel.mayachok.utils

/**
 * The status server and its Mercure hub share one address; the system property mayachok.server
 * points the app at another one, such as the server in stubs/ on this machine.
 */
object ServerConfig {
    val BASE_URL: String
        get() = System.getProperty("mayachok.server") ?: "https://status-hub.example"

    val MERCURE_HUB_URL: String
        get() = "$BASE_URL/.well-known/mercure"

    fun getUserStatusTopic(userId: Int) = "users/$userId/status"
}
