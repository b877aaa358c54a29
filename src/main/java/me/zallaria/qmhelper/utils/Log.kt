package me.zallaria.qmhelper.utils

import kotlin.collections.ArrayDeque
import kotlin.math.min

/**
 * 模块自有日志。
 *
 * 等级体系：
 *   - [LEVEL_WARN]：只有 w / e
 *   - [LEVEL_NORMAL]（默认）：done / i / w / e
 *   - [LEVEL_FULL]：在上面之外加 step / d / v 调试细节
 * 等级与开关经 getSPrefs() 读取。
 */
object Log {

    /** 只记 w / e —— 想让 Logcat 最干净就用这档 */
    const val LEVEL_WARN = 0

    /** 默认档：done / i / w / e */
    const val LEVEL_NORMAL = 1

    /** 完整档：在 NORMAL 之上加 step / d / v 调试细节 */
    const val LEVEL_FULL = 2

    private const val TAG = "QMHelper"

    // 超过这个长度的日志分片输出
    private const val maxLength = 3000

    private const val keyLevel = "log_level"

    /** 是否把日志也发给 Xposed 框架（经 [HookEnv.log]），默认开。 */
    private const val keyToXposed = "log_to_xposed"

    /** 当前日志等级，由 [refresh] 从设置读取。 */
    @Volatile
    var level = LEVEL_NORMAL
        private set

    @Volatile
    var toXposed = true
        private set

    /** 设置读取成功前为 false，这期间的日志先入 [pending]。 */
    @Volatile
    private var ready = false

    /** 没刷新好时攒下的日志，[refresh] 成功后一次性按当时的等级过滤、分片发射。 */
    private val pending = ArrayDeque<Pair<Int, String>>()

    /**
     * Any value other than 0 or 2 reads as normal.
     */
    fun levelName(value: Int = level): String = when (value) {
        LEVEL_WARN -> "警告"
        LEVEL_FULL -> "完整"
        else -> "正常"
    }

    /**
     * 从设置存储重读日志等级与开关。
     * 刷新成功后把攒下的日志一次性放行（见 [pending]）。
     */
    fun refresh() {
        if (!tryRefresh()) return
        // pending is drained only from here.
        flushPending()
    }

    /** 只读设置并置位 [ready]，不补发 [pending]。 */
    private fun tryRefresh(): Boolean = runCatching {
        getSPrefs().let {
            // Stored values outside 0..2 are clamped, e.g. 5 becomes LEVEL_FULL and -1 becomes
            // LEVEL_WARN.
            level = it.getInt(keyLevel, LEVEL_NORMAL).coerceIn(LEVEL_WARN, LEVEL_FULL)
            toXposed = it.getBoolean(keyToXposed, true)
        }
    }.isSuccess.also { if (it) ready = true }

    private fun flushPending() {
        // pending is shared by every thread that logs, so it is only touched under its own lock.
        while (true) {
            val (priority, text) = synchronized(pending) { pending.removeFirstOrNull() } ?: break
            // Filtering uses the level read at flush time, not the level in force when the entry
            // was queued.
            if (!allowed(priority)) continue
            emitChunks(priority, text)
        }
    }

    /** e / w 恒发；INFO 需 NORMAL 及以上；其余需 FULL。 */
    private fun allowed(priority: Int): Boolean = when (priority) {
        android.util.Log.ERROR, android.util.Log.WARN -> true
        android.util.Log.INFO -> level >= LEVEL_NORMAL
        else -> level >= LEVEL_FULL
    }

    @JvmStatic
    private fun emit(priority: Int, text: String) {
        // Logcat always gets the line; toXposed only controls the framework copy.
        android.util.Log.println(priority, TAG, text)
        // 开关开着且框架可用时再发给框架
        if (toXposed && HookEnv.module != null) HookEnv.log(priority, TAG, text)
    }

    private fun emitChunks(priority: Int, text: String) {
        // A 7000-character message goes out as chunks of 3000, 3000 and 1000 characters.
        if (text.length <= maxLength) {
            emit(priority, text)
        } else {
            var start = 0
            while (start < text.length) {
                val end = min(start + maxLength, text.length)
                emit(priority, text.substring(start, end))
                start = end
            }
        }
    }

    @JvmStatic
    private fun doLog(priority: Int, text: Any?) {
        val message = if (text is Throwable) {
            // A Throwable is logged as its full stack trace; a null text logs as "null".
            android.util.Log.getStackTraceString(text)
        } else {
            text.toString()
        }
        // 未就绪且刷新失败时先入队（最多 200 条），等 refresh 成功后再按当时的等级决定。
        if (!ready && !tryRefresh()) {
            synchronized(pending) { if (pending.size < 200) pending.addLast(priority to message) }
            return
        }
        if (!allowed(priority)) return
        emitChunks(priority, message)
    }

    /** INFO 级：一个功能走完了 */
    @JvmStatic
    fun done(text: Any?) = doLog(android.util.Log.INFO, text)

    /** DEBUG 级：单步状态，FULL 档才输出 */
    @JvmStatic
    fun step(text: Any?) = doLog(android.util.Log.DEBUG, text)

    @JvmStatic
    fun w(text: Any?) = doLog(android.util.Log.WARN, text)

    @JvmStatic
    fun e(text: Any?) = doLog(android.util.Log.ERROR, text)

    @JvmStatic
    fun i(text: Any?) = doLog(android.util.Log.INFO, text)

    @JvmStatic
    fun d(text: Any?) = doLog(android.util.Log.DEBUG, text)

    @JvmStatic
    fun v(text: Any?) = doLog(android.util.Log.VERBOSE, text)
}
