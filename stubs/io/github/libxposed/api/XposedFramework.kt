/*
 * Stand-in for the Xposed framework itself, which can't be had here. It loads a module as the
 * framework does (META-INF/xposed/java_init.list and scope.list), keeps the hooks that modules
 * install, and runs them when the stand-in host runs a hooked method through [call] or [invoke],
 * or when a stand-in host class's constructor reports itself through [constructed].
 */
package io.github.libxposed.api

import android.content.pm.ApplicationInfo
import io.github.libxposed.api.XposedInterface.ExceptionMode
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

class XposedFramework(override val applicationInfo: ApplicationInfo) : XposedInterface {

    override fun hook(origin: Executable): XposedInterface.HookBuilder = object : XposedInterface.HookBuilder {
        var priority = 50
        var mode = ExceptionMode.DEFAULT
        override fun setPriority(priority: Int) = apply { this.priority = priority }
        override fun setExceptionMode(mode: ExceptionMode) = apply { this.mode = mode }
        override fun intercept(hooker: XposedInterface.Hooker): XposedInterface.HookHandle =
            Hook(origin, priority, mode, hooker).also { hooks.add(it) }
    }

    override fun log(priority: Int, tag: String, msg: String) = println("[Xposed] ${"VDIWE".getOrElse(priority - 2) { '?' }}/$tag: $msg")

    /** Creates the module's entry class and calls it for [packageName] when its scope holds that package. */
    fun load(packageName: String, classLoader: ClassLoader): XposedModule? {
        fun list(name: String) = javaClass.classLoader!!.getResource("META-INF/xposed/$name")!!.readText()
            .lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (packageName !in list("scope.list")) return null
        val entry = Class.forName(list("java_init.list").first())
            .getConstructor(XposedInterface::class.java, ModuleLoadedParam::class.java)
            .newInstance(this, ModuleLoadedParam()) as XposedModule
        entry.onPackageLoaded(PackageLoadedParam(packageName, classLoader))
        return entry
    }

    private class Hook(
        val origin: Executable,
        val priority: Int,
        val mode: ExceptionMode,
        val hooker: XposedInterface.Hooker
    ) : XposedInterface.HookHandle {
        override fun unhook() {
            hooks.remove(this)
        }
    }

    private class Link(
        override val executable: Executable,
        override val thisObject: Any?,
        override val args: List<Any?>,
        val rest: List<Hook>,
        val original: (Array<Any?>) -> Any?
    ) : XposedInterface.Chain {
        var entered = false
        var done = false
        var result: Any? = null

        override fun proceed(args: Array<Any?>): Any? {
            entered = true
            val hook = rest.firstOrNull() ?: return original(args).also { result = it; done = true }
            val next = Link(executable, thisObject, args.toList(), rest.drop(1), original)
            result = try {
                hook.hooker.intercept(next)
            } catch (t: Throwable) {
                // A protective hook that throws is passed over: the call goes on as if it weren't there.
                if (hook.mode != ExceptionMode.PROTECTIVE || (next.entered && !next.done)) throw t
                println("[Xposed] E/hook on $executable threw $t")
                if (next.done) next.result else next.proceed(args)
            }
            done = true
            return result
        }
    }

    companion object {
        private val hooks = CopyOnWriteArrayList<Hook>()

        /** Runs a call of [executable] through its hooks, highest priority first; [original] is its own body. */
        fun call(executable: Executable, thisObject: Any?, args: Array<Any?>, original: (Array<Any?>) -> Any?): Any? {
            val chain = hooks.filter { it.origin == executable }.sortedByDescending { it.priority }
            return Link(executable, thisObject, args.toList(), chain, original).proceed(args)
        }

        /** Calls [method] as the host would, through its hooks. */
        fun invoke(method: Method, thisObject: Any?, vararg args: Any?): Any? =
            call(method, thisObject, arrayOf(*args)) { a ->
                try {
                    method.isAccessible = true
                    method.invoke(thisObject, *a)
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }

        /**
         * Reported by a stand-in host class's constructor: runs the hooks on the constructor of the
         * object's own class that takes [args]; the constructor's body goes on afterwards.
         */
        fun constructed(thisObject: Any, vararg args: Any?) {
            hooks.map { it.origin }.distinct().filterIsInstance<Constructor<*>>()
                .filter { ctor ->
                    ctor.declaringClass == thisObject.javaClass && ctor.parameterCount == args.size &&
                        ctor.parameterTypes.indices.all { args[it] == null || ctor.parameterTypes[it].isPrimitive || ctor.parameterTypes[it].isInstance(args[it]) }
                }
                .forEach { call(it, thisObject, arrayOf(*args)) { null } }
        }
    }
}
