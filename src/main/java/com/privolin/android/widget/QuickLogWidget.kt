/*
 * Renders a home-screen widget from today's diary data and keeps it current. When an update
 * arrives, the provider reads today's calorie and water totals and targets off the main thread
 * into a Today snapshot. It then builds one RemoteViews per widget ID: a bitmap face plus two tap
 * targets. Any code can call refresh to trigger that same update path through a broadcast.
 */
package com.privolin.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.privolin.android.MainActivity
import com.privolin.android.R
import com.privolin.android.diary.MealDatabase
import com.privolin.android.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * Home-screen widget showing today's calories and water as one bitmap drawn by
 * [WidgetFace], with tap targets for voice capture and the camera.
 */
class QuickLogWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync keeps the broadcast alive past onUpdate's return so the database reads can
        // finish.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Data is read once and shared by every widget ID, so all placed widgets show the
                // same numbers.
                val today = readToday(context)
                for (id in appWidgetIds) {
                    manager.updateAppWidget(id, buildViews(context, today))
                }
            } finally {
                // In finally, so the broadcast is released even if reading or rendering throws.
                pending.finish()
            }
        }
    }

    /** Today's totals and targets rendered on the widget face. */
    private data class Today(
        val kcal: Int,
        val kcalTarget: Int?,
        val waterMl: Int,
        val waterTargetMl: Int?,
    )

    companion object {
        /** Bitmap size of the rendered face, in pixels. */
        private const val FACE_W_PX = 480
        private const val FACE_H_PX = 240

        /** Requests an immediate re-render of all placed widgets. */
        fun refresh(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, QuickLogWidget::class.java))
            // With no placed widgets, no broadcast is sent.
            if (ids.isEmpty()) return
            // The explicit component and ACTION_APPWIDGET_UPDATE route this back into onUpdate
            // with the current IDs.
            val intent = Intent(context, QuickLogWidget::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            context.sendBroadcast(intent)
        }

        private suspend fun readToday(context: Context): Today {
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            // Each bound is computed from its own midnight, so a daylight-saving day spans 23 or
            // 25 hours rather than a fixed 24.
            val startMs = today.atStartOfDay(zone).toInstant().toEpochMilli()
            val endMs = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            val db = MealDatabase.getInstance(context)
            val settings = SettingsRepository(context)
            // first() takes one snapshot of the flow. Rounding happens after summing, so 350.4 +
            // 120.3 = 470.7 shows as 471.
            val kcal = db.mealDao().observeForRange(startMs, endMs).first().sumOf { it.kcal }.roundToInt()
            // Stays null when no daily target is stored, which the face receives as a missing
            // target.
            val kcalTarget = settings.dailyTarget.first()?.kcal
            val waterMl = db.waterDao().observeForRange(startMs, endMs).first().sumOf { it.amountMl }
            val waterTargetMl = settings.waterTargetMl.first()
            return Today(kcal, kcalTarget, waterMl, waterTargetMl)
        }

        private fun buildViews(context: Context, today: Today): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_quick_log)

            // The face: one bitmap rendered at a fixed pixel size.
            views.setImageViewBitmap(
                R.id.widget_face,
                WidgetFace.render(
                    FACE_W_PX,
                    FACE_H_PX,
                    today.kcal,
                    today.kcalTarget,
                    today.waterMl,
                    today.waterTargetMl,
                ),
            )

            // The mic tap opens voice capture in a fresh task.
            val micLaunch = Intent(context, VoiceCaptureActivity::class.java)
                .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
            // Request codes 0 and 1 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
            // refreshes their extras on each rebuild.
            views.setOnClickPendingIntent(
                R.id.widget_tap_mic,
                PendingIntent.getActivity(
                    context,
                    0,
                    micLaunch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )

            // The camera tap opens MainActivity with the camera extra set.
            val cameraPending = PendingIntent.getActivity(
                context,
                1,
                Intent(context, MainActivity::class.java).apply {
                    // CLEAR_TOP reuses an existing MainActivity in the task instead of stacking a
                    // new one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    // This extra is the only thing that distinguishes the camera tap from a plain
                    // MainActivity launch.
                    putExtra("open_camera", true)
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            views.setOnClickPendingIntent(R.id.widget_tap_camera, cameraPending)
            return views
        }
    }
}
