// Stand-in for the backend's food knowledge, part of the backend stub (see BackendStub.kt).
// Recognising food in a photo and understanding free text can't be had here, so this is a plain
// stand-in: text is split into parts (",", ";", "+", and, with, и) and each part is matched against
// the catalogue (catalogue.json plus added products) by name, with its amount (a number with g/г,
// kg/кг, ml/мл, l/л; a bare number counts portions; none means one portion). Voice routing tells
// diet-plan ("рацион", "diet plan"), water, weight and meal phrases apart the same way, with the
// meal words of MealType and the day words of RelativeDate. A photo is answered from the bytes:
// one that is no image, or an image of (almost) one colour, is no food; any other picks a
// catalogue food and portion from the SHA-256 of its bytes.
package com.privolin.stub

import com.privolin.android.diary.MealType
import com.privolin.android.diary.RelativeDate
import com.privolin.android.network.PrivoLinApi
import com.privolin.android.network.dto.*
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import javax.imageio.ImageIO
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
class Food(
    val id: Long, val name: String, val name_ru: String = name, val match: List<String>,
    val kcal: Double, val protein: Double, val fat: Double, val carbs: Double,
    val fiber: Double = 0.0, val sugar: Double = 0.0, val portion: Double = 100.0,
    val source: String = "catalogue", val image_url: String? = null,
)

@Serializable
private class Catalogue(val foods: List<Food>)

class FoodStandIn(file: File, private val imageUrl: (Food) -> String?) {
    val foods = Json { ignoreUnknownKeys = true }.decodeFromString<Catalogue>(file.readText()).foods.toMutableList()
    private val amount = Regex("""(?U)(\d+(?:[.,]\d+)?)\s*(kg|кг|g|гр|г|ml|мл|l|л)?\b""")
    private val parts = Regex("""(?U),(?!\d)|;|\+|\band\b|\bwith\b|\bи\b""")

    fun add(r: AddFoodProductRequest): Long = (1000L + foods.size).also { id ->
        foods += Food(id, r.name, match = listOf(r.name.lowercase()), kcal = r.kcal_100g, protein = r.protein_100g,
            fat = r.fat_100g, carbs = r.carbs_100g, sugar = r.sugar_100g ?: 0.0, source = r.shop ?: "catalogue", image_url = r.image_url)
    }

    private fun find(text: String): Food? =
        foods.flatMap { f -> f.match.map { it to f } }.filter { it.first in text }.maxByOrNull { it.first.length }?.second

    private fun number(m: MatchResult?) = m?.groupValues?.get(1)?.replace(',', '.')?.toDouble()

    /** The catalogue foods a text names, each with its grams. */
    private fun parse(text: String): List<Pair<Food, Double>> = text.lowercase().split(parts).mapNotNull { part ->
        val food = find(part) ?: return@mapNotNull null
        val m = amount.find(part)
        val n = number(m) ?: return@mapNotNull food to food.portion
        food to when (m!!.groupValues[2]) { "" -> n * food.portion; "kg", "кг", "l", "л" -> n * 1000; else -> n }
    }

    private fun Double.r() = (this * 10).roundToInt() / 10.0

    fun item(f: Food, grams: Double, lang: String, source: String = f.source): MealItemDto {
        val k = grams / 100
        return MealItemDto(if (lang == "ru") f.name_ru else f.name, grams.r(), (f.kcal * k).r(),
            MacrosDto((f.protein * k).r(), (f.fat * k).r(), (f.carbs * k).r()),
            MicrosDto((f.fiber * k).r(), (f.sugar * k).r(), ((f.carbs - f.fiber) * k).r()),
            source, if (source == "ai") null else f.image_url ?: imageUrl(f))
    }

    private fun analyzed(items: List<MealItemDto>) = AnalyzeResponse(
        items.joinToString { it.food }.ifEmpty { PrivoLinApi.NOT_FOOD }, items.sumOf { it.grams }.r(), items.sumOf { it.kcal }.r(),
        MacrosDto(items.sumOf { it.macros.protein_g }.r(), items.sumOf { it.macros.fat_g }.r(), items.sumOf { it.macros.carbs_g }.r()),
        MicrosDto(items.sumOf { it.micros.fiber_g }.r(), items.sumOf { it.micros.sugar_g }.r(), items.sumOf { it.micros.net_carbs_g }.r()),
        items,
    )

    fun analyzeText(r: AnalyzeTextRequest) =
        analyzed(parse(r.description).map { (f, g) -> item(f, g, r.lang, if (r.use_catalogue) f.source else "ai") })

    fun analyzePhoto(bytes: ByteArray): AnalyzeResponse {
        val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return analyzed(emptyList())
        val lum = (0 until 16).flatMap { i -> (0 until 16).map { j -> img.getRGB(i * img.width / 16, j * img.height / 16) } }
            .map { (it shr 16 and 255) + (it shr 8 and 255) + (it and 255) }
        if (lum.max() - lum.min() < 24) return analyzed(emptyList())
        val h = MessageDigest.getInstance("SHA-256").digest(bytes).map { it.toInt() and 255 }
        val f = foods[h[0] % foods.size]
        return analyzed(listOf(item(f, (f.portion * (0.5 + h[1] / 255.0) / 10).roundToInt() * 10.0, "en", "ai")))
    }

    fun search(r: SearchFoodRequest): SearchFoodResponse {
        val q = r.query.trim().lowercase()
        if (q.isEmpty()) return SearchFoodResponse(emptyList())
        return SearchFoodResponse(foods.filter { f ->
            q in f.name.lowercase() || q in f.name_ru.lowercase() || f.match.any { it in q || q in it }
        }.map { item(it, it.portion, "en") })
    }

    fun lookup(r: FoodLookupRequest) = FoodLookupResponse(r.names.map { name ->
        find(name.lowercase())?.let { FoodLookupItem(name, it.source, it.image_url ?: imageUrl(it), it.name) } ?: FoodLookupItem(name)
    })

    /** The food whose portion, cut to the kcal left, covers most of the missing fibre; fewest kcal on a tie. */
    fun suggest(r: SuggestFoodRequest): SuggestFoodResponse {
        val pref = r.preferences?.lowercase().orEmpty()
        val pool = foods.filter { f -> f.match.any { it in pref } }.ifEmpty { foods }.filter { it.kcal > 0 }
        val (f, g) = pool.map { f -> f to maxOf(10.0, floor(minOf(f.portion, r.remaining_kcal * 100 / f.kcal) / 10) * 10) }
            .maxWith(compareBy({ minOf(it.first.fiber * it.second / 100, r.remaining_fiber_g) }, { -it.first.kcal * it.second }))
        val i = item(f, g, r.lang)
        val reason = if (r.lang == "ru") "%s, %.0f г: %.1f г клетчатки из недостающих %.1f г, %.0f ккал из оставшихся %.0f ккал."
            else "%s, %.0f g: %.1f g of the %.1f g fibre still missing, %.0f kcal of the %.0f kcal left."
        return SuggestFoodResponse(i.food, i.grams, i.kcal, i.macros, i.micros.fiber_g, String.format(java.util.Locale.US,
            reason, i.food, g, i.micros.fiber_g, r.remaining_fiber_g, i.kcal, r.remaining_kcal))
    }

    fun voice(r: VoiceEntryRequest): VoiceEntryResponse {
        val t = r.text.lowercase()
        val now = runCatching { LocalDateTime.parse(r.now_iso) }.getOrNull()
        val day = now?.let { RelativeDate.detectIn(t, it.toLocalDate()) }
        val at = now?.let { n -> (day?.let { n.with(it) } ?: n).toString() }
        val m = amount.find(t)
        val n = number(m)
        val unit = m?.groupValues?.get(2).orEmpty()
        return when {
            "рацион" in t || "diet plan" in t -> VoiceEntryResponse("diet_plan", at_iso = at,
                diet_plan = VoiceDietPlanDto((day ?: now?.toLocalDate())?.toString(), MealType.detectIn(t)?.name))
            "water" in t || "вод" in t -> VoiceEntryResponse("water", water_ml = n?.let { if (unit == "l" || unit == "л") it * 1000 else it } ?: 250.0, at_iso = at)
            n != null && (listOf("weigh", "вес", "вешу").any { it in t } || (unit in listOf("kg", "кг") && find(t) == null)) ->
                VoiceEntryResponse("weight", weight_kg = if (unit == "g" || unit == "г") n / 1000 else n, at_iso = at)
            else -> {
                val a = analyzed(parse(t).map { (f, g) -> item(f, g, r.lang) })
                if (a.items.isEmpty()) VoiceEntryResponse("unknown")
                else VoiceEntryResponse("meal", at_iso = at,
                    meal = VoiceMealDto(a.food, a.grams, a.kcal, a.macros, a.micros, MealType.detectIn(t)?.name, a.items))
            }
        }
    }
}
