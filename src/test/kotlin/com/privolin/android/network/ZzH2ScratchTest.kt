package com.privolin.android.network

import com.privolin.android.TestSupport
import com.privolin.android.network.dto.*
import java.io.File
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Temporary scratch check of the stub (H2), deleted after use.
@RunWith(RobolectricTestRunner::class)
class ZzH2ScratchTest {
    @After fun tearDown() = TestSupport.stopStub()

    @Test fun all() = runBlocking {
        val stub = TestSupport.startStub(7)
        TestSupport.signIn()
        val api = NetworkModule.api
        println("ME " + api.me())
        stub.pageSize = 2
        val e = (1..5).map { SyncEntryDto("u$it", "water", 1000L * it, 10L * it, false, """{"amountMl":250}""") }
        var r = api.syncDiary(SyncRequest(0, e)); println("SYNC1 ${r.entries.map { it.uuid }} ${r.server_time} ${r.has_more}")
        while (r.has_more) { r = api.syncDiary(SyncRequest(r.server_time, emptyList())); println("SYNC ${r.entries.map { it.uuid }} ${r.server_time} ${r.has_more}") }
        r = api.syncDiary(SyncRequest(r.server_time, listOf(e[0].copy(updated_at = 5), e[1].copy(updated_at = 99, deleted = true))))
        println("SYNC LWW ${r.entries}")
        println("INGEST " + api.ingestHealth(HealthIngestRequest(listOf(WorkoutDto("2024-01-01T10:00:00Z", "2024-01-01T11:00:00Z", "running", 3600, source = "x", hr_samples = listOf(HrSampleDto("t", 120), HrSampleDto("t2", 130)))))))
        println("RECENT " + api.recentWorkouts())
        val f = File.createTempFile("photo", ".png"); f.writeBytes(TestSupport.photo(true))
        val up = api.uploadMealPhoto(NetworkModule.photoPart(f)); println("UPLOAD $up ${URL(up.image_url).readBytes().size} vs ${f.length()}")
        println("PHOTO food " + api.analyzePhoto(NetworkModule.photoPart(f)))
        f.writeBytes(TestSupport.photo(false)); println("PHOTO blank " + api.analyzePhoto(NetworkModule.photoPart(f)))
        f.writeBytes("hello".toByteArray()); println("PHOTO junk " + api.analyzePhoto(NetworkModule.photoPart(f)))
        println("TEXT " + api.analyzeText(AnalyzeTextRequest("200 g buckwheat, 2 eggs and 1,5 кг яблок", "en")))
        println("TEXT ru " + api.analyzeText(AnalyzeTextRequest("на завтрак овсянка 300г", "ru", false)))
        println("SEARCH " + api.searchFood(SearchFoodRequest("греч")).results.map { it.food })
        val id = api.addFoodProduct(AddFoodProductRequest("Hummus", 250.0, 8.0, 18.0, 14.0, shop = "vkusvill"))
        println("ADD $id " + api.searchFood(SearchFoodRequest("humm")))
        println("LOOKUP " + api.foodLookup(FoodLookupRequest(listOf("Grilled salmon", "Unknown thing"))))
        val img = api.foodLookup(FoodLookupRequest(listOf("salmon"))).results[0].image_url!!
        println("IMG ${URL(img).readBytes().size}")
        println("SUGGEST " + api.suggestFood(SuggestFoodRequest(400.0, 20.0, 10.0, 50.0, 12.0, null, "en")))
        println("SUGGEST ru " + api.suggestFood(SuggestFoodRequest(100.0, 20.0, 10.0, 50.0, 5.0, "яблоко", "ru")))
        val now = "2024-05-15T12:30:00"
        for (t in listOf("500 ml water", "выпил 1.5 л воды", "my weight 81,5 kg", "вешу 80", "вчера на ужин 200 г гречки и куриная грудка 150г", "рацион на обед завтра", "2 eggs for breakfast", "blah"))
            println("VOICE $t -> " + api.routeVoice(VoiceEntryRequest(t, "ru", now)))
        val m = api.updateManifest(); println("UPDATE $m")
        val apk = URL(m.url).readBytes()
        println("APK sha ok: " + (MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) } == m.sha256))
        TestSupport.stopStub(); TestSupport.startStub()
        println("401: " + runCatching { NetworkModule.api.me() }.exceptionOrNull())
    }
}
