/*
 * Builds the settings screen as one scrolling column of cards: account and tier, body profile,
 * goal and target weight, the computed daily target, app and AI language, the steps source, and
 * the version with an update check. Stored values arrive as flows collected into state, but the
 * profile is copied once into local editable state, and each edit writes the whole profile back
 * through saveProfile on the composition's coroutine scope. The app language takes effect by
 * recreating the activity, while the AI language is saved in the background. The private
 * composables at the end give cards, hints, segmented choices and wheels one look.
 */
package com.privolin.android.ui

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privolin.android.R
import com.privolin.android.auth.AuthRepository
import com.privolin.android.auth.AuthState
import com.privolin.android.health.ActivitySource
import com.privolin.android.health.HealthConnectManager
import com.privolin.android.network.NetworkModule
import com.privolin.android.settings.ActivityLevel
import com.privolin.android.settings.AppLanguagePrefs
import com.privolin.android.settings.Goal
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.settings.Sex
import com.privolin.android.settings.UserProfile
import com.privolin.android.ui.theme.RingColorCalories
import com.privolin.android.ui.theme.glassSurface
import com.privolin.android.ui.theme.ironFilterChipBorder
import com.privolin.android.ui.theme.ironFilterChipColors
import com.privolin.android.ui.theme.ironSegmentShape
import com.privolin.android.ui.theme.ironSegmentedColors
import com.privolin.android.ui.theme.pillTextFieldColors
import com.privolin.android.update.UpdateCheckTrigger
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// The two languages offered for the app and for the AI answers, in the order of the segments.
private val LANGUAGES = listOf("en", "ru")
/**
 * Inclusive at both ends, so the age wheel offers 77 entries from 14 to 90.
 */
private val AGES = (14..90).toList()
/**
 * Whole centimetres only; a fractional stored height is rounded onto this list when shown.
 */
private val HEIGHTS_CM = (120..220).toList()
/**
 * Whole kilograms; NumberWheel clamps a stored weight outside 30..250 to the nearest end before
 * finding its row.
 */
private val WEIGHTS_KG = (30..250).toList()

/**
 * Settings screen; onSignIn is only invoked by the account card's button, so navigation stays with
 * the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onSignIn: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both repositories are built once per composition through remember, so recomposition reuses
    // them.
    val settingsRepository = remember { SettingsRepository(context) }
    val authRepository = remember { AuthRepository(context) }
    // Until the auth flow emits, the screen shows a signed-out free account instead of waiting.
    val authState by authRepository.state.collectAsState(initial = AuthState(email = null, tier = AuthRepository.TIER_FREE))
    // Null until the repository emits; while null, the daily target card is left out entirely.
    val dailyTarget by settingsRepository.dailyTarget.collectAsState(initial = null)
    // Starts as "en" until the stored AI language arrives; the segment index comes from
    // LANGUAGES.indexOf, so a code not in the list gives -1 and selects no segment.
    val aiLanguage by settingsRepository.language.collectAsState(initial = "en")
    // Read once, not observed: a change takes effect by recreating the activity, which builds this
    // value again from the stored one.
    val appLanguage = remember { AppLanguagePrefs.get(context) }
    // versionName can be null, hence the orEmpty where the version card shows it.
    val versionName = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }

    // Editable copy of the body profile, read once from the store; every change saves the whole
    // profile as soon as sex and activity level are chosen.
    var loaded by remember { mutableStateOf(false) }
    // A null sex or activity marks the profile as unfinished: saveProfile does nothing until both
    // are set, and a prompt asks for them.
    var sex by remember { mutableStateOf<Sex?>(null) }
    // These defaults are what the wheels open on when no profile is stored.
    var age by remember { mutableStateOf(30) }
    // Height and weight are floats, while the wheels work in whole numbers; see the rounding in
    // the wheel callbacks.
    var heightCm by remember { mutableStateOf(170f) }
    var weightKg by remember { mutableStateOf(70f) }
    var activity by remember { mutableStateOf<ActivityLevel?>(null) }
    var goal by remember { mutableStateOf(Goal.MAINTAIN) }
    // The target fields keep raw text so partial input such as "72," can be typed; the text is
    // parsed only when a profile is built.
    var targetWeightText by remember { mutableStateOf("") }
    var targetWeeksText by remember { mutableStateOf("") }
    // Runs once on entering composition; first() takes the current stored profile and stops, so
    // later store emissions never overwrite edits in progress.
    LaunchedEffect(Unit) {
        settingsRepository.profile.first()?.let { p ->
            sex = p.sex
            age = p.age
            heightCm = p.heightCm
            weightKg = p.weightKg
            activity = p.activityLevel
            goal = p.goal
            // A missing target becomes an empty field, while 72.5 becomes "72.5".
            targetWeightText = p.targetWeightKg?.toString().orEmpty()
            targetWeeksText = p.targetWeeks?.toString().orEmpty()
        }
        // Set even when nothing is stored, so the wheels then appear with the defaults 30, 170 and
        // 70.
        loaded = true
    }

    // The tier may have changed on the backend (subscription), so it is asked again whenever a
    // signed-in account shows; offline the stored tier stays.
    LaunchedEffect(authState.email) {
        if (authState.email != null) {
            // Any failure of the call is swallowed by runCatching and the stored tier stays; on
            // success the fresh tier is written back and reaches the screen through authState.
            runCatching { NetworkModule.api.me() }.onSuccess { authRepository.updateTier(it.tier) }
        }
    }

    // Builds a UserProfile from the current editable state and saves it in the background; returns
    // without saving while sex or activity is unset. Each caller changes state first and then
    // calls this, so the saved profile includes that change.
    fun saveProfile() {
        val chosenSex = sex ?: return
        val chosenActivity = activity ?: return
        // The target weight accepts a comma as decimal separator, so "72,5" saves 72.5; text that
        // still fails to parse, like "abc", saves a null target rather than failing, and the same
        // holds for the weeks.
        val profile = UserProfile(
            sex = chosenSex,
            weightKg = weightKg,
            heightCm = heightCm,
            age = age,
            activityLevel = chosenActivity,
            goal = goal,
            targetWeightKg = targetWeightText.replace(',', '.').toFloatOrNull(),
            targetWeeks = targetWeeksText.toIntOrNull(),
        )
        // Launched on the composition's scope, so a save still running is cancelled with it when
        // the screen leaves composition; each keystroke in a target field launches its own save.
        scope.launch { settingsRepository.saveProfile(profile) }
    }

    // verticalScroll comes before padding, so the 16 dp padding sits inside the scrolled content
    // and scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineMedium)

        SettingsCard(stringResource(R.string.auth_account_section)) {
            val email = authState.email
            // A local copy of the delegated email lets the null check smart-cast it for the string
            // argument.
            if (email != null) {
                Text(stringResource(R.string.auth_signed_in_as, email))
                Text(
                    text = stringResource(R.string.auth_tier_line, authState.tier),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Text(stringResource(R.string.auth_not_signed_in))
            }
            // One button serves both signed-in and signed-out states; what it opens is left to
            // onSignIn.
            OutlinedButton(onClick = onSignIn) { Text(stringResource(R.string.auth_open)) }
        }

        SettingsCard(stringResource(R.string.settings_section_profile)) {
            Text(stringResource(R.string.settings_body_stats), style = MaterialTheme.typography.labelLarge)
            Hint(stringResource(R.string.settings_body_hint))
            // The prompt disappears as soon as both choices exist, which is also when saving
            // starts to work.
            if (sex == null || activity == null) {
                Text(stringResource(R.string.settings_fill_stats_prompt), color = MaterialTheme.colorScheme.primary)
            }
            // The segment index is used as a Sex ordinal, so the two labels must stay in the
            // enum's order; an unset sex passes -1 and highlights neither.
            SegmentedChoice(
                options = listOf(stringResource(R.string.settings_male), stringResource(R.string.settings_female)),
                selectedIndex = sex?.ordinal ?: -1,
                onSelect = { sex = Sex.entries[it]; saveProfile() },
            )
            // Shown once the stored profile is read, so the wheels open on its values.
            if (loaded) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each wheel saves only when the picked value differs from the current one, so
                    // a wheel reporting its current value again causes no save.
                    NumberWheel(stringResource(R.string.settings_age_label), AGES, age, Modifier.weight(1f)) {
                        if (it != age) { age = it; saveProfile() }
                    }
                    // Height is compared after rounding: a stored 170.4 shows as 170, picking 170
                    // changes nothing and keeps 170.4, while picking 171 stores 171.0.
                    NumberWheel(stringResource(R.string.settings_height_label), HEIGHTS_CM, heightCm.roundToInt(), Modifier.weight(1f)) {
                        if (it != heightCm.roundToInt()) { heightCm = it.toFloat(); saveProfile() }
                    }
                    NumberWheel(stringResource(R.string.settings_weight_label), WEIGHTS_KG, weightKg.roundToInt(), Modifier.weight(1f)) {
                        if (it != weightKg.roundToInt()) { weightKg = it.toFloat(); saveProfile() }
                    }
                }
            }
            Text(stringResource(R.string.settings_activity_level), style = MaterialTheme.typography.labelLarge)
            // One full-width chip per ActivityLevel entry; choosing one sets activity and saves,
            // which may be the edit that completes the profile.
            ActivityLevel.entries.forEach { level ->
                FilterChip(
                    selected = activity == level,
                    onClick = { activity = level; saveProfile() },
                    label = { Text(stringResource(level.labelRes)) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ironFilterChipColors(),
                    border = ironFilterChipBorder(activity == level),
                )
            }
        }

        SettingsCard(stringResource(R.string.settings_section_goal)) {
            Text(stringResource(R.string.settings_goal), style = MaterialTheme.typography.labelLarge)
            // As with sex, the segment index is the Goal ordinal; goal is never null, so one
            // segment is always highlighted.
            SegmentedChoice(
                options = Goal.entries.map { stringResource(it.labelRes) },
                selectedIndex = goal.ordinal,
                onSelect = { goal = Goal.entries[it]; saveProfile() },
            )
            // A target weight with a number of weeks replaces the goal's fixed adjustment
            // (dailyTargetFor), so the hint says so.
            val targetDriven = targetWeightText.replace(',', '.').toFloatOrNull() != null &&
                (targetWeeksText.toIntOrNull() ?: 0) > 0
            // For example "75" with "12" weeks shows the overridden hint, while "75" with "0" or
            // empty weeks shows the plain goal hint.
            Hint(stringResource(if (targetDriven) R.string.settings_goal_overridden_hint else R.string.settings_goal_hint))
            Text(stringResource(R.string.settings_target_weight_section), style = MaterialTheme.typography.labelLarge)
            Hint(stringResource(R.string.settings_target_weight_hint))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is stored unfiltered, so letters can be typed; they just save as a null
                // target weight.
                OutlinedTextField(
                    value = targetWeightText,
                    onValueChange = { targetWeightText = it; saveProfile() },
                    label = { Text(stringResource(R.string.settings_target_weight_label)) },
                    singleLine = true,
                    colors = pillTextFieldColors(),
                    modifier = Modifier.weight(1f),
                )
                // Weeks parse as whole numbers only, so "12.5" saves as null.
                OutlinedTextField(
                    value = targetWeeksText,
                    onValueChange = { targetWeeksText = it; saveProfile() },
                    label = { Text(stringResource(R.string.settings_target_weeks_label)) },
                    singleLine = true,
                    colors = pillTextFieldColors(),
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // The card appears only once a daily target has been computed and emitted.
        dailyTarget?.let { target ->
            SettingsCard(stringResource(R.string.settings_daily_target)) {
                Text(
                    text = stringResource(R.string.settings_kcal_value, target.kcal),
                    style = MaterialTheme.typography.headlineSmall,
                    color = RingColorCalories,
                )
                Text(stringResource(R.string.settings_tdee_line, target.tdee))
                // Differences are shown as positive numbers: kcal 1800 against tdee 2300 shows a
                // deficit of 500, and equal values show neither line.
                if (target.kcal < target.tdee) {
                    Text(stringResource(R.string.settings_deficit_line, target.tdee - target.kcal))
                } else if (target.kcal > target.tdee) {
                    Text(stringResource(R.string.settings_surplus_line, target.kcal - target.tdee))
                }
                Hint(stringResource(R.string.settings_macros_line, target.proteinG, target.fatG, target.carbsG, target.fiberG))
            }
        }

        SettingsCard(stringResource(R.string.settings_section_language)) {
            // Names are in LANGUAGES order, so index 0 is English and 1 Russian for both choices
            // below.
            val languageNames = listOf(stringResource(R.string.settings_lang_english), stringResource(R.string.settings_lang_russian))
            Text(stringResource(R.string.settings_app_language), style = MaterialTheme.typography.labelLarge)
            SegmentedChoice(languageNames, LANGUAGES.indexOf(appLanguage)) {
                // MainActivity.attachBaseContext applies the stored language, so recreating the
                // activity shows the app in it.
                if (LANGUAGES[it] != appLanguage) {
                    // Tapping the active language does nothing, avoiding a needless recreate; when
                    // the context is not an Activity the value is still stored but no recreate
                    // happens.
                    AppLanguagePrefs.set(context, LANGUAGES[it])
                    (context as? Activity)?.recreate()
                }
            }
            Text(stringResource(R.string.settings_ai_language), style = MaterialTheme.typography.labelLarge)
            // Unlike the app language this needs no restart: the write happens in the background
            // and the highlight follows once the language flow emits.
            SegmentedChoice(languageNames, LANGUAGES.indexOf(aiLanguage)) {
                // SetLanguageBlock is the launch block itself, so the write runs in the
                // composition's scope and is cancelled with it.
                scope.launch(block = SetLanguageBlock(settingsRepository, LANGUAGES[it]))
            }
        }

        SettingsCard(stringResource(R.string.settings_section_health)) {
            // The picker draws its rows directly into this card's column.
            StepSourcePicker(settingsRepository)
        }

        SettingsCard(stringResource(R.string.settings_current_version, versionName.orEmpty())) {
            // The button only calls UpdateCheckTrigger.request(); no result is shown in this card.
            OutlinedButton(onClick = { UpdateCheckTrigger.request() }) {
                Text(stringResource(R.string.settings_check_updates))
            }
        }
    }
}

/**
 * The steps source: automatic (the manager's preferred source) or one of the packages that wrote
 * steps or calories today.
 */
@Composable
private fun StepSourcePicker(settingsRepository: SettingsRepository) {
    // Has its own scope and manager, separate from the screen's, so it can be reasoned about
    // alone.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val healthConnectManager = remember { HealthConnectManager(context) }
    // Null means automatic: the auto row is selected, and ClearStepsSourceBlock restores this
    // state.
    val chosen by settingsRepository.stepsSource.collectAsState(initial = null)
    // Empty until the read below finishes, so the no-sources text shows first and is then
    // replaced.
    var sources by remember { mutableStateOf<List<ActivitySource>>(emptyList()) }
    LaunchedEffect(Unit) {
        // The window runs from local midnight of today to now, read once on entering composition
        // and not refreshed during the day.
        val startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        sources = healthConnectManager.readSources(startOfDay, Instant.now())
    }

    Text(stringResource(R.string.settings_steps_source), style = MaterialTheme.typography.labelLarge)
    Hint(stringResource(R.string.settings_steps_source_hint))
    // Returning here skips both the auto row and every package row, so a stored choice is not
    // visible while no sources are listed.
    if (sources.isEmpty()) {
        Text(stringResource(R.string.settings_steps_no_sources))
        return
    }
    // The auto row's detail names the package preferredSource picks from this same list, or the
    // empty text when it picks none.
    SourceRow(
        title = stringResource(R.string.settings_steps_auto),
        detail = healthConnectManager.preferredSource(sources) ?: stringResource(R.string.settings_source_empty),
        selected = chosen == null,
        onClick = { scope.launch(block = ClearStepsSourceBlock(settingsRepository)) },
    )
    // A row with data lists steps first, then active and total kcal only where present, joined
    // with " · "; a row without data shows the empty text instead.
    sources.forEach { source ->
        val detail = if (!source.hasData) {
            stringResource(R.string.settings_source_empty)
        } else {
            listOfNotNull(
                stringResource(R.string.settings_source_steps, source.steps),
                source.activeKcal?.let { stringResource(R.string.settings_source_active, it) },
                source.totalKcal?.let { stringResource(R.string.settings_source_total, it) },
            ).joinToString(" · ")
        }
        // Selection compares the stored package name; a stored package missing from today's list
        // leaves every row, auto included, unselected.
        SourceRow(
            title = source.packageName,
            detail = detail,
            selected = chosen == source.packageName,
            onClick = { scope.launch(block = SetStepsSourceBlock(settingsRepository, source)) },
        )
    }
}

/**
 * The whole row handles clicks; the radio button has a null onClick so it only shows state and
 * passes taps to the row.
 */
@Composable
private fun SourceRow(title: String, detail: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title)
            Hint(detail)
        }
    }
}

/**
 * Glass card with a title and content spaced 8 dp; the content gets ColumnScope so callers can use
 * column-only modifiers.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().glassSurface()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Small secondary text used for explanations and row details.
 */
@Composable
private fun Hint(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * A selectedIndex outside the options, such as -1, highlights none; ironSegmentShape gets the
 * index and count to shape the outer ends.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SegmentedChoice(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        options.forEachIndexed { index, label ->
            SegmentedButton(
                selected = index == selectedIndex,
                onClick = { onSelect(index) },
                shape = ironSegmentShape(index, options.size),
                colors = ironSegmentedColors(),
                label = { Text(label) },
            )
        }
    }
}

/**
 * Wraps WheelPicker for an integer list; the list must be non-empty and ascending, since its first
 * and last entries act as the clamp bounds.
 */
@Composable
private fun NumberWheel(label: String, values: List<Int>, value: Int, modifier: Modifier, onChange: (Int) -> Unit) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Hint(label)
        Spacer(Modifier.height(4.dp))
        // Labels are converted once per list; the value is clamped before indexOf, so a stored
        // weight of 260 opens on 250, and the wheel hands back the integer at the chosen index.
        WheelPicker(
            values = remember(values) { values.map { it.toString() } },
            selectedIndex = values.indexOf(value.coerceIn(values.first(), values.last())),
            onSelectedIndexChange = { onChange(values[it]) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
