/*
 * Builds the app's root screen: one NavController shared by a floating bottom bar of six icon
 * buttons and a NavHost that maps each route string to a screen, with 90 ms fades between them.
 * The bar reads the current back-stack entry to pick the highlighted button, and each tap
 * navigates through the same controller. A counter from WidgetCameraTrigger also drives
 * navigation, opening the meals screen each time it rises above zero. The auth route has no bar
 * button: the Settings screen's onSignIn pushes it, and the auth screen's onClose pops it.
 */
package com.privolin.android.ui

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.LocalDrink
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.privolin.android.R
import com.privolin.android.ui.theme.glassSurface
import com.privolin.android.ui.theme.PillShape
import com.privolin.android.ui.theme.RingColorCalories
import com.privolin.android.widget.WidgetCameraTrigger

// Routes
private const val ROUTE_DASHBOARD = "dashboard"
/**
 * Each route string is both a NavHost key and the value the bar compares against the current
 * route, so a route must be spelled the same in both places.
 */
private const val ROUTE_MEALS = "meals"
private const val ROUTE_WATER = "water"
private const val ROUTE_WEIGHT = "weight"
private const val ROUTE_WORKOUTS = "workouts"
private const val ROUTE_SETTINGS = "settings"
private const val ROUTE_AUTH = "auth"

// TRANSITION_MS keeps route changes short.
private const val TRANSITION_MS = 90

@Composable
fun PrivoLinApp() {
    val navController = rememberNavController()

    // App-widget tap → WidgetCameraTrigger request count increases → switch to the
    // meal-logging screen.
    val cameraRequestCount by WidgetCameraTrigger.requestCount.collectAsState()
    // The effect restarts whenever the count changes and also runs once on first composition. A
    // count of 0 does nothing, the first widget tap (1) opens meals, and a second tap (2) opens it
    // again.
    LaunchedEffect(cameraRequestCount) {
        if (cameraRequestCount > 0) {
            // Unlike bar taps, this pushes meals on top of the current stack without popping.
            // launchSingleTop only stops a second meals entry from stacking when meals is already
            // on top.
            navController.navigate(ROUTE_MEALS) { launchSingleTop = true }
        }
    }

    // Remembered so the list is built once. Its order sets the buttons' left-to-right order.
    val destinations = remember {
        listOf(
            NavDestination(ROUTE_DASHBOARD, Icons.Outlined.Dashboard, R.string.nav_dashboard),
            NavDestination(ROUTE_MEALS, Icons.Outlined.Restaurant, R.string.nav_meals),
            NavDestination(ROUTE_WATER, Icons.Outlined.LocalDrink, R.string.nav_water),
            NavDestination(ROUTE_WEIGHT, Icons.Outlined.MonitorWeight, R.string.nav_weight),
            NavDestination(ROUTE_WORKOUTS, Icons.Outlined.FitnessCenter, R.string.nav_workouts),
            NavDestination(ROUTE_SETTINGS, Icons.Outlined.Settings, R.string.nav_settings),
        )
    }

    Scaffold(
        bottomBar = {
            val backStackEntry by navController.currentBackStackEntryAsState()
            val currentRoute = backStackEntry?.destination?.route
            // Floating glass pill bar: a rounded bar with padding around it. Selected item gets
            // an accent fill instead of the default Material indicator pill.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // SpaceEvenly spreads the six 44 dp buttons across the 64 dp-high pill.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .glassSurface(PillShape),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    destinations.forEach { destination ->
                        val label = stringResource(destination.labelRes)
                        // This is an exact string match, so while auth is showing its route
                        // matches no entry and no button is highlighted.
                        val selected = currentRoute == destination.route
                        // This is remembered per position in the loop. That stays stable only
                        // because the destination list never changes.
                        val interactionSource = remember { MutableInteractionSource() }
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .background(
                                    color = if (selected) RingColorCalories.copy(alpha = 0.22f) else Color.Transparent,
                                    shape = CircleShape,
                                )
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = null, // selection is shown by the icon tint + fill
                                    onClick = {
                                        navController.navigate(destination.route) {
                                            // This pops everything above the start destination and
                                            // saves the popped screens' state. For example,
                                            // Dashboard → Water → tap Weight leaves the stack as
                                            // Dashboard, Weight, with Water's state saved for
                                            // later.
                                            popUpTo(navController.graph.findStartDestination().id) {
                                                saveState = true
                                            }
                                            // Tapping the button that is already selected does not
                                            // push a duplicate entry.
                                            launchSingleTop = true
                                            // This brings back the state saved for the target
                                            // route when it was popped. Returning to Water
                                            // restores what it held before.
                                            restoreState = true
                                        }
                                    },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The label is the only accessible name, because the button has no
                            // visible text.
                            Icon(
                                imageVector = destination.icon,
                                contentDescription = label,
                                tint = if (selected) RingColorCalories else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = ROUTE_DASHBOARD,
            modifier = Modifier.padding(
                top = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding(),
            ),
            enterTransition = { fadeIn(tween(TRANSITION_MS)) },
            exitTransition = { fadeOut(tween(TRANSITION_MS)) },
            popEnterTransition = { fadeIn(tween(TRANSITION_MS)) },
            popExitTransition = { fadeOut(tween(TRANSITION_MS)) },
        ) {
            // Dashboard is the start destination, so bar navigation always keeps it at the bottom
            // of the stack.
            composable(ROUTE_DASHBOARD) { DashboardScreen() }
            // The Meals/Water/Weight/Workouts screens, Settings, plus the Auth screen
            // (reached from the Settings sign-in link).
            composable(ROUTE_MEALS) { MealsScreen() }
            composable(ROUTE_WATER) { WaterScreen() }
            composable(ROUTE_WEIGHT) { WeightScreen() }
            composable(ROUTE_WORKOUTS) { WorkoutsScreen() }
            // This is a plain push, so going back from auth returns to Settings.
            composable(ROUTE_SETTINGS) { SettingsScreen(onSignIn = { navController.navigate(ROUTE_AUTH) }) }
            // Closing auth pops one entry and returns to the screen beneath it.
            composable(ROUTE_AUTH) { AuthScreen(onClose = { navController.popBackStack() }) }
        }
    }
}
