/*
 * Checks the module's Log: what it writes under the tag "QMHelper", which Robolectric's ShadowLog
 * captures. It also checks the copy it sends to the Xposed framework's log, which the module in
 * setUp collects in copies. Each level change goes through the shared preferences keys "log_level"
 * and "log_to_xposed" and then Log.refresh. Before the settings can be read, messages are held
 * back and later filtered by the level that was read.
 */
package me.zallaria.qmhelper.utils

import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import io.github.libxposed.api.ModuleLoadedParam
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val copies = ArrayList<String>()
    private val logs get() = ShadowLog.getLogsForTag("QMHelper").map { it.msg }

    @Before
    fun setUp() {
        val framework = object : XposedInterface by XposedFramework(ApplicationInfo()) {
            override fun log(priority: Int, tag: String, msg: String) {
                copies += msg
            }
        }
        HookEnv.module = object : XposedModule(framework, ModuleLoadedParam()) {}
    }

    /**
     * Writes the level, makes Log read it again, then clears ShadowLog so that only output after
     * the change is counted.
     */
    private fun level(value: Int) {
        sPrefs.edit().putInt("log_level", value).commit()
        Log.refresh()
        ShadowLog.clear()
    }

    @Test
    fun queuedUntilTheSettingsCanBeReadThenFilteredByTheLevelThen() {
        // Puts Log back into its not-yet-ready state, so that the messages below are queued
        // instead of written.
        Log.setBooleanField("ready", false)
        // A context whose preferences can't be read yet.
        HookEnv.appContext = ContextWrapper(null)
        Log.d("early debug")
        Log.w("early warn")
        assertEquals(emptyList<String>(), logs)

        HookEnv.appContext = RuntimeEnvironment.getApplication()
        sPrefs.edit().putInt("log_level", Log.LEVEL_WARN).commit()
        Log.refresh()
        // Once the level can be read, the queue is flushed through it: at LEVEL_WARN the debug
        // line is dropped and the warning goes out.
        assertEquals(listOf("early warn"), logs)
    }

    @Test
    fun levelsDecideWhatGoesOut() {
        // Each entry joins the letters written at one level with that level's name. step writes at
        // debug and done at info.
        val shown = listOf(0, 1, 2, 5, -1).map { value ->
            level(value)
            Log.v("v"); Log.step("d"); Log.done("i"); Log.w("w"); Log.e("e")
            logs.joinToString("") + Log.levelName()
        }
        // 0 lets only w and e through, 1 adds i, and 2 lets all five through. 5 behaves like 2 and
        // -1 like 0, so values outside the range take the nearest end's behavior.
        assertEquals(listOf("we警告", "iwe正常", "vdiwe完整", "vdiwe完整", "we警告"), shown)
    }

    @Test
    fun longTextGoesOutInChunksAndTheCopyFollowsItsSwitch() {
        level(Log.LEVEL_NORMAL)
        Log.i("x".repeat(7000))
        // 7000 characters leave in pieces of at most 3000: 3000 + 3000 + 1000.
        assertEquals(listOf(3000, 3000, 1000), logs.map { it.length })
        // With log_to_xposed at its default, the Xposed copy gets the same three pieces.
        assertEquals(logs, copies)

        sPrefs.edit().putBoolean("log_to_xposed", false).commit()
        level(Log.LEVEL_NORMAL)
        Log.e(IllegalStateException("boom"))
        // With the switch off, the error adds nothing to copies, which keeps the three pieces from
        // before.
        assertEquals(3, copies.size)
        // A Throwable is written as its stack trace, which begins with its toString.
        assert(logs.single().startsWith("java.lang.IllegalStateException: boom"))
    }
}
