/*
 * Closed set of navigation routes, one object per screen.
 */
package ru.dalsavel.mayachok.ui.navigation

sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Main : Screen("main")
    object Settings : Screen("settings")
}
