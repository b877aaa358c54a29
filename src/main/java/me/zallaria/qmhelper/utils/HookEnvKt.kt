/*
 * Finds the running Application by trying HookEnv.appContext, then two reflective routes through
 * android.app.ActivityThread, and returns the first one found; also tests whether the caller is on
 * the main looper.
 */
package me.zallaria.qmhelper.utils

import android.app.Application
import android.os.Looper

/** 拿 Application：先看 appContext，否则走 ActivityThread 反射。 */
fun currentApplication(): Application? {
    (HookEnv.appContext as? Application)?.let { return it }

    // 1) ActivityThread#currentApplication：拿到就用，失败只记录
    runCatching {
        // If this throws, the failure is only logged at DEBUG and the second route is tried; a
        // non-Application result also falls through, but without logging.
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        activityThreadClass.getMethod("currentApplication").invoke(null) as? Application
    }.onFailure { HookEnv.log(android.util.Log.DEBUG, "QMHelper", "ActivityThread#currentApplication 失败: ${it.message}") }
        .getOrNull()?.let { return it }

    // 2) currentActivityThread().getApplication()
    runCatching {
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        // Route 2 has to fetch the ActivityThread instance first because getApplication is an
        // instance method; any exception in this block is dropped silently.
        val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
        activityThreadClass.getMethod("getApplication").invoke(activityThread) as? Application
    }.getOrNull()?.let { return it }

    // 兜底：appContext（万一它就是 Application）
    return HookEnv.appContext as? Application
}

/**
 * Compares loopers by identity; a thread without a Looper gets null and so yields false.
 */
fun isMainThread(): Boolean = Looper.myLooper() === Looper.getMainLooper()
