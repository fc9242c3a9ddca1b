package com.privolin.android.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.time.LocalTime
import kotlin.math.min

/**
 * Widget face: a time-of-day sky card with two nested rounded-rect progress rings —
 * OUTER = calories eaten, INNER = hydration. A ring that passes its target shifts toward
 * its alert colour and draws a thinner overshoot lap on top. When both rings are empty a
 * soft halo sits behind the microphone glyph; a camera glyph sits to the right.
 *
 * Sized to the given pixel bounds so the card and rings scale edge to edge.
 */
object WidgetFace {

    // ── Palette ──────────────────────────────────────────────────────────────
    private const val KCAL_FULL = 0xFFFF8A3D.toInt()   // orange
    private const val KCAL_OVER = 0xFFFF3B30.toInt()   // red / alert
    private const val WATER_FULL = 0xFF4FC3F7.toInt()  // light blue
    private const val WATER_OVER = 0xFF2979FF.toInt()  // blue
    private const val TRACK_COLOR = 0x2EFFFFFF          // faint white track
    private const val GLYPH_COLOR = 0xFFFFFFFF.toInt()
    private const val OVER_RAMP = 0.5f           // 50% past target → full alert colour

    // Sky gradient by time of day.
    private fun skyColors(now: LocalTime): Pair<Int, Int> = when (now.hour) {
        in 5..9 -> 0xFF241640.toInt() to 0xFF7E4126.toInt()    // dawn
        in 10..16 -> 0xFF0C2A34.toInt() to 0xFF1B5A61.toInt() // day
        in 17..21 -> 0xFF321741.toInt() to 0xFF6E2838.toInt() // evening
        else -> 0xFF0B111E.toInt() to 0xFF17243B.toInt()      // night
    }

    /** Renders the ring card and glyphs at [widthPx] × [heightPx]. */
    fun render(
        widthPx: Int,
        heightPx: Int,
        kcal: Int,
        kcalTarget: Int?,
        waterMl: Int,
        waterTargetMl: Int?,
        now: LocalTime = LocalTime.now(),
    ): Bitmap {
        val w = widthPx.toFloat()
        val h = heightPx.toFloat()
        // Proportions key off the shorter side.
        val s = min(w, h)
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Proportions use the shorter side, so on a non-square bitmap the corners and strokes stay
        // the same size along both axes.
        val corner = s * 0.30f
        drawSky(canvas, w, h, corner, now)

        // OUTER = kcal, INNER = water. Both share the card centre; the inner ring is inset
        // so its outer edge sits `gap` away from the outer ring's inner edge.
        val sw = s * 0.09f
        val swIn = s * 0.06f
        val inset = s * 0.09f
        val gap = s * 0.05f
        val rectK = RectF(inset, inset, w - inset, h - inset)
        // Inner ring inset = outer inset + half the outer stroke + gap + half the inner stroke, so
        // the stroke edges sit exactly `gap` apart. Example: s = 200 gives 18 + 9 + 10 + 6 = 43
        // px.
        val mIn = inset + sw / 2f + gap + swIn / 2f
        val rectW = RectF(mIn, mIn, w - mIn, h - mIn)

        val kcalProg = progress(kcal, kcalTarget)
        val waterProg = progress(waterMl, waterTargetMl)

        drawRectRing(
            canvas, rectK, cornerRadius = corner * 0.82f, strokeWidth = sw,
            progress = kcalProg, color = rampColor(kcalProg, KCAL_FULL, KCAL_OVER),
        )
        drawRectRing(
            canvas, rectW, cornerRadius = corner * 0.60f, strokeWidth = swIn,
            progress = waterProg, color = rampColor(waterProg, WATER_FULL, WATER_OVER),
        )

        // The halo shows only when neither ring has progress. Negative progress also counts as
        // empty here, matching the early return in drawRectRing.
        if (kcalProg <= 0f && waterProg <= 0f) drawHalo(canvas, s, w * 0.28f, h * 0.5f)
        drawMic(canvas, s, w * 0.28f, h * 0.5f)
        // The camera is drawn at 86% of the shared scale, so it comes out slightly smaller than
        // the microphone.
        drawCamera(canvas, s * 0.86f, w * 0.76f, h * 0.42f)
        return bmp
    }

    /**
     * A missing or non-positive target yields 0 instead of dividing by zero, so that ring shows
     * only its track. The result is unclamped and may exceed 1 or go negative.
     */
    private fun progress(value: Int, target: Int?): Float =
        if (target == null || target <= 0) 0f else value.toFloat() / target

    private fun rampColor(progress: Float, full: Int, over: Int): Int = when {
        progress <= 1f -> full
        else -> lerpColor(full, over, ((progress - 1f) / OVER_RAMP).coerceIn(0f, 1f))
    }

    /**
     * Blends each RGB channel separately; the result is always fully opaque, so any alpha on
     * either input is dropped.
     */
    private fun lerpColor(from: Int, to: Int, t: Float): Int = Color.rgb(
        (Color.red(from) + (Color.red(to) - Color.red(from)) * t).toInt(),
        (Color.green(from) + (Color.green(to) - Color.green(from)) * t).toInt(),
        (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t).toInt(),
    )

    // ── Sky backdrop ─────────────────────────────────────────────────────────
    private fun drawSky(canvas: Canvas, w: Float, h: Float, corner: Float, now: LocalTime) {
        val (top, bottom) = skyColors(now)
        val card = Path().apply {
            addRoundRect(0f, 0f, w, h, corner, corner, Path.Direction.CW)
        }
        // Diagonal base gradient.
        canvas.drawPath(card, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, w, h, top, bottom, Shader.TileMode.CLAMP)
        })
        // Soft radial highlight toward the top-left, clipped to the card.
        canvas.save()
        // Clipping keeps the radial highlight inside the rounded corners. save/restore removes the
        // clip before the rim is drawn.
        canvas.clipPath(card)
        canvas.drawPath(card, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                w * 0.25f, h * 0.15f, minOf(w, h) * 1.4f,
                intArrayOf(0x33FFFFFF, 0x00FFFFFF),
                floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
            )
        })
        canvas.restore()
        // Thin outer rim, inset by half its stroke.
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = minOf(w, h) * 0.010f
            color = 0x33FFFFFF
        }
        // A stroke is centred on its path, so insetting by half the width keeps the whole rim
        // inside the bitmap instead of clipping its outer half.
        val inset = rim.strokeWidth / 2f
        canvas.drawRoundRect(RectF(inset, inset, w - inset, h - inset), corner, corner, rim)
    }

    // ── Rect progress ring ───────────────────────────────────────────────────
    /** Draws the track, then the progress along the rounded-rect outline; overshoot adds a thinner second lap. */
    private fun drawRectRing(
        canvas: Canvas,
        rect: RectF,
        cornerRadius: Float,
        strokeWidth: Float,
        progress: Float,
        color: Int,
    ) {
        val rr = Path().apply {
            addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            this.color = TRACK_COLOR
        }
        canvas.drawPath(rr, paint)
        // The track is always drawn, even when progress is zero or negative; only the coloured
        // laps are skipped.
        if (progress <= 0f) return

        // The path is measured as closed, so the length includes the closing edge and a full lap
        // traces the entire outline.
        val pm = PathMeasure(rr, true)
        val len = pm.length

        fun lap(fraction: Float, width: Float, laidColor: Int) {
            val seg = Path()
            // The segment always starts at distance 0, so every lap begins at the same point on
            // the outline; fractions are clamped, so a second overshoot lap (progress above 2)
            // never wraps past one full loop.
            pm.getSegment(0f, fraction.coerceIn(0f, 1f) * len, seg, true)
            paint.strokeWidth = width
            paint.color = laidColor
            canvas.drawPath(seg, paint)
        }

        // The main lap is capped at one full loop; anything past the target is drawn only by the
        // thinner overshoot lap. Example: progress 1.3 gives a full lap plus a 30% overshoot lap.
        lap(progress.coerceAtMost(1f), strokeWidth, color)

        if (progress > 1f) {
            // The overshoot lap is 45% of the ring width and mixes the ramped colour 45% toward
            // white, so it stays visible on top of the full lap it overlaps.
            lap(progress - 1f, strokeWidth * 0.45f, lerpColor(color, 0xFFFFFFFF.toInt(), 0.45f))
        }
    }

    private fun drawHalo(canvas: Canvas, s: Float, cx: Float, cy: Float) {
        canvas.drawCircle(cx, cy, s * 0.34f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(cx, cy, s * 0.34f, intArrayOf(0x00FFFFFF, 0x2BFFFFFF, 0x00FFFFFF), floatArrayOf(0f, 0.62f, 1f), Shader.TileMode.CLAMP)
        })
    }

    // ── Glyphs, drawn in white ──────────────────────────────────────────────
    private fun drawMic(canvas: Canvas, s: Float, cx: Float, cy: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GLYPH_COLOR
            style = Paint.Style.STROKE
            strokeWidth = s * 0.034f
            strokeCap = Paint.Cap.ROUND
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GLYPH_COLOR }
        val head = s * 0.135f
        val hl = cx - head / 2; val ht = cy - s * 0.185f; val hh = s * 0.215f
        canvas.drawRoundRect(RectF(hl, ht, hl + head, ht + hh), head / 2, head / 2, fill)
        val r = s * 0.135f
        val cyc = ht + hh * 0.62f
        canvas.drawArc(RectF(cx - r, cyc - r, cx + r, cyc + r), 0f, 180f, false, paint)
        val stemT = cyc + r; val stemB = stemT + s * 0.058f
        canvas.drawPath(Path().apply { moveTo(cx, stemT); lineTo(cx, stemB) }, paint)
        val bw = s * 0.150f
        // The base is a filled capsule as thick as the stroke and centred on the stem's lower end,
        // so the two meet without a gap.
        canvas.drawRoundRect(RectF(cx - bw / 2, stemB - paint.strokeWidth / 2, cx + bw / 2, stemB + paint.strokeWidth / 2),
            paint.strokeWidth / 2, paint.strokeWidth / 2, fill)
    }

    private fun drawCamera(canvas: Canvas, s: Float, cx: Float, cy: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GLYPH_COLOR
            style = Paint.Style.STROKE
            strokeWidth = s * 0.034f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val bw = s * 0.34f; val bh = s * 0.24f
        val bl = cx - bw / 2; val bt = cy - s * 0.05f
        canvas.drawRoundRect(RectF(bl, bt, bl + bw, bt + bh), s * 0.030f, s * 0.030f, paint)
        val bumpW = s * 0.12f; val bumpH = s * 0.045f
        canvas.drawRoundRect(RectF(cx - bumpW / 2, bt - bumpH, cx + bumpW / 2, bt + s * 0.01f), s * 0.015f, s * 0.015f, paint)
        val lr = s * 0.062f; val lcy = bt + bh / 2
        canvas.drawCircle(cx, lcy, lr, paint)
        canvas.drawCircle(cx, lcy, lr * 0.45f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GLYPH_COLOR })
    }
}
