/*
 * Checks CoverSweeper after the module starts. With the auto cover switch off, a finished download
 * must not get a cover. With the switch on, it must get one and a ledger line. When the host's
 * download classes have none of the callback methods, the sweeper must log that it is polling
 * instead.
 */
package me.zallaria.qmhelper.utils

import com.tencent.qqmusic.business.musicdownload.DownloadSongTask
import com.tencent.qqmusic.business.musicdownload.t
import com.tencent.qqmusic.business.musicdownload.u
import me.zallaria.qmhelper.Fixtures
import net.bytebuddy.ByteBuddy
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class CoverSweeperTest {
    @Test
    fun writesCoversAfterADownloadOnlyWhileSwitchedOn() {
        Fixtures.start()
        val app = Fixtures.app
        // The song goes into the first of the host's song directories.
        val flac = Fixtures.flac(File(Decryptor.songDirs().first(), "s.flac"), "T", "A")
        Fixtures.songTable(app, listOf(flac.path, "T", "A", "m1"))
        val files = File(app.getExternalFilesDir(null) ?: app.filesDir, "qmhelper")
        // A cached cover for m1, so no image host is needed.
        File(files, "covers").apply { mkdirs() }.resolve("m1.img").writeBytes(Fixtures.jpeg())

        // auto_cover_download is still unset here, so it reads as false.
        t().M0(DownloadSongTask(flac.path))
        Thread.sleep(9_000)
        // After nine seconds there is still no cover.
        assertFalse(CoverArt.hasCover(flac, "flac"))

        sPrefs.edit().putBoolean("auto_cover_download", true).commit()
        // The song has just finished downloading; the startup scan comes 20 s after the start.
        flac.setLastModified(System.currentTimeMillis())
        // This time the switch is on; the loop waits up to 10 s, checking every 100 ms.
        u().onFinish(DownloadSongTask(flac.path))
        val until = System.currentTimeMillis() + 10_000
        while (!CoverArt.hasCover(flac, "flac") && System.currentTimeMillis() < until) Thread.sleep(100)
        assertTrue(CoverArt.hasCover(flac, "flac"))
        // Gives the ledger time to be written after the cover.
        Thread.sleep(200)
        val ledger = File(files, "cover_done.tsv").readLines()
        // Each ledger line is the absolute path, length and lastModified, joined by |.
        assertTrue("${flac.absolutePath}|${flac.length()}|${flac.lastModified()}" in ledger)
    }

    @Test
    fun pollsWhenTheHostClassesLackTheCallbacks() {
        Fixtures.start()
        // The host's download classes are there, but without the callback methods.
        val types = listOf("u", "t", "DownloadSongTask").map {
            // Empty classes that carry the host's names but none of its methods.
            ByteBuddy().subclass(Any::class.java).name("com.tencent.qqmusic.business.musicdownload.$it").make()
        }
        // Points the module's host loader at these classes, so CoverSweeper resolves them instead
        // of the real ones.
        me.zallaria.qmhelper.classLoader =
            types[0].include(types.drop(1)).load(null, ClassLoadingStrategy.Default.WRAPPER).loaded.classLoader
        (CoverSweeper.getObjectField("started") as AtomicBoolean).set(false)
        CoverSweeper.start()
        // The expected log line says the sweeper falls back to polling every 15 s.
        assertTrue(ShadowLog.getLogsForTag("QMHelper").any { "退回每 15s 轮询" in it.msg })
    }
}
