/*
 * Loads the dexkit native library at most once per process, trying four sources in order and
 * stopping at the first success. ensureLoaded caches the outcome in loaded and the route taken in
 * loadedFrom, which describe reports. tryLoad walks the routes, with loadFile guarding each file
 * attempt, and extractFromApkAndLoad copies the library out of the module APK as the last resort.
 */
package me.zallaria.qmhelper.utils

import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipFile

/**
 * 内置 native 库（libdexkit.so）的加载器。
 *
 * 加载顺序（任一条成功即返回，[loadedFrom] 记录是哪条路）：
 *
 * 1. [System.loadLibrary]("dexkit")
 * 2. 模块 ApplicationInfo#nativeLibraryDir 下的 libdexkit.so
 * 3. 模块 APK 同级 lib/ 下各子目录里的 libdexkit.so
 * 4. 直读 APK zip 里 lib/<abi>/libdexkit.so，解压到 codeCacheDir + System.load
 */
object NativeLib {
    /**
     * Base name without the lib prefix or the .so suffix, which is the form System.loadLibrary
     * expects; libFileName turns it into libdexkit.so.
     */
    private const val LIB_NAME = "dexkit"

    /**
     * Three states: null means not yet attempted, false means every route failed and no retry will
     * happen, and true means loaded.
     */
    @Volatile
    private var loaded: Boolean? = null

    /**
     * Holds the route that worked, such as a file path or the loadLibrary call; it stays null on
     * failure.
     */
    @Volatile
    private var loadedFrom: String? = null

    /** 第一次调会真的去加载；之后总是返回缓存结果。 */
    fun ensureLoaded(): Boolean {
        // Fast path without a lock; @Volatile makes a value written inside the lock visible here.
        loaded?.let { return it }
        synchronized(this) {
            // Checked again under the lock, so threads racing past the fast path run tryLoad only
            // once.
            loaded?.let { return it }
            val from = tryLoad()
            loaded = from != null
            loadedFrom = from
            if (from != null) {
                Log.i("DexKit native 库已加载：$from")
            } else {
                Log.e("DexKit native 库加载失败：四条路径全试过了")
            }
            return loaded == true
        }
    }

    /** 上次成功的加载路径描述，没加载成功返回"未加载" */
    fun describe(): String = loadedFrom ?: "未加载"

    private fun libFileName(): String = "lib$LIB_NAME.so"

    /**
     * Returns the absolute path on success and null if the file is missing or System.load throws,
     * so callers can chain ?.let { return it }.
     */
    private fun loadFile(file: File): String? {
        if (!file.isFile) return null
        return runCatching {
            System.load(file.absolutePath)
            file.absolutePath
        }.getOrNull()
    }

    private fun tryLoad(): String? {
        // 1) System.loadLibrary
        if (runCatching { System.loadLibrary(LIB_NAME) }.isSuccess) {
            // Any non-null string counts as success for ensureLoaded.
            return "System.loadLibrary(\"$LIB_NAME\")"
        }

        // 2) 模块的 nativeLibraryDir
        HookEnv.moduleApplicationInfo?.nativeLibraryDir?.let { nativeDir ->
            loadFile(File(nativeDir, libFileName()))?.let { return it }
        }

        // 3) 模块 APK 同级 lib/ 下的各子目录
        val apkPath = HookEnv.moduleApkPath.takeIf { it.isNotEmpty() }
        if (apkPath != null) {
            // Subdirectories of lib are tried in whatever order listFiles returns; an entry that
            // is not a directory just fails the isFile check.
            val moduleRoot = File(apkPath).parentFile
            if (moduleRoot != null) {
                val libDir = File(moduleRoot, "lib")
                libDir.listFiles()?.forEach { dir ->
                    loadFile(File(dir, libFileName()))?.let { return it }
                }
            }
        }

        // 4) 最后兜底：直接从 APK zip 里读 lib/<abi>/libdexkit.so 字节流，写到 codeCacheDir
        return extractFromApkAndLoad()
    }

    private fun extractFromApkAndLoad(): String? {
        val apkPath = HookEnv.moduleApkPath.takeIf { it.isNotEmpty() }
        if (apkPath == null) {
            Log.d("DexKit 库：拿不到模块 APK 路径")
            return null
        }
        val cacheDir = HookEnv.appContext?.codeCacheDir
        if (cacheDir == null) {
            Log.d("DexKit 库：拿不到 codeCacheDir")
            return null
        }
        // Only the primary ABI is looked up: if arm64-v8a is listed first, the entry is
        // lib/arm64-v8a/libdexkit.so.
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: return null
        val entryPath = "lib/$abi/${libFileName()}"
        // The target name is fixed, so each extraction overwrites the previous copy.
        val target = File(cacheDir, libFileName())

        return runCatching {
            ZipFile(apkPath).use { zip ->
                val entry = zip.getEntry(entryPath) ?: return@use
                // codeCacheDir 里已有、且与 APK 里这一项内容一致（CRC 相同）就跳过提取
                if (!target.isFile || CRC32().apply { update(target.readBytes()) }.value != entry.crc) {
                    // Reached when there is no cached copy or its CRC32 differs from the CRC
                    // recorded for the zip entry.
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(target).use { output -> input.copyTo(output) }
                    }
                }
            }
            // If the entry was absent and no earlier copy exists, there is nothing to load.
            if (!target.isFile) return@runCatching null
            target.setExecutable(true, /* ownerOnly = */ false)
            System.load(target.absolutePath)
            target.absolutePath + "（从 APK 的 $entryPath 解出）"
        }.getOrElse {
            Log.d("DexKit 库：从 APK 解压加载失败 ${it.message}")
            null
        }
    }
}
