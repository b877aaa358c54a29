/*
 * Checks CoverArt.attach and hasCover on FLAC and MP3 files that Fixtures builds. Each test fills
 * the host song table with rows of path, name, singer and album mid, and places images either in
 * the module's cover cache under qmhelper/covers as <mid>.img or behind a CoverImageHost. Each
 * test then checks that the picture bytes land in the file while the existing tags and audio stay
 * intact.
 */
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

/**
 * Tests set HookEnv.appContext themselves instead of calling Fixtures.start.
 */
@RunWith(RobolectricTestRunner::class)
class CoverArtTest {
    private val app = Fixtures.app
    /**
     * A getter, so it is resolved against app each time; this is the same directory that CoverArt
     * caches covers in.
     */
    private val covers get() = File(app.getExternalFilesDir(null) ?: app.filesDir, "qmhelper/covers")

    @Before
    fun setUp() {
        // Gives currentContext a Context without starting the module.
        HookEnv.appContext = app
    }

    /**
     * The cache file name is the album mid plus .img.
     */
    private fun cache(mid: String, image: ByteArray) = File(covers.apply { mkdirs() }, "$mid.img").writeBytes(image)

    /**
     * ISO_8859_1 maps each byte to a single char, so contains works as a byte sequence search.
     */
    private fun holds(file: File, image: ByteArray) =
        String(file.readBytes(), Charsets.ISO_8859_1).contains(String(image, Charsets.ISO_8859_1))

    @Test
    fun writesCachedCoversIntoFlacAndMp3() {
        val flac = Fixtures.flac(File(app.filesDir, "a.flac"), "T", "A")
        val mp3 = Fixtures.mp3(File(app.filesDir, "歌手 - 歌.mp3"))
        // The second row's mid is m2_3, yet only m2 is cached; the test expects the MP3 to receive
        // the m2 image.
        Fixtures.songTable(app, listOf(flac.path, "T", "A", "m1"), listOf(mp3.path, "歌", "歌手", "m2_3"))
        cache("m1", Fixtures.jpeg(1))
        cache("m2", Fixtures.jpeg(2))
        assertFalse(CoverArt.hasCover(flac, "flac") || CoverArt.hasCover(mp3, "mp3"))

        // attach returns true when it writes a cover.
        assertTrue(CoverArt.attach(flac, flac.path, "flac") && CoverArt.attach(mp3, mp3.path, "mp3"))
        assertTrue(CoverArt.hasCover(flac, "flac") && holds(flac, Fixtures.jpeg(1)))
        assertTrue(CoverArt.hasCover(mp3, "mp3") && holds(mp3, Fixtures.jpeg(2)))
        // The FLAC still holds its TITLE comment, and the MP3's last 2048 bytes are still the
        // original audio bytes.
        assertTrue(holds(flac, "TITLE=T".toByteArray()) && mp3.readBytes().takeLast(2048).all { it == 0xFB.toByte() })

        // A file that has a cover is left alone.
        val written = flac.readBytes()
        // The second call returns false and must not change a single byte.
        assertFalse(CoverArt.attach(flac, flac.path, "flac"))
        assertArrayEquals(written, flac.readBytes())
    }

    @Test
    fun keepsAnId3v24TagWithAnExtendedHeader() {
        // Builds one ID3 text frame. Its syncsafe size is n = text + terminator + encoding byte,
        // with 7 bits in each byte: a 200 character title gives n = 202, stored as 1 and 74 (1 ×
        // 128 + 74).
        fun frame(id: String, text: String) = (text.toByteArray() + 0).let { t ->
            id.toByteArray() + byteArrayOf(0, 0, (t.size + 1 shr 7).toByte(), (t.size + 1 and 0x7f).toByte(), 0, 0, 3) + t
        }
        val title = "T".repeat(200)
        // A v2.4 extended header of 6 bytes: a syncsafe size of 6 that counts itself, one flag
        // byte, and empty flags.
        val frames = byteArrayOf(0, 0, 0, 6, 1, 0) + frame("TIT2", title) + frame("TPE1", "A")
        val mp3 = File(app.filesDir, "v4.mp3").apply {
            // Flag 0x40 marks the extended header. The tag size is frames.size = 6 + 212 + 13 =
            // 231, written as 1 and 103.
            writeBytes("ID3".toByteArray() + byteArrayOf(4, 0, 0x40, 0, 0, (frames.size shr 7).toByte(), (frames.size and 0x7f).toByte()) + frames + ByteArray(2048) { 0xFB.toByte() })
        }
        // The row has no file path, so the song has to be matched by the title and artist read
        // from the tag.
        Fixtures.songTable(app, listOf(null, title, "A", "m4"))
        cache("m4", Fixtures.jpeg(4))
        assertTrue(CoverArt.attach(mp3, mp3.path, "mp3") && CoverArt.hasCover(mp3, "mp3"))

        // The tag is still v2.4; its frames and the new APIC follow each other with syncsafe sizes.
        val bytes = mp3.readBytes()
        // Byte 3 is the major version, and it must still be 4.
        assertEquals(4, bytes[3].toInt())
        val ids = mutableListOf<String>()
        // Frames are read from offset 10, right after the tag header, so the rewritten tag is
        // expected to carry no extended header.
        var p = 10
        // A zero byte marks padding or the end of the frames.
        while (bytes[p] != 0.toByte()) {
            ids += String(bytes, p, 4)
            // Adds the 10-byte header to the syncsafe size from bytes 5 to 7; TIT2 gives 10 + 128
            // + 74 = 212.
            p += 10 + (bytes[p + 6].toInt() shl 7) + bytes[p + 7] + (bytes[p + 5].toInt() shl 14)
        }
        // The original frames keep their order and APIC follows them.
        assertEquals(listOf("TIT2", "TPE1", "APIC"), ids)
        assertTrue(holds(mp3, frame("TIT2", title) + frame("TPE1", "A")) && holds(mp3, Fixtures.jpeg(4)))
    }

    @Test
    fun albumMidByPathElseTitleAndArtistElseTitle() {
        // byPath matches the second row by its path, byName matches the first row's title and
        // artist, and byTitle matches only the third row's title, since B differs from X.
        val byPath = Fixtures.flac(File(app.filesDir, "p.flac"), "T1", "A1")
        val byName = Fixtures.flac(File(app.filesDir, "n.flac"), "T1", "A1")
        val byTitle = Fixtures.flac(File(app.filesDir, "t.flac"), "T2", "B")
        Fixtures.songTable(
            app,
            listOf("/elsewhere.flac", "T1", "A1", "name"),
            listOf(byPath.path, "other", "other", "path"),
            listOf(null, "T2", "X", "title")
        )
        // The mids path, name and title get the images 10, 11 and 12, so each file shows which row
        // it matched.
        listOf("path", "name", "title").forEachIndexed { i, mid -> cache(mid, Fixtures.jpeg(10 + i)) }
        listOf(byPath, byName, byTitle).forEachIndexed { i, f ->
            assertTrue(CoverArt.attach(f, f.path, "flac") && holds(f, Fixtures.jpeg(10 + i)))
        }
        val unknown = Fixtures.flac(File(app.filesDir, "u.flac"), "none", "none")
        // No row matches, so nothing is written.
        assertFalse(CoverArt.attach(unknown, unknown.path, "flac"))
    }

    @Test
    fun fetchesFromTheImageHostWithAnEmptyCache() {
        // The cover cache starts empty, so images can come only from the host serving this
        // directory.
        val images = File(app.cacheDir, "images").apply { mkdirs() }
        File(images, "m9.jpg").writeBytes(Fixtures.jpeg(9))
        val flac = Fixtures.flac(File(app.filesDir, "a.flac"), "T", "A")
        val other = Fixtures.flac(File(app.filesDir, "b.flac"), "U", "A")
        // m404 has no image in the served directory.
        Fixtures.songTable(app, listOf(flac.path, "T", "A", "m9"), listOf(other.path, "U", "A", "m404"))
        CoverImageHost(images).use { host ->
            System.setProperty("qmhelper.coverHost", host.url)
            assertTrue(CoverArt.attach(flac, flac.path, "flac") && holds(flac, Fixtures.jpeg(9)))
            // A failed fetch makes attach return false.
            assertFalse(CoverArt.attach(other, other.path, "flac"))
        }
        // Only the fetched cover is cached; the failed one leaves no file behind.
        assertEquals(listOf("m9.img"), covers.list()!!.toList())
    }
}
