/*
 * Declares the app's navigation destinations as a closed set of singleton objects, each holding
 * the route string a navigation graph matches.
 */
package com.ralrara.student.ui.navigation

/**
 * Being sealed, a when over Screen must cover every object listed here.
 */
sealed class Screen(val route: String) {
    data object Login : Screen("login")
    data object Dashboard : Screen("dashboard")
    data object ChooseSource : Screen("choose_source")
    data object DietPlan : Screen("diet_plan")
    data object Challenges : Screen("challenges")
    data object Payment : Screen("payment")
    data object Profile : Screen("profile")
    data object Permissions : Screen("permissions")
    data object Notifications : Screen("notifications")
    data object ChangePassword : Screen("change_password")
}
