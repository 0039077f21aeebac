/*
 * Decides the app's start screen and wires the login, main and settings destinations of a Compose
 * navigation host. On first composition a launched effect loads the token check, saved
 * credentials, mode and observed user id into remembered state, and nothing is drawn until that
 * finishes. The start route is Main when a token is reported, otherwise Login. The Login and
 * Settings callbacks write to SettingsDataStore on the composition's coroutine scope and update
 * the same remembered state, which the destinations read as defaults. The Main destination picks
 * the watch or beacon screen from the saved mode.
 */
package ru.dalsavel.mayachok.ui.navigation

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import ru.dalsavel.mayachok.data.local.SettingsDataStore
import ru.dalsavel.mayachok.data.local.TokenManager
import ru.dalsavel.mayachok.ui.screens.BeaconScreen
import ru.dalsavel.mayachok.ui.screens.LoginScreen
import ru.dalsavel.mayachok.ui.screens.SettingsScreen
import ru.dalsavel.mayachok.ui.screens.WatchScreen

@Composable
fun NavGraph() {
    val navController = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    val tokenManager = remember { TokenManager(context) }
    val settingsDataStore = remember { SettingsDataStore(context) }
    
    // isLoading holds back the NavHost so its start destination is chosen only after the stored
    // values arrive. Until then the other fields keep their defaults, for example mode "beacon"
    // and user id 1.
    var isLoading by remember { mutableStateOf(true) }
    var isAuthenticated by remember { mutableStateOf(false) }
    var savedEmail by remember { mutableStateOf("") }
    var savedPassword by remember { mutableStateOf("") }
    var savedMode by remember { mutableStateOf("beacon") }
    var savedObservedUserId by remember { mutableStateOf(1) }
    
    // Keyed on Unit, so it runs once when NavGraph enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        val hasToken = tokenManager.hasValidToken()
        isAuthenticated = hasToken
        
        val (email, password) = settingsDataStore.getCredentials()
        val mode = settingsDataStore.getAppMode()
        val observedUserId = settingsDataStore.getObservedUserId()
        
        savedEmail = email
        savedPassword = password
        savedMode = mode
        savedObservedUserId = observedUserId
        
        Log.d("NavGraph", "Загружено: email=$email, hasToken=$hasToken, mode=$mode")
        isLoading = false
    }
    
    // Returning early draws nothing while loading. Setting isLoading to false triggers a
    // recomposition that reaches the NavHost.
    if (isLoading) {
        return
    }
    
    // With a token the user skips the login form and lands straight on Main.
    val startDestination = if (isAuthenticated) {
        Screen.Main.route
    } else {
        Screen.Login.route
    }
    
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable(Screen.Login.route) {
            LoginScreen(
                defaultEmail = savedEmail,
                defaultPassword = savedPassword,
                onLoginSuccess = { email, password ->
                    scope.launch {
                        settingsDataStore.saveCredentials(email, password)
                        savedEmail = email
                        savedPassword = password
                    }
                    isAuthenticated = true
                    navController.navigate(Screen.Main.route) {
                        // Removing Login from the back stack means Back from Main does not return
                        // to the login form.
                        popUpTo(Screen.Login.route) {
                            inclusive = true
                        }
                    }
                },
                onLoginError = { error ->
                    Log.e("Login", error)
                }
            )
        }
        
        composable(Screen.Main.route) {
            // Any mode other than "observer", including the default "beacon", shows BeaconScreen.
            if (savedMode == "observer") {
                WatchScreen(
                    observedUserId = savedObservedUserId,
                    onSettingsClick = {
                        navController.navigate(Screen.Settings.route)
                    }
                )
            } else {
                BeaconScreen(
                    onOpenSettings = {
                        navController.navigate(Screen.Settings.route)
                    }
                )
            }
        }
        
        composable(Screen.Settings.route) {
            SettingsScreen(
                defaultEmail = savedEmail,
                defaultPassword = savedPassword,
                defaultMode = savedMode,
                defaultObservedUserId = savedObservedUserId,
                onBack = {
                    navController.popBackStack()
                },
                onSave = { email, password, mode, observedUserId ->
                    scope.launch {
                        // The old credentials are read before being overwritten, so the comparison
                        // below sees the previous values.
                        val (oldEmail, oldPassword) = settingsDataStore.getCredentials()
                        
                        settingsDataStore.saveCredentials(email, password)
                        settingsDataStore.saveAppMode(mode)
                        settingsDataStore.saveObservedUserId(observedUserId)
                        
                        // A change to either field forces a new login. For example, a new password
                        // with the same email still clears the token and opens Login.
                        if (email != oldEmail || password != oldPassword) {
                            tokenManager.clearToken()
                            isAuthenticated = false
                            savedEmail = email
                            savedPassword = password
                            savedMode = mode
                            savedObservedUserId = observedUserId
                            navController.navigate(Screen.Login.route) {
                                // Popping up to 0 inclusively clears the back stack, so Back from
                                // Login does not return to Settings or Main.
                                popUpTo(0) {
                                    inclusive = true
                                }
                            }
                        } else {
                            savedEmail = email
                            savedPassword = password
                            savedMode = mode
                            savedObservedUserId = observedUserId
                            // With unchanged credentials it simply returns to the previous screen,
                            // which then reads the updated savedMode and savedObservedUserId.
                            navController.popBackStack()
                        }
                        
                        Log.d("Settings", "Сохранено: mode=$mode, observedUserId=$observedUserId")
                    }
                }
            )
        }
    }
}
