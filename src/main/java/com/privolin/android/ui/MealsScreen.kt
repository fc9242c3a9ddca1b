/*
 * Runs the meal diary for one selected day: it observes that day's meal rows from the database,
 * totals them against the daily target and groups them by meal type. Food is added by camera, by
 * voice or typed text, by search, or by a manual form. Photo and text go to the network API, and
 * the answer becomes a CaptureState.Frozen phase that CaptureCard shows for review. Which panel
 * shows depends on capture, then photoless, then manualOpen, in that order. Saved items become
 * MealEntry rows at the selected date's timestamp. The screen also hosts food suggestions, the
 * diet plan slots, delete confirmation and a date picker. The helpers at the end convert between
 * network item DTOs and stored entries.
 */
package com.privolin.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.privolin.android.R
import com.privolin.android.diary.DietPlanEntry
import com.privolin.android.diary.MealDatabase
import com.privolin.android.diary.MealEntry
import com.privolin.android.diary.MealType
import com.privolin.android.diary.PhotoStore
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.PrivoLinApi
import com.privolin.android.network.dto.AnalyzeResponse
import com.privolin.android.network.dto.AnalyzeTextRequest
import com.privolin.android.network.dto.MacrosDto
import com.privolin.android.network.dto.MealItemDto
import com.privolin.android.network.dto.MicrosDto
import com.privolin.android.network.dto.SuggestFoodRequest
import com.privolin.android.network.dto.SuggestFoodResponse
import com.privolin.android.settings.SettingsRepository
import com.privolin.android.ui.theme.glassSurface
import com.privolin.android.ui.theme.ironFilterChipBorder
import com.privolin.android.ui.theme.ironFilterChipColors
import com.privolin.android.ui.theme.pillTextFieldColors
import com.privolin.android.widget.WidgetCameraTrigger
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * All screen state lives in this composable. The database, DAOs, settings and photo store are
 * built once and kept across recompositions with remember.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MealsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { MealDatabase.getInstance(context) }
    val mealDao = remember { db.mealDao() }
    val dietPlanDao = remember { db.dietPlanDao() }
    val settingsRepository = remember { SettingsRepository(context) }
    val photoStore = remember { PhotoStore(context) }
    // Null until the settings flow emits, or when no target is set. The summary then shows plain
    // totals and the suggestion treats every target as 0.
    val target by settingsRepository.dailyTarget.collectAsState(initial = null)

    val zone = ZoneId.systemDefault()
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    var showDatePicker by remember { mutableStateOf(false) }
    // These bounds form a half-open range of the selected day in the device's zone. Both ends come
    // from atStartOfDay, so a day with a clock change spans 23 or 25 hours and still includes only
    // its own entries.
    val dayStart = selectedDate.atStartOfDay(zone).toInstant().toEpochMilli()
    val dayEnd = selectedDate.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    // Keyed on selectedDate, so picking a day starts a new query for that day's range. Until the
    // new query emits, the list is briefly empty.
    val entries by remember(selectedDate) { mealDao.observeForRange(dayStart, dayEnd) }
        .collectAsState(initial = emptyList())

    // The default meal type comes from the current time. Every add route, and every plan edit made
    // from review or search, uses whichever type is selected at the moment of saving.
    var addType by remember { mutableStateOf(MealType.suggestedFor(LocalTime.now())) }
    var pendingDelete by remember { mutableStateOf<MealEntry?>(null) }
    // Idle shows the add buttons; Frozen shows the review card, with or without a photo.
    var capture by remember { mutableStateOf<CaptureState>(CaptureState.Idle) }
    // Chooses between the voice/text panel and the search panel; null means neither is open.
    var photoless by remember { mutableStateOf<PhotolessRoute?>(null) }
    var manualOpen by remember { mutableStateOf(false) }
    // Catalogue source picked for the text route; null is the AI option.
    var textSource by remember { mutableStateOf<String?>(null) }
    // The photo attached to the manual form. It is kept separate from the capture flow's photo.
    var manualPhoto by remember { mutableStateOf<File?>(null) }
    var suggestion by remember { mutableStateOf<SuggestFoodResponse?>(null) }
    var suggestFailed by remember { mutableStateOf(false) }
    var preferences by remember { mutableStateOf("") }
    // Plan rows are observed once for the lifetime of the screen and are independent of the
    // selected day.
    val planRows by remember { dietPlanDao.observeAll() }.collectAsState(initial = emptyList())
    // One slot per meal type; should a type have several rows, the newest is its slot.
    val plans = MealType.entries
        .mapNotNull { type -> planRows.filter { it.mealType == type.name }.maxByOrNull { it.updatedAt }?.let { type to it } }
        .toMap()
    // Replaces the whole item list of a slot, so callers pass the full new list, either appended
    // or filtered. The newest row for the type is updated if one exists; otherwise a new row is
    // created.
    fun savePlan(type: MealType, items: List<MealItemDto>) {
        scope.launch { dietPlanDao.upsertAll(listOf(plans[type]?.withItems(items) ?: DietPlanEntry.create(type, items))) }
    }

    // The timestamp is computed once, so every item of one save shares it. An item's own source
    // wins over the fallback source passed in. The inserts run one after another in a single
    // coroutine.
    fun insertAll(items: List<MealItemDto>, date: LocalDate, type: MealType, photoPath: String, source: String?) {
        val epochMs = epochFor(date)
        scope.launch { items.forEach { mealDao.insert(it.toEntry(epochMs, photoPath, type, it.source ?: source)) } }
    }

    // The camera writes into a FileProvider file under cache/meal_photos; the result only says
    // whether it did. The same launcher serves the meal capture and the manual form's photo. Both
    // are saveable: the screen may be composed anew while the camera app is open.
    var pendingPhoto by rememberSaveable { mutableStateOf<String?>(null) }
    // Tells the camera result to attach the photo to the manual form instead of analysing it.
    var photoForManual by rememberSaveable { mutableStateOf(false) }
    // Uploading is set first so the card shows progress. Any failure, whether network or parsing,
    // becomes the upload-failed error. The file stays in the state so the review can still save it
    // or retake.
    fun analyzePhoto(file: File) {
        capture = CaptureState.Frozen(file, FrozenPhase.Uploading)
        scope.launch {
            val phase = runCatching { NetworkModule.api.analyzePhoto(NetworkModule.photoPart(file)) }
                .fold({ it.toPhase() }, { FrozenPhase.Error(context.getString(R.string.meals_upload_failed)) })
            capture = CaptureState.Frozen(file, phase)
        }
    }
    // The branch order matters. The manual check comes before taken, so a cancelled manual photo
    // leaves the form as it was instead of showing the capture error. A null pendingPhoto means no
    // capture was started, and the result is ignored.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = pendingPhoto?.let(::File)
        when {
            file == null -> Unit
            photoForManual -> if (taken) manualPhoto = file
            taken -> analyzePhoto(file)
            else -> capture = CaptureState.Frozen(null, FrozenPhase.Error(context.getString(R.string.meals_capture_failed)))
        }
    }
    // Each shot gets a new timestamped file in the cache. mkdirs makes the folder exist before the
    // camera writes into it. pendingPhoto and photoForManual are set before launch because the
    // result callback reads them.
    fun takePhoto(forManual: Boolean) {
        val file = File(context.cacheDir, "meal_photos/${System.currentTimeMillis()}.jpg")
        file.parentFile?.mkdirs()
        pendingPhoto = file.path
        photoForManual = forManual
        cameraLauncher.launch(FileProvider.getUriForFile(context, "com.privolin.android.fileprovider", file))
    }

    // A widget camera tap opens the capture once and clears the request.
    val cameraRequests by WidgetCameraTrigger.requestCount.collectAsState()
    // The effect restarts whenever the count changes. It only opens the camera while the count is
    // positive, and it calls consume first.
    LaunchedEffect(cameraRequests) {
        if (cameraRequests > 0) {
            WidgetCameraTrigger.consume()
            takePhoto(forManual = false)
        }
    }

    // A text answer has no photo. use_catalogue is true whenever a catalogue source is picked. The
    // language is read from settings at send time, and any failure shows the AI-failed message.
    fun analyzeText(description: String) {
        capture = CaptureState.Frozen(null, FrozenPhase.Uploading)
        scope.launch {
            val phase = runCatching {
                NetworkModule.api.analyzeText(
                    AnalyzeTextRequest(description, settingsRepository.language.first(), use_catalogue = textSource != null),
                )
            }.fold({ it.toPhase() }, { FrozenPhase.Error(context.getString(R.string.meals_source_ai_failed)) })
            capture = CaptureState.Frozen(null, phase)
        }
    }

    // Typing and speech share this text; a recognition result overwrites whatever was typed.
    var voiceText by remember { mutableStateOf("") }
    var voiceUnavailable by remember { mutableStateOf(false) }
    // Only the first recognition result is used. A cancelled or empty result leaves the text
    // unchanged.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { voiceText = it }
    }
    // Launch throws ActivityNotFoundException when no app handles speech recognition. The flag
    // lets VoicePanel say so. A successful launch clears the flag again.
    fun listen() {
        voiceUnavailable = try {
            speechLauncher.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
            false
        } catch (e: ActivityNotFoundException) {
            true
        }
    }

    // Each remaining amount is the target minus what the selected day's entries already hold,
    // floored at 0. With a 2000 kcal target, eating 1450 leaves 550, and eating 2300 leaves 0. The
    // target is taken before the coroutine starts. A failure also clears any earlier suggestion,
    // so stale advice is not shown next to the error.
    fun suggest() {
        suggestFailed = false
        val dayTarget = target
        scope.launch {
            runCatching {
                NetworkModule.api.suggestFood(
                    SuggestFoodRequest(
                        remaining_kcal = ((dayTarget?.kcal ?: 0) - entries.sumOf { it.kcal }).coerceAtLeast(0.0),
                        remaining_protein_g = ((dayTarget?.proteinG ?: 0) - entries.sumOf { it.proteinG }).coerceAtLeast(0.0),
                        remaining_fat_g = ((dayTarget?.fatG ?: 0) - entries.sumOf { it.fatG }).coerceAtLeast(0.0),
                        remaining_carbs_g = ((dayTarget?.carbsG ?: 0) - entries.sumOf { it.carbsG }).coerceAtLeast(0.0),
                        remaining_fiber_g = ((dayTarget?.fiberG ?: 0) - entries.sumOf { it.fiberG }).coerceAtLeast(0.0),
                        preferences = preferences.ifBlank { null },
                        lang = settingsRepository.language.first(),
                    ),
                )
            }.onSuccess { suggestion = it }.onFailure { suggestion = null; suggestFailed = true }
        }
    }

    // The whole screen scrolls as one column, and the dialogs below are drawn outside it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(text = stringResource(R.string.meals_title), style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(16.dp))
        DateStrip(selectedDate = selectedDate, onSelect = { selectedDate = it }, onOpenCalendar = { showDatePicker = true })
        Spacer(modifier = Modifier.height(12.dp))
        DaySummaryCard(entries, target)

        Spacer(modifier = Modifier.height(16.dp))
        Text(stringResource(R.string.meals_add_sheet_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.meals_add_type_desc),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The selected chip sets addType, which capture, voice, search, manual and plan saves all
        // read.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MealType.entries.forEach { type ->
                FilterChip(
                    selected = type == addType,
                    onClick = { addType = type },
                    label = { Text(stringResource(type.labelRes)) },
                    colors = ironFilterChipColors(),
                    border = ironFilterChipBorder(type == addType),
                )
            }
        }
        // The review card takes precedence over the panels. A text answer therefore replaces the
        // voice panel while photoless stays set. Saving clears both, but cancelling clears only
        // capture, so the voice panel comes back with its text.
        val frozen = capture as? CaptureState.Frozen
        when {
            // Saving copies the photo out of the cache through PhotoStore; with no photo the path
            // is empty. The current textSource is the fallback source only when there is no photo.
            // The date and type are read when saving, not when capturing.
            frozen != null -> CaptureCard(
                state = frozen,
                onRetake = { takePhoto(forManual = false) },
                onCancel = { capture = CaptureState.Idle },
                onSave = { items ->
                    val photoPath = frozen.photoFile?.let { photoStore.persist(it) } ?: ""
                    insertAll(items, selectedDate, addType, photoPath, if (frozen.photoFile == null) textSource else null)
                    capture = CaptureState.Idle
                    photoless = null
                },
                onAddToPlan = { items -> savePlan(addType, plans[addType]?.items.orEmpty() + items) },
            )
            // Submitting sends the current text, whether typed or spoken, through analyzeText.
            photoless == PhotolessRoute.VOICE -> VoicePanel(
                text = voiceText,
                onText = { voiceText = it },
                onListen = ::listen,
                voiceUnavailable = voiceUnavailable,
                source = textSource,
                onSource = { textSource = it },
                onSubmit = { analyzeText(voiceText) },
                onCancel = { photoless = null },
            )
            // A picked item skips the network: it is wrapped as a one-item analysis and goes
            // straight to review.
            photoless == PhotolessRoute.SEARCH -> SearchPanel(
                mealType = addType,
                loadFrequent = { mealDao.recentForType(it.name) },
                onPick = { item -> capture = CaptureState.Frozen(null, FrozenPhase.Review(item.asAnalysis())) },
                onAddToPlan = { item -> savePlan(addType, plans[addType]?.items.orEmpty() + item) },
                onCancel = { photoless = null },
            )
            // A manual entry has no fallback source. The form's image URL replaces the one the
            // item carries.
            manualOpen -> ManualForm(
                photo = manualPhoto,
                onTakePhoto = { takePhoto(forManual = true) },
                onRemovePhoto = { manualPhoto = null },
                onSave = { item, photo, imageUrl ->
                    val photoPath = photo?.let { photoStore.persist(it) } ?: ""
                    val epochMs = epochFor(selectedDate)
                    mealDao.insert(item.toEntry(epochMs, photoPath, addType, null).copy(imageUrl = imageUrl))
                    manualOpen = false
                    manualPhoto = null
                },
                onCancel = { manualOpen = false },
            )
            else -> {
                // Shown only when no capture, panel or form is open.
                Spacer(modifier = Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { takePhoto(forManual = false) }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.meals_take_photo))
                    }
                    Button(onClick = { photoless = PhotolessRoute.VOICE }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.meals_enter_voice))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { photoless = PhotolessRoute.SEARCH }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.meals_search_food))
                    }
                    Button(onClick = { manualOpen = true }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.meals_add_manual))
                    }
                }
            }
        }

        // Rows are matched to groups by the stored enum name that toEntry writes.
        MealType.entries.forEach { type ->
            MealGroup(type, entries.filter { it.mealType == type.name }, onDelete = { pendingDelete = it })
        }

        Spacer(modifier = Modifier.height(16.dp))
        GlassCard {
            Text(stringResource(R.string.meals_suggest_title), style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = preferences,
                onValueChange = { preferences = it },
                label = { Text(stringResource(R.string.meals_suggest_preferences_hint)) },
                colors = pillTextFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            suggestion?.let {
                Text(it.food, style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.meals_suggest_grams_kcal, it.grams.roundToInt(), it.kcal.roundToInt()))
                Text(it.reason, style = MaterialTheme.typography.bodySmall)
            }
            if (suggestFailed) Text(stringResource(R.string.meals_suggest_failed), color = MaterialTheme.colorScheme.error)
            // Once a suggestion exists, the label changes to the ask-again text.
            Button(onClick = ::suggest) {
                Text(stringResource(if (suggestion == null) R.string.meals_suggest_button else R.string.meals_suggest_again_button))
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        // Removal filters the slot by position, and the slot must exist because the section only
        // lists items of existing slots. Applying inserts the plan's items for the chosen date
        // with no photo and no fallback source.
        DietPlanSection(
            plans = plans,
            onRemove = { type, index -> savePlan(type, plans[type]!!.items.filterIndexed { i, _ -> i != index }) },
            onApply = { type, date -> insertAll(plans[type]?.items.orEmpty(), date, type, "", null) },
        )
    }

    // The delete runs in the background while the dialog closes at once. softDelete receives only
    // the row id.
    pendingDelete?.let { entry ->
        GlassDialog(onDismissRequest = { pendingDelete = null }) {
            Text(stringResource(R.string.meals_delete_confirm_title), style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Text(stringResource(R.string.meals_delete_confirm_message, entry.food))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { pendingDelete = null }) { Text(stringResource(R.string.meals_cancel)) }
                TextButton(onClick = {
                    scope.launch { mealDao.softDelete(entry.id) }
                    pendingDelete = null
                }) { Text(stringResource(R.string.meals_delete)) }
            }
        }
    }

    // The picker works in UTC days, as on the Water screen.
    if (showDatePicker) {
        // The picker keeps UTC midnight, so the date is converted through UTC both ways. Using
        // local midnight in UTC+2 would give 22:00 UTC the day before, and the picker would then
        // highlight the wrong date.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { selectedDate = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    showDatePicker = false
                }) { Text(stringResource(R.string.meals_ok)) }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text(stringResource(R.string.meals_cancel)) } },
        ) { DatePicker(state = pickerState) }
    }
}

/**
 * This is the shared card container for this screen and the diet plan section, with padded, evenly
 * spaced content.
 */
@Composable
internal fun GlassCard(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().glassSurface()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

/**
 * Each nutrient is summed before rounding, so small values still add up. A null target shows
 * totals without goals.
 */
@Composable
private fun DaySummaryCard(entries: List<MealEntry>, target: com.privolin.android.settings.DailyTarget?) {
    val kcal = entries.sumOf { it.kcal }.roundToInt()
    val protein = entries.sumOf { it.proteinG }.roundToInt()
    val fat = entries.sumOf { it.fatG }.roundToInt()
    val carbs = entries.sumOf { it.carbsG }.roundToInt()
    val fiber = entries.sumOf { it.fiberG }.roundToInt()
    GlassCard {
        Text(stringResource(R.string.meals_daily_summary), style = MaterialTheme.typography.titleMedium)
        if (target == null) {
            Text(stringResource(R.string.meals_kcal_only, kcal))
            Text(stringResource(R.string.meals_macros_compact, protein, fat, carbs, fiber))
        } else {
            Text(stringResource(R.string.meals_kcal_of_target, kcal, target.kcal))
            Text(stringResource(R.string.meals_macros_line, protein, target.proteinG, fat, target.fatG, carbs, target.carbsG))
            Text(stringResource(R.string.meals_micros_line, fiber, target.fiberG))
        }
    }
}

/**
 * Shows the type's kcal total in the header. The macro line appears only when the group has
 * entries.
 */
@Composable
private fun MealGroup(type: MealType, entries: List<MealEntry>, onDelete: (MealEntry) -> Unit) {
    Spacer(modifier = Modifier.height(12.dp))
    GlassCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(type.labelRes), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.meals_kcal_only, entries.sumOf { it.kcal }.roundToInt()))
        }
        if (entries.isEmpty()) {
            Text(
                stringResource(R.string.meals_section_empty),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Text(
                stringResource(
                    R.string.meals_macros_compact,
                    entries.sumOf { it.proteinG }.roundToInt(),
                    entries.sumOf { it.fatG }.roundToInt(),
                    entries.sumOf { it.carbsG }.roundToInt(),
                    entries.sumOf { it.fiberG }.roundToInt(),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        entries.forEach { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.meals_entry_line, entry.food, entry.grams.roundToInt(), entry.kcal.roundToInt()),
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { onDelete(entry) }) {
                    Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.meals_delete_desc))
                }
            }
        }
    }
}

/** Today's meals take the clock; a backdated one lands at noon, clear of either midnight. */
internal fun epochFor(date: LocalDate): Long =
    if (date == LocalDate.now()) System.currentTimeMillis()
    else date.atTime(LocalTime.NOON).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * An answer counts as not food only when it carries the NOT_FOOD marker and has no items; anything
 * else goes to review.
 */
internal fun AnalyzeResponse.toPhase(): FrozenPhase =
    if (food == PrivoLinApi.NOT_FOOD && items.isEmpty()) FrozenPhase.NotFood else FrozenPhase.Review(this)

/** The review's items; an answer without items is one item of its own totals. */
internal val AnalyzeResponse.reviewItems: List<MealItemDto>
    get() = items.ifEmpty { listOf(MealItemDto(food, grams, kcal, macros, micros)) }

/**
 * The totals equal the single item, and items holds that item, so reviewItems gives back exactly
 * this item.
 */
internal fun MealItemDto.asAnalysis() = AnalyzeResponse(food, grams, kcal, macros, micros, listOf(this))

/** This item at a portion of [portionGrams]: kcal, macros and micros scale with the grams. */
internal fun MealItemDto.scaledTo(portionGrams: Double): MealItemDto {
    // The factor is new grams over old grams. For a 200 g, 300 kcal item scaled to 150 g, the
    // factor is 0.75, giving 225 kcal. At 0 grams the factor is 1, so only grams changes.
    val factor = if (grams > 0) portionGrams / grams else 1.0
    return copy(
        grams = portionGrams,
        kcal = kcal * factor,
        macros = MacrosDto(macros.protein_g * factor, macros.fat_g * factor, macros.carbs_g * factor),
        micros = MicrosDto(micros.fiber_g * factor, micros.sugar_g * factor, micros.net_carbs_g * factor),
    )
}

/**
 * This is the reverse of toEntry: it rebuilds the nested macros and micros from the flat columns
 * and keeps source and imageUrl.
 */
internal fun MealEntry.toItem() = MealItemDto(
    food, grams, kcal, MacrosDto(proteinG, fatG, carbsG), MicrosDto(fiberG, sugarG, netCarbsG),
    source = source, image_url = imageUrl,
)

/**
 * The macros and micros are flattened into columns. The meal type is stored as its enum name,
 * which the screen's filters compare against.
 */
internal fun MealItemDto.toEntry(epochMs: Long, photoPath: String, type: MealType, source: String?) = MealEntry(
    epochMs = epochMs,
    food = food,
    grams = grams,
    kcal = kcal,
    proteinG = macros.protein_g,
    fatG = macros.fat_g,
    carbsG = macros.carbs_g,
    fiberG = micros.fiber_g,
    sugarG = micros.sugar_g,
    netCarbsG = micros.net_carbs_g,
    photoPath = photoPath,
    mealType = type.name,
    source = source,
    imageUrl = image_url,
)
