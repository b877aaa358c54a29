/*
 * The module's example, run by the README's start command (not by the default test run). It does
 * the Xposed framework's part and the host app's part with the stand-ins in stubs/, and prints
 * what the module does: its start log, its settings page, the backup file, the covers it writes and
 * what DexHelper finds in the host's code.
 */
import android.content.pm.ApplicationInfo
import com.tencent.qqmusic.activity.BaseActivity
import com.tencent.qqmusic.business.musicdownload.DownloadSongTask
import com.tencent.qqmusic.business.musicdownload.u
import com.tencent.qqmusic.fragment.morefeatures.settings.SettingMainFragment
import com.tencent.qqmusic.fragment.morefeatures.settings.base.BaseSettingFragment
import com.tencent.qqmusic.fragment.morefeatures.settings.base.SettingItem
import imagehost.CoverImageHost
import me.zallaria.qmhelper.Fixtures
import me.zallaria.qmhelper.utils.CoverArt
import me.zallaria.qmhelper.utils.Decryptor
import me.zallaria.qmhelper.utils.DexHelper
import me.zallaria.qmhelper.utils.NativeLib
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        println("== Framework: loads the module; the host app is created ==")
        // This ApplicationInfo becomes the framework's applicationInfo, which the module reads as
        // its own. Fixtures loads the module only on the first start, then runs the app's onCreate
        // through the framework so that hooks on it fire.
        Fixtures.start(ApplicationInfo().apply { nativeLibraryDir = File("target/native").absolutePath })

        println("== Host: opens its settings and the module's page ==")
        // setup() drives the activity through create, start and resume before the first fragment
        // is added.
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        activity.addSecondFragment(SettingMainFragment::class.java, null)
        activity.click("Q音助手")
        // Each click searches only the fragment that is last in fragments, so these titles must be
        // on the page the previous click left on top.
        activity.click("下载后自动补封面")
        activity.click("备份设置")
        // readText throws FileNotFoundException if the backup click wrote no file at this path.
        println(File(activity.getExternalFilesDir(null), "qmhelper/settings_backup.xml").readText())

        println("== Host: two songs without covers finish downloading ==")
        val songs = Decryptor.songDirs().first()
        val flac = Fixtures.flac(File(songs, "song1.flac"), "第一首", "歌手甲")
        val mp3 = Fixtures.mp3(File(songs, "歌手乙 - 第二首.mp3"))
        // The columns are file, name, singername and album_mid. The second song's file is null, so
        // its row can only be tied to the MP3 through name and singer.
        Fixtures.songTable(activity, listOf(flac.path, "第一首", "歌手甲", "0001AAA"), listOf(null, "第二首", "歌手乙", "0002BBB"))
        val images = File(activity.cacheDir, "images").apply { mkdirs() }
        // The image host answers a request for a cover with <album_mid>.jpg from this folder. The
        // fill bytes 1 and 2 keep the two covers apart.
        File(images, "0001AAA.jpg").writeBytes(Fixtures.jpeg(1))
        File(images, "0002BBB.jpg").writeBytes(Fixtures.jpeg(2))
        CoverImageHost(images).use { host ->
            System.setProperty("qmhelper.coverHost", host.url)
            // This is a lambda, so it reads both files again each time it is called.
            val covers = { "flac=${CoverArt.hasCover(flac, "flac")} mp3=${CoverArt.hasCover(mp3, "mp3")}" }
            println("before: ${covers()}")
            u().onFinish(DownloadSongTask(flac.path))
            val until = System.currentTimeMillis() + 20_000
            // Polls every 200 ms, for at most 20 000 ms, and stops early once the MP3 has a cover.
            // This gives work done off this thread time to finish before the server closes.
            while (System.currentTimeMillis() < until && !CoverArt.hasCover(mp3, "mp3")) Thread.sleep(200)
            println("after:  ${covers()}")
        }

        println("== A caller of DexHelper over the host's class loader ==")
        val dex = DexHelper(javaClass.classLoader!!)
        println("DexHelper.isReady=${dex.isReady}; libdexkit.so: ${NativeLib.describe()}")
        println("uses \"音质\" and returns an item: ${dex.findMethodUsingString("音质", returnType = SettingItem::class.java)}")
        val refresh = BaseSettingFragment::class.java.getMethod("refresh")
        // findFirst = false asks for every match rather than only the first.
        println("invoke refresh(): ${dex.findMethodInvoking(refresh, findFirst = false)}")
        println("invoked by refresh(): ${dex.findMethodInvoked(refresh, findFirst = false)}")
        dex.close()
    }
}
