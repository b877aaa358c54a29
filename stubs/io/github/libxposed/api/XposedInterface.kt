/*
 * Stand-in for the Xposed framework API (io.github.libxposed.api), which no registry reached here
 * serves: only the types and members that the module calls. XposedFramework.kt runs the hooks.
 */
package io.github.libxposed.api

import android.content.pm.ApplicationInfo
import java.lang.reflect.Executable

interface XposedInterface {
    enum class ExceptionMode { DEFAULT, PROTECTIVE }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    /** One hooked call as a hooker sees it; [proceed] runs the later hookers, then the original. */
    interface Chain {
        val executable: Executable
        val thisObject: Any?
        val args: List<Any?>
        fun proceed(args: Array<Any?>): Any?
    }

    interface HookBuilder {
        fun setPriority(priority: Int): HookBuilder
        fun setExceptionMode(mode: ExceptionMode): HookBuilder
        fun intercept(hooker: Hooker): HookHandle
    }

    interface HookHandle {
        fun unhook()
    }

    /** The module's own ApplicationInfo. */
    val applicationInfo: ApplicationInfo

    fun hook(origin: Executable): HookBuilder

    fun log(priority: Int, tag: String, msg: String)
}

abstract class XposedModule(base: XposedInterface, @Suppress("UNUSED_PARAMETER") param: ModuleLoadedParam) :
    XposedInterface by base {
    open fun onPackageLoaded(param: PackageLoadedParam) {}
}

class ModuleLoadedParam

class PackageLoadedParam(val packageName: String, val classLoader: ClassLoader)
