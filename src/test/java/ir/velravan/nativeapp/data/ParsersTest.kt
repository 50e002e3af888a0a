/*
 * Feeds hand-written JSON to the static parsers of ContentRepository and HomeRepository and checks
 * the models they build: songs with paging and synced lyrics, the home page's rows, and a
 * profile's subscription state. Each case spells out a shape of response the parsers must accept,
 * including fields under different keys, missing ids and a missing wrapper object.
 */
package ir.velravan.nativeapp.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    @Test
    fun songListWithPagingAndSyncedLyricsInMilliseconds() {
        val root = JSONObject(
            """{"items":[
              {"_id":"s1","name":"Bahar","artist":[{"_id":"a1","name":"Sara"}],"duration":215,
               "cover":{"directLink":"http://h/c1.jpg"},"versionType":"remix",
               "syncedLyrics":[{"time":1500,"text":"one"},{"time":215000,"text":"two"},{"time":3000,"text":" "}]},
              {"id":"s2","name":"Shab","cover":"http://h/null.jpg"},
              {"name":"no id"}
            ],"totalItems":7}"""
        )
        // Both "_id" and "id" serve as the song id; the third item has neither and is left out, so
        // two songs remain.
        val songs = ContentRepository.parseSongs(root)
        assertEquals(listOf("s1", "s2"), songs.map { it.id })
        assertEquals(7, ContentRepository.totalItems(root))
        val first = songs[0]
        assertEquals("Bahar", first.title)
        assertEquals(listOf("Sara"), first.artistNames)
        assertEquals(listOf("a1"), first.artistIds)
        assertEquals(215, first.duration)
        assertEquals("http://h/c1.jpg", first.coverUrl)
        // Times arrive in milliseconds: 1500 gives 1.5 s and 215000 gives 215 s; the entry at 3000
        // with blank text is dropped, leaving two lines.
        assertEquals(listOf(1.5f, 215f), first.syncedLyrics.map { it.time })
        assertEquals("two", first.syncedLyrics[1].text)
        // A plain string cover pointing at null.jpg is expected to give no cover.
        assertNull(songs[1].coverUrl)
        // Without totalItems the count falls back to this page.
        assertEquals(2, ContentRepository.totalItems(JSONObject("""{"data":[{"id":"x"},{"id":"y"}]}""")))
    }

    @Test
    fun homePageRows() {
        val home = HomeRepository.parseHome(
            JSONObject(
                """{"data":{
                  "innerMoodsPlaylists":[{"_id":"p1","name":"Calm","cover":"http://h/p1.jpg"}],
                  "newSpecialMusics":[{"_id":"m1","name":"New","artist":[{"name":"Ali"}],"playCount":9}],
                  "localArtists":[{"id":"a1","name":"Sara","cover":{"s3Link":"http://h/a1.jpg"}}],
                  "popularLocalMusics":[{"musicId":"m2","name":"Hit"}],
                  "moodsPlaylists":[{"id":"p2","name":"Happy"}],
                  "remixMusics":[{"id":"undefined"}],
                  "anonymousComments":[],"comments":[]}}"""
            )
        )
        // The hero row comes from innerMoodsPlaylists, and moods from moodsPlaylists.
        assertEquals(listOf("p1"), home.hero.map { it.id })
        assertEquals("Calm", home.hero[0].title)
        assertEquals(9, home.newSpecial[0].playCount)
        assertEquals(listOf("Ali"), home.newSpecial[0].artistNames)
        assertEquals("http://h/a1.jpg", home.localArtists[0].coverUrl)
        // Popular songs take their id from "musicId"; the remix item whose id is "undefined" is
        // expected to be dropped.
        assertEquals(listOf("m2"), home.popularLocal.map { it.id })
        assertEquals(listOf("p2"), home.moods.map { it.id })
        assertTrue(home.remix.isEmpty())
    }

    @Test
    fun profileSubscriptionFlags() {
        val future = java.time.Instant.now().plusSeconds(3 * 86_400L + 60).toString()
        val active = ContentRepository.parseProfile(
            JSONObject("""{"data":{"_id":"u1","mobile":"09120000000","name":"Sara","subscription":{"endDate":"$future","order":{"product":{"name":"Plus"}}}}}""")
        )
        assertEquals("u1", active.id)
        assertEquals("Sara", active.name)
        assertEquals(true, active.subscription?.isActive)
        // The end date lies three days and one minute ahead and four days are expected, so a
        // partial day counts as a whole one.
        assertEquals(4, active.subscription?.daysRemaining)
        assertEquals("Plus", active.subscription?.planTitle)
        // A profile without the "data" wrapper and with a past end date parses as inactive.
        val expired = ContentRepository.parseProfile(JSONObject("""{"id":"u2","subscription":{"endDate":"2020-01-01T00:00:00Z"}}"""))
        assertFalse(expired.subscription!!.isActive)
        // Without an end date, isPremium alone yields an active subscription; with neither, the
        // subscription is null.
        val flagOnly = ContentRepository.parseProfile(JSONObject("""{"id":"u3","isPremium":true}"""))
        assertTrue(flagOnly.subscription!!.isActive)
        assertNull(ContentRepository.parseProfile(JSONObject("""{"id":"u4"}""")).subscription)
    }
}
