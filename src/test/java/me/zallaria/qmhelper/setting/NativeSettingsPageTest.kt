/*
 * Drives NativeSettingsPage inside the host activity. Each test starts the module, opens a page
 * with the default SettingPack list or with a given list, and then clicks items by title and reads
 * each row's text through items(). The checks cover switch states, the three step log level cycle,
 * backup and restore through sPrefs, the proxy, and the cases where opening fails.
 */
package me.zallaria.qmhelper.setting

import android.app.Activity
import com.tencent.qqmusic.activity.BaseActivity
import me.zallaria.qmhelper.Fixtures
import me.zallaria.qmhelper.hookInfo
import me.zallaria.qmhelper.utils.Log
import me.zallaria.qmhelper.utils.callMethod
import me.zallaria.qmhelper.utils.sPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class NativeSettingsPageTest {
    private lateinit var activity: BaseActivity

    @Before
    fun setUp() {
        // Runs before each test so that appContext, sPrefs and the hooks are ready.
        Fixtures.start()
        activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    }

    /**
     * With settings left null, the page shows the default SettingPack items, as the first test
     * shows.
     */
    private fun open(settings: List<Setting>? = null) =
        NativeSettingsPage.openInHost(activity, hookInfo.setting.addSecondFragment, "页", settings)

    /**
     * A row's toString carries its title and its state, for example "日志等级 (正常)".
     */
    private fun state(title: String) = activity.items().first { it.title == title }.toString()

    @Test
    fun opensTheDefaultPageAndItsSwitchesWork() {
        // Both calls must succeed: isAvailable first, then the page open.
        assertTrue(NativeSettingsPage.isAvailable() && open())
        // The title passed to openInHost is the one the new fragment reports.
        assertEquals("页", activity.fragments.last().callMethod("getTitle"))
        // Switch rows show [关] or [开] from their current pref value; the log level row shows
        // Log.levelName as its subtitle.
        assertEquals(
            listOf("下载后自动补封面 [关]", "日志同步到 Xposed 框架 [开]", "日志等级 (正常)"),
            activity.items().take(3).map { it.toString() }
        )
        // With no stored value the switch reads as off, so one click turns it on.
        activity.click("下载后自动补封面")
        assertTrue(sPrefs.getBoolean("auto_cover_download", false))
        activity.click("日志同步到 Xposed 框架")
        // Both the stored pref and Log.toXposed must be false, which shows that Log.refresh ran
        // after the commit.
        assertFalse(sPrefs.getBoolean("log_to_xposed", true) || Log.toXposed)
    }

    @Test
    fun logLevelStepsAndShowsItsName() {
        open()
        // Each click steps the level once and the row is read again afterwards.
        val names = (1..3).map { activity.click("日志等级"); state("日志等级") }
        assertEquals(listOf("日志等级 (完整)", "日志等级 (警告)", "日志等级 (正常)"), names)
        // Three steps of (level + 1) % 3 bring the level back to where it started.
        assertEquals(Log.LEVEL_NORMAL, Log.level)
    }

    @Test
    fun backupThenRestoreThroughThePage() {
        open()
        // These values are what the backup must carry.
        sPrefs.edit().putBoolean("auto_cover_download", true).putInt("log_level", 2).commit()
        activity.click("备份设置")
        // Clears everything and adds a key that the backup lacks, so restore must drop it.
        sPrefs.edit().clear().putString("extra", "x").commit()
        activity.click("恢复设置")
        // The map must match exactly, so the extra key has to be gone.
        assertEquals(mapOf("auto_cover_download" to true, "log_level" to 2), sPrefs.all)
        // The restored log_level of 2 must be read back by the Log.refresh that runs after the
        // restore as LEVEL_FULL.
        assertEquals(Log.LEVEL_FULL, Log.level)
    }

    @Test
    fun opensACallersListInASerializablePage() {
        var clicked = 0
        // The subtitle lambda reads clicked, so the row text can show whether the subtitle was
        // refreshed.
        assertTrue(open(listOf(Setting("甲", subtitle = { "$clicked" }, onClick = { clicked++ }))))
        // The opened fragment for a caller's list must be Serializable.
        assertTrue(activity.fragments.last() is Serializable)
        activity.click("甲")
        // One click gives clicked = 1, and the subtitle is set again after the action, so the row
        // reads "甲 (1)".
        assertEquals(1 to "甲 (1)", clicked to state("甲"))
    }

    @Test
    fun switchListenerProxyAnswersForTheHost() {
        var on = false
        // The proxy passes onSwitchStatusChange to the setter and isSwitchOn to the getter.
        val listener = NativeSettingsPage.switchListenerProxy({ on }, { on = it })!!
        listener.callMethod(hookInfo.setting.switchListener.onSwitchStatusChange.name, true)
        assertEquals(true, listener.callMethod(hookInfo.setting.switchListener.isSwitchOn.name))
    }

    @Test
    fun anOpenThatCannotSucceedReturnsFalse() {
        // An empty list cannot be opened.
        assertFalse(open(emptyList()))
        val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A plain Activity has no addSecondFragment, so the open returns false.
        assertFalse(NativeSettingsPage.openInHost(plain, hookInfo.setting.addSecondFragment))
    }
}
