/*
 * Checks the module's start. After Fixtures.start, HookEnv, classLoader and qmPackage must hold
 * the framework's values, the start log must be written, and the host settings page must show the
 * module's entry and open its page. A module loaded for another package must leave HookEnv.module
 * unset.
 */
package me.zallaria.qmhelper

import android.content.pm.ApplicationInfo
import com.tencent.qqmusic.activity.BaseActivity
import com.tencent.qqmusic.fragment.morefeatures.settings.SettingMainFragment
import io.github.libxposed.api.ModuleLoadedParam
import io.github.libxposed.api.PackageLoadedParam
import io.github.libxposed.api.XposedFramework
import me.zallaria.qmhelper.utils.HookEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ModuleMainTest {
    @Test
    fun startRecordsTheHostAndStartsTheModule() {
        // A distinct sourceDir lets the test see that moduleApkPath is copied from the
        // ApplicationInfo.
        val info = ApplicationInfo().apply { sourceDir = "/data/app/qmhelper/base.apk" }
        Fixtures.start(info)

        assertSame(info, HookEnv.moduleApplicationInfo)
        assertEquals("/data/app/qmhelper/base.apk", HookEnv.moduleApkPath)
        assertSame(Fixtures.app, HookEnv.appContext)
        // Fixtures loads the module with its own class loader, which therefore becomes the host
        // loader.
        assertSame(Fixtures::class.java.classLoader, classLoader)
        // Shows that the lazy lookup resolves the SwitchListener class through that loader.
        assertEquals("SwitchListener", qmPackage.switchListenerClass?.simpleName)
        // Looks for the message under the QMHelper tag in Robolectric's captured log.
        assertTrue(ShadowLog.getLogsForTag("QMHelper").any { "已挂下载完成回调" in it.msg })

        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        activity.addSecondFragment(SettingMainFragment::class.java, null)
        // The host's own item comes first and the module's entry is appended after it by the
        // createSettingProviders hook.
        assertEquals(listOf("音质", "Q音助手"), activity.items().map { it.title })
        activity.click("Q音助手")
        // Clicking the entry opens the module page, whose first default item is the auto cover
        // switch.
        assertEquals("下载后自动补封面", activity.items().first().title)
    }

    @Test
    fun otherPackagesAreLeftAlone() {
        // Constructs ModuleMain directly instead of going through Fixtures.start.
        val module = ModuleMain(XposedFramework(ApplicationInfo()), ModuleLoadedParam())
        module.onPackageLoaded(PackageLoadedParam("com.example.other", javaClass.classLoader!!))
        // onPackageLoaded returns before it assigns HookEnv.module, so the value stays null.
        assertNull(HookEnv.module)
    }
}
