/*
 * Checks the JSON helpers: toJson and fromJson go through a Gson found via the module's global
 * class loader, which must be set first. The JSONArray extensions iterate, cast, and treat a null
 * array as empty.
 */
package me.zallaria.qmhelper.utils

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The defaults give the class a no-argument constructor, and a field missing from the JSON keeps
 * its default.
 */
class Song(val name: String = "", val plays: Int = 0)

@RunWith(RobolectricTestRunner::class)
class JsonKtTest {
    @Test
    fun jsonThroughTheHostsGson() {
        me.zallaria.qmhelper.classLoader = javaClass.classLoader!!
        val json = Song("a", 3).toJson()
        assertEquals("""{"name":"a","plays":3}""", json)
        assertEquals(3, json.fromJson<Song>()?.plays)
        // "plays" is absent from this JSON, so only the name is checked.
        assertEquals("b", ("""{"name":"b"}""".fromJson(Song::class.java) as Song).name)
    }

    @Test
    fun jsonArrayHelpers() {
        val array = JSONArray("""[{"a":1},{"a":2}]""")
        assertEquals(listOf(1, 2), array.iterator().asSequence().map { it.getInt("a") }.toList())
        assertEquals(listOf(3, 4), JSONArray("[3,4]").asSequence<Int>().toList())
        // The iterator hands out JSONObject elements, so a plain number fails when it is cast.
        assertThrows(ClassCastException::class.java) { JSONArray("[1]").iterator().next() }
        val none: JSONArray? = null
        // A null array counts as empty, and orEmpty turns it into a real array of length zero.
        assertTrue(none.isEmpty() && none.orEmpty().length() == 0 && array.isNotEmpty())
        assertEquals(1, """{"a":1}""".toJSONObject().getInt("a"))
    }
}
