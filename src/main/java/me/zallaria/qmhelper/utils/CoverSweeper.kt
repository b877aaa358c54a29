/*
 * Adds missing cover art to downloaded flac and mp3 files in the song directories, and handles
 * each file version at most once. start loads a saved set of path|size|mtime fingerprints and
 * tries to install after-hooks on two download-finished methods. It then starts a daemon thread
 * that sweeps once after 20 s, and keeps sweeping every POLL_INTERVAL_MS only when no hook was
 * installed. Each hooked callback starts a short thread that waits out the settle window and then
 * sweeps. Only one sweep runs at a time, and every fingerprint added is written back to the ledger
 * file.
 */
package me.zallaria.qmhelper.utils

import me.zallaria.qmhelper.classLoader
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 下载补封面。两条触发通道，互斥降级：
 *
 * 1. 挂 QQ 音乐的「下载完成」回调（u.onFinish / t.M0）——下完就补。
 *    挂不上就返回 false，退回轮询。
 * 2. 挂不上回调时，后台线程每 [POLL_INTERVAL_MS] 扫一遍歌曲目录兜底。
 *
 * 启动后无论哪条通道，都会先做一次启动扫描。默认关（[KEY_SWITCH]）。
 */
object CoverSweeper {

    private const val POLL_INTERVAL_MS = 15_000L   // 轮询兜底间隔
    private const val SETTLE_MS = 5_000L          // 文件 mtime 超过这么久未动，才认为已下完
    private const val KEY_SWITCH = "auto_cover_download"
    private const val MAX_DONE = 3000              // 账本大小防护，超了整体清空

    /**
     * PLAIN_EXTS decides which files are listed, and SUPPORTED_EXTS limits which ones attach
     * handles, so ogg, m4a, mp4 and wav files are listed but skipped without being recorded.
     */
    private val PLAIN_EXTS = setOf("flac", "mp3", "ogg", "m4a", "mp4", "wav")
    private val SUPPORTED_EXTS = setOf("flac", "mp3")

    /**
     * started makes start run only once, and running stops sweeps from the polling thread and the
     * trigger threads from overlapping.
     */
    private val started = AtomicBoolean(false)
    private val running = AtomicBoolean(false)

    /** “文件路径|大小|mtime”指纹，持久化到文件，避免重启后再扫一遍。 */
    private val done = ConcurrentHashMap.newKeySet<String>()

    /** 挂载并启动，内部幂等。 */
    fun start() {
        if (!started.compareAndSet(false, true)) return
        loadDone()

        // 先挂“下载完成”回调，挂不上就退回轮询——这俩是互斥降级，别后台空转。
        val callbackOk = installDownloadHooks()
        if (callbackOk) {
            Log.done("补封面：已挂下载完成回调")
        } else {
            Log.w("补封面：没挂上下载回调，退回每 ${POLL_INTERVAL_MS / 1000}s 轮询")
        }

        Thread({
            // 启动后延迟 20s 再做首次扫描
            sleep(20_000)
            sweep("启动扫描")
            // When a hook is installed, this thread ends after the startup sweep, and later sweeps
            // come only from onDownloadFinished.
            if (callbackOk) return@Thread
            while (!Thread.currentThread().isInterrupted) {
                sleep(POLL_INTERVAL_MS)
                sweep("轮询")
            }
        }, "QMHelper-CoverSweeper").apply { isDaemon = true; start() }
    }

    /** 下载回调触发：稍等 3s 让文件落盘，再等满 [SETTLE_MS] 让它过稳定期，然后扫一遍。 */
    private fun onDownloadFinished() {
        Thread({
            // The wait is 3000 + 5000 = 8000 ms, so a file that just finished is normally older
            // than SETTLE_MS by the time attach checks it.
            sleep(3_000 + SETTLE_MS)
            sweep("下载完成")
        }, "QMHelper-CoverSweeper-trigger").apply { isDaemon = true; start() }
    }

    /**
     * 挂 QQ 音乐的下载完成回调。任一回调真的挂上即视为挂上；
     * 出错只打一行警告，返回值决定是否退回轮询。
     */
    private fun installDownloadHooks(): Boolean {
        // hooked is set only when hookAfter returns non-null, and each attempt catches its own
        // errors, so one failed hook does not stop the other.
        var hooked = false
        // onDownloadFinished 里只起一个补封面线程，回调本身立刻返回。
        runCatching {
            "com.tencent.qqmusic.business.musicdownload.u".from(classLoader)?.apply {
                try {
                    findMethodExactOrNull(this, "onFinish", Any::class.java)?.hookAfter { onDownloadFinished() }?.let { hooked = true }
                } catch (e: Throwable) {
                    Log.e(e)
                }
            }
        }.onFailure { Log.w("补封面：挂 onFinish 失败 ${it.message}") }

        runCatching {
            val t = "com.tencent.qqmusic.business.musicdownload.t".from(classLoader)
            val task = "com.tencent.qqmusic.business.musicdownload.DownloadSongTask".from(classLoader)
            if (t != null && task != null) {
                try {
                    findMethodExactOrNull(t, "M0", task)?.hookAfter { onDownloadFinished() }?.let { hooked = true }
                } catch (e: Throwable) {
                    Log.e(e)
                }
            }
        }.onFailure { Log.w("补封面：挂 M0 失败 ${it.message}") }

        return hooked
    }

    private fun sweep(reason: String) {
        // 开关每轮现读：刚打开立刻生效，不用重启。
        if (!sPrefs.getBoolean(KEY_SWITCH, false)) return
        // A call skipped here queues no retry, so its files wait for the next trigger or poll.
        if (!running.compareAndSet(false, true)) return // 上一轮没跑完，跳过
        var filled = 0
        try {
            for (file in plainSongs()) {
                if (attach(file)) filled++
            }
            if (filled > 0) Log.done("补封面（$reason）：处理了 $filled 个文件")
        } catch (t: Throwable) {
            Log.w("补封面（$reason）异常：${t.message}")
        } finally {
            running.set(false)
        }
    }

    /** 枚举歌曲目录下扩展名受认可的音频文件，按文件名排序。 */
    private fun plainSongs(): List<File> {
        val all = ArrayList<File>()
        for (dir in Decryptor.songDirs()) {
            all.addAll(dir.listFiles()?.toList().orEmpty())
        }
        return all.filter { it.isFile && extOf(it) != null }
            .sortedBy { it.name.lowercase() }
    }

    /** 给单个文件补封面。写入成功返回 true；已有封面或远程查不到也记入账本，防重复处理。 */
    private fun attach(file: File): Boolean {
        val ext = extOf(file) ?: return false
        if (ext !in SUPPORTED_EXTS) return false            // 非 flac/mp3 本补丁写不了标签
        // The key includes size and mtime, so a replaced or rewritten file such as
        // /x/a.mp3|4096|123456 becoming /x/a.mp3|5120|123999 is examined again.
        val key = "${file.absolutePath}|${file.length()}|${file.lastModified()}"
        if (key in done) return false
        // 下载刚完成的文件 mtime 可能还在变，等稳定再读，避免读半截
        if (System.currentTimeMillis() - file.lastModified() < SETTLE_MS) return false

        if (CoverArt.hasCover(file, ext)) { remember(key); return false }
        if (!CoverArt.attach(file, file.absolutePath, ext)) { remember(key); return false } // 远程查不到，标记后不再白查
        // attach 成功写回后 mtime 已变，必须按写入后的指纹标记，否则下一轮又被认作新文件
        remember("${file.absolutePath}|${file.length()}|${file.lastModified()}")
        Log.done("补封面：已写入 ${file.name}")
        return true
    }

    private fun extOf(file: File): String? {
        // A name with no dot gives an empty extension, which is not in PLAIN_EXTS, so the file is
        // treated as unsupported.
        val ext = file.name.substringAfterLast('.', "").lowercase()
        return ext.takeIf { it in PLAIN_EXTS }
    }

    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }

    private fun remember(key: String) {
        // The set is cleared before the add, so once it holds 3001 entries it drops to a single
        // key and earlier files may be checked again.
        if (done.size > MAX_DONE) done.clear()
        done.add(key)
        saveDone()
    }

    // ---------- 已处理过账本（TSV） ----------

    private fun storeFile(): File? = runCatching {
        // storeFile uses the external files dir when there is one, otherwise filesDir. Any
        // exception makes it return null, and loading or saving is then skipped.
        val dir = File(currentContext.getExternalFilesDir(null) ?: currentContext.filesDir, "qmhelper")
        File(dir, "cover_done.tsv").also { it.parentFile?.mkdirs() }
    }.getOrNull()

    private fun loadDone() {
        val f = storeFile() ?: return
        if (!f.isFile) return
        runCatching {
            // The header line written by saveDone starts with #, so it is skipped. Loaded keys are
            // merged into done.
            f.forEachLine { line -> if (line.isNotBlank() && !line.startsWith("#")) done.add(line) }
        }.onFailure { Log.w("补封面：读取处理记录失败 ${it.message}") }
    }

    private fun saveDone() {
        val f = storeFile() ?: return
        runCatching {
            // bufferedWriter truncates the file, so every save rewrites the header and the whole
            // current set.
            f.bufferedWriter().use { w ->
                w.write("# path|size|mtime\n")
                done.forEach { w.write("$it\n") }
            }
        }.onFailure { Log.w("补封面：保存处理记录失败 ${it.message}") }
    }
}
