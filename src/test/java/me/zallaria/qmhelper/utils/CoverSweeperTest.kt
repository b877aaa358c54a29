package me.zallaria.qmhelper.utils

import com.tencent.qqmusic.business.musicdownload.DownloadSongTask
import com.tencent.qqmusic.business.musicdownload.t
import com.tencent.qqmusic.business.musicdownload.u
import me.zallaria.qmhelper.Fixtures
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoverSweeperTest {
    @Test
    fun writesCoversAfterADownloadOnlyWhileSwitchedOn() {
        Fixtures.start()
        val app = Fixtures.app
        val flac = Fixtures.flac(File(Decryptor.songDirs().first(), "s.flac"), "T", "A")
        flac.setLastModified(System.currentTimeMillis() - 60_000)
        Fixtures.songTable(app, listOf(flac.path, "T", "A", "m1"))
        val files = File(app.getExternalFilesDir(null) ?: app.filesDir, "qmhelper")
        File(files, "covers").apply { mkdirs() }.resolve("m1.img").writeBytes(Fixtures.jpeg())

        t().M0(DownloadSongTask(flac.path))
        Thread.sleep(4_500)
        assertFalse(CoverArt.hasCover(flac, "flac"))

        sPrefs.edit().putBoolean("auto_cover_download", true).commit()
        u().onFinish(DownloadSongTask(flac.path))
        val until = System.currentTimeMillis() + 15_000
        while (!CoverArt.hasCover(flac, "flac") && System.currentTimeMillis() < until) Thread.sleep(100)
        assertTrue(CoverArt.hasCover(flac, "flac"))
        Thread.sleep(200)
        val ledger = File(files, "cover_done.tsv").readLines()
        assertTrue("${flac.absolutePath}|${flac.length()}|${flac.lastModified()}" in ledger)
    }
}
