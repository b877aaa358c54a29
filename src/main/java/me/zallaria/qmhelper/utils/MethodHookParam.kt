/*
 * Wraps one intercepted call's Chain for hook callbacks. args is a copy taken once, so edits reach
 * the original method only through proceed. Setting result marks the call as overridden, while
 * seedResult fills in the original result without doing so. proceed may only run in a before
 * callback.
 */
package me.zallaria.qmhelper.utils

import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Member

/** 一次被 hook 的调用：回调可改参数、设结果，before 回调里还可先 [proceed]。 */
class MethodHookParam(private val chain: XposedInterface.Chain, private val before: Boolean) {
    /**
     * Snapshot copy: changes to this array never touch chain.args, and proceed passes this array
     * on.
     */
    val args: Array<Any?> = chain.args.toTypedArray()
    val thisObject: Any? get() = chain.thisObject
    val method: Member get() = chain.executable

    /** 回调设过 [result] 即为 true。 */
    var isOverridden = false
        /**
         * Only the result setter can make this true.
         */
        private set

    private var value: Any? = null

    /** 设置即改写本次调用的结果。 */
    var result: Any?
        get() = value
        set(v) {
            // Setting result, even to null, marks the call as overridden.
            value = v
            isOverridden = true
        }

    private var proceeded = false

    /** before 回调里 [proceed] 得到的结果。 */
    var proceededResult: Any? = null
        private set

    /** after 路径把原方法的结果放进来，不算改写。 */
    fun seedResult(r: Any?) {
        // Bypasses the setter on purpose: reading result in an after callback then gives the
        // original value, and isOverridden stays false unless a callback sets result.
        value = r
    }

    fun hasProceeded() = proceeded

    /** before 回调里用当前 [args] 先执行原方法，之后不会再执行一次。 */
    fun proceed(): Any? {
        // check throws IllegalStateException when this is called from an after callback.
        check(before) { "after 回调里原方法已执行过" }
        // Runs the original method with the possibly edited args and records both the value it
        // returns and the fact that it ran.
        return chain.proceed(args).also {
            proceededResult = it
            proceeded = true
        }
    }
}
