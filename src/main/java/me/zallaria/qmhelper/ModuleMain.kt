/*
 * Entry point that acts only when the framework loads com.tencent.qqmusic, and returns at once for
 * any other package. It stores the module, its ApplicationInfo and APK path in HookEnv, and the
 * host class loader in the top-level classLoader. It then installs two after hooks. The first
 * waits for Instrumentation.callApplicationOnCreate to hand over the Application, after which
 * settings can be read, Log can start and CoverSweeper can run. The second appends the module's
 * entry providers to the list that the host's main settings package builds.
 */
package me.zallaria.qmhelper

import android.app.Application
import android.app.Instrumentation
import io.github.libxposed.api.ModuleLoadedParam
import io.github.libxposed.api.PackageLoadedParam
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import me.zallaria.qmhelper.data.HookInfo
import me.zallaria.qmhelper.setting.NativeSettingsPage
import me.zallaria.qmhelper.utils.CoverSweeper
import me.zallaria.qmhelper.utils.HookEnv
import me.zallaria.qmhelper.utils.Log
import me.zallaria.qmhelper.utils.from
import me.zallaria.qmhelper.utils.hookAfterMethod

/** 宿主的 ClassLoader，载入宿主包时记下。 */
lateinit var classLoader: ClassLoader

/**
 * Default instance, so every lookup uses the host names written as defaults in HookInfo.
 */
val hookInfo = HookInfo()

lateinit var qmPackage: QMPackage

/** 按 [hookInfo] 从宿主里取到的类。 */
class QMPackage(private val classLoader: ClassLoader) {
    /**
     * Lazy, so the class is looked up in the host loader on first use; it stays null when that
     * name is not found.
     */
    val switchListenerClass: Class<*>? by lazy { hookInfo.setting.switchListener.clazz.from(classLoader) }
}

/** 模块入口：框架按 META-INF/xposed/java_init.list 创建，为宿主包调用。 */
class ModuleMain(base: XposedInterface, param: ModuleLoadedParam) : XposedModule(base, param) {
    override fun onPackageLoaded(param: PackageLoadedParam) {
        if (param.packageName != "com.tencent.qqmusic") return
        HookEnv.module = this
        HookEnv.moduleApplicationInfo = applicationInfo
        HookEnv.moduleApkPath = applicationInfo.sourceDir.orEmpty()
        // Must be set before any from(classLoader) call, including the ones in
        // Setting.toHostSetting and in the hooks below.
        classLoader = param.classLoader
        qmPackage = QMPackage(param.classLoader)
        // 宿主 Application 建好后才有 Context：记下它，读设置，启动补封面
        Instrumentation::class.java.hookAfterMethod("callApplicationOnCreate", Application::class.java) { p ->
            HookEnv.appContext = p.args[0] as Application
            // appContext is assigned just above because Log.refresh and sPrefs go through
            // currentContext, which throws while no Context is known.
            Log.refresh()
            Log.done("Q音助手：已在 ${param.packageName} 中启动")
            CoverSweeper.start()
        }
        // 把模块入口放进宿主设置页
        val nativeUi = hookInfo.setting.nativeUi
        // When SettingMainPackage is missing, the safe call skips this hook, and the host page
        // gets no module entry.
        nativeUi.mainPackageClass.from(classLoader)?.hookAfterMethod(nativeUi.createSettingProviderMethod) { p ->
            p.result = (p.result as List<*>) +
                NativeSettingsPage.entryProviders(p.thisObject!!, hookInfo.setting.addSecondFragment)
        }
    }
}
