/*
 * Process-wide state that ModuleMain.onPackageLoaded and its Application hook write, plus the
 * Context and SharedPreferences accessors built on that state. The fields are @Volatile, so a
 * value written on one thread is seen on others. currentContext and sPrefs throw until some
 * Context is available.
 */
package me.zallaria.qmhelper.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import io.github.libxposed.api.XposedModule

/** 模块运行环境：框架给的模块对象与模块自身信息，宿主 Application 建好后的 Context。 */
object HookEnv {
    /**
     * Null until the host package is loaded; log uses it.
     */
    @Volatile
    var module: XposedModule? = null

    @Volatile
    var appContext: Context? = null

    @Volatile
    var moduleApplicationInfo: ApplicationInfo? = null

    @Volatile
    var moduleApkPath: String = ""

    /** 发一条日志给 Xposed 框架（模块未挂载时忽略）。 */
    fun log(priority: Int, tag: String, text: String) {
        // While module is null, the log line is dropped.
        module?.log(priority, tag, text)
    }
}

/** 当前可用的 Context：先 appContext，再 currentApplication()；都拿不到就抛错。 */
val currentContext: Context
    get() = HookEnv.appContext ?: currentApplication() ?: error("还拿不到宿主 Context")

/** 模块在宿主里的设置存储；拿不到 Context 时抛错。 */
fun getSPrefs(): SharedPreferences = currentContext.getSharedPreferences("qmhelper", Context.MODE_PRIVATE)

/**
 * Re-evaluated on every read, so it follows the current Context and throws if it is read before
 * one exists.
 */
val sPrefs: SharedPreferences
    /**
     * JvmName fixes the Java getter name as sPrefs.
     */
    @JvmName("sPrefs") get() = getSPrefs()
