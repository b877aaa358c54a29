package me.zallaria.qmhelper.utils

import imagehost.CoverImageHost
import me.zallaria.qmhelper.Fixtures
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoverArtTest {
    private val app = Fixtures.app
    private val covers get() = File(app.getExternalFilesDir(null) ?: app.filesDir, "qmhelper/covers")

    @Before
    fun setUp() {
        HookEnv.appContext = app
    }

    private fun cache(mid: String, image: ByteArray) = File(covers.apply { mkdirs() }, "$mid.img").writeBytes(image)

    private fun holds(file: File, image: ByteArray) =
        String(file.readBytes(), Charsets.ISO_8859_1).contains(String(image, Charsets.ISO_8859_1))

    @Test
    fun writesCachedCoversIntoFlacAndMp3() {
        val flac = Fixtures.flac(File(app.filesDir, "a.flac"), "T", "A")
        val mp3 = Fixtures.mp3(File(app.filesDir, "歌手 - 歌.mp3"))
        Fixtures.songTable(app, listOf(flac.path, "T", "A", "m1"), listOf(mp3.path, "歌", "歌手", "m2_3"))
        cache("m1", Fixtures.jpeg(1))
        cache("m2", Fixtures.jpeg(2))
        assertFalse(CoverArt.hasCover(flac, "flac") || CoverArt.hasCover(mp3, "mp3"))

        assertTrue(CoverArt.attach(flac, flac.path, "flac") && CoverArt.attach(mp3, mp3.path, "mp3"))
        assertTrue(CoverArt.hasCover(flac, "flac") && holds(flac, Fixtures.jpeg(1)))
        assertTrue(CoverArt.hasCover(mp3, "mp3") && holds(mp3, Fixtures.jpeg(2)))
        assertTrue(holds(flac, "TITLE=T".toByteArray()) && mp3.readBytes().takeLast(2048).all { it == 0xFB.toByte() })

        // A file that has a cover is left alone.
        val written = flac.readBytes()
        assertFalse(CoverArt.attach(flac, flac.path, "flac"))
        assertArrayEquals(written, flac.readBytes())
    }

    @Test
    fun albumMidByPathElseTitleAndArtistElseTitle() {
        val byPath = Fixtures.flac(File(app.filesDir, "p.flac"), "T1", "A1")
        val byName = Fixtures.flac(File(app.filesDir, "n.flac"), "T1", "A1")
        val byTitle = Fixtures.flac(File(app.filesDir, "t.flac"), "T2", "B")
        Fixtures.songTable(
            app,
            listOf("/elsewhere.flac", "T1", "A1", "name"),
            listOf(byPath.path, "other", "other", "path"),
            listOf(null, "T2", "X", "title")
        )
        listOf("path", "name", "title").forEachIndexed { i, mid -> cache(mid, Fixtures.jpeg(10 + i)) }
        listOf(byPath, byName, byTitle).forEachIndexed { i, f ->
            assertTrue(CoverArt.attach(f, f.path, "flac") && holds(f, Fixtures.jpeg(10 + i)))
        }
        val unknown = Fixtures.flac(File(app.filesDir, "u.flac"), "none", "none")
        assertFalse(CoverArt.attach(unknown, unknown.path, "flac"))
    }

    @Test
    fun fetchesFromTheImageHostWithAnEmptyCache() {
        val images = File(app.cacheDir, "images").apply { mkdirs() }
        File(images, "m9.jpg").writeBytes(Fixtures.jpeg(9))
        val flac = Fixtures.flac(File(app.filesDir, "a.flac"), "T", "A")
        val other = Fixtures.flac(File(app.filesDir, "b.flac"), "U", "A")
        Fixtures.songTable(app, listOf(flac.path, "T", "A", "m9"), listOf(other.path, "U", "A", "m404"))
        CoverImageHost(images).use { host ->
            System.setProperty("qmhelper.coverHost", host.url)
            assertTrue(CoverArt.attach(flac, flac.path, "flac") && holds(flac, Fixtures.jpeg(9)))
            assertFalse(CoverArt.attach(other, other.path, "flac"))
        }
        assertEquals(listOf("m9.img"), covers.list()!!.toList())
    }
}
