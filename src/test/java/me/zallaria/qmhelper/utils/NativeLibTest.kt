/*
 * Checks where NativeLib finds libdexkit.so and that describe reports it. The sources are the
 * module's nativeLibraryDir, a lib/<folder>/ beside the module APK, and an entry for the device's
 * first ABI extracted from the APK into the code cache. setUp clears the cached load state and
 * every source, so each test enables only the one it means to exercise. The last test checks that
 * DexHelper degrades to empty results when the library is missing or has nothing to read.
 */
package me.zallaria.qmhelper.utils

import android.content.pm.ApplicationInfo
import android.os.Build
import me.zallaria.qmhelper.Fixtures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URLClassLoader
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class NativeLibTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * The built library that each test copies into the place it tests.
     */
    private val lib = File("target/native/libdexkit.so")

    @Before
    fun setUp() {
        // Resets what NativeLib remembers from an earlier load through reflection; each setter
        // returns its receiver, so the calls chain.
        NativeLib.setObjectField("loaded", null).setObjectField("loadedFrom", null)
        HookEnv.moduleApplicationInfo = null
        HookEnv.moduleApkPath = ""
        HookEnv.appContext = Fixtures.app
    }

    @Test
    fun loadsFromTheModulesNativeLibraryDir() {
        val dir = tmp.newFolder("native")
        lib.copyTo(File(dir, "libdexkit.so"))
        HookEnv.moduleApplicationInfo = ApplicationInfo().apply { nativeLibraryDir = dir.path }
        assertTrue(NativeLib.ensureLoaded())
        assertEquals(File(dir, "libdexkit.so").absolutePath, NativeLib.describe())
    }

    @Test
    fun loadsFromALibFolderBesideTheApk() {
        val apk = File(tmp.root, "base.apk")
        // The folder under lib is named "any", so the lookup takes whatever folder sits there.
        lib.copyTo(File(tmp.root, "lib/any/libdexkit.so"))
        HookEnv.moduleApkPath = apk.path
        assertTrue(NativeLib.ensureLoaded())
        assertEquals(File(tmp.root, "lib/any/libdexkit.so").absolutePath, NativeLib.describe())
    }

    @Test
    fun extractsFromTheApkIntoTheCodeCache() {
        // Named after the first supported ABI, which is the entry the extraction looks for.
        val entry = "lib/${Build.SUPPORTED_ABIS.first()}/libdexkit.so"
        val apk = File(tmp.root, "base.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry(entry))
            zip.write(lib.readBytes())
        }
        HookEnv.moduleApkPath = apk.path
        // A copy left by an older module, or by an extraction that broke off, is replaced.
        val extracted = File(Fixtures.app.codeCacheDir, "libdexkit.so").apply { writeText("stale") }
        assertTrue(NativeLib.ensureLoaded())
        // When the library was extracted, describe adds the APK entry it came from.
        assertEquals("${extracted.absolutePath}（从 APK 的 $entry 解出）", NativeLib.describe())
    }

    @Test
    fun failsWhenNoneHoldsItAndDexHelperGivesEmptyResults() {
        // No source is set, so loading fails and describe gives its not-loaded text.
        assertFalse(NativeLib.ensureLoaded())
        assertEquals("未加载", NativeLib.describe())
        assertEmpty(DexHelper(javaClass.classLoader!!))

        HookEnv.moduleApplicationInfo = ApplicationInfo().apply { nativeLibraryDir = lib.parentFile!!.absolutePath }
        // Clears the earlier failed attempt, so the next load actually tries the folder set just
        // above.
        NativeLib.setObjectField("loaded", null)
        // Loaded, but a class loader with no class folders gives DexKit nothing to read.
        assertEmpty(DexHelper(URLClassLoader(arrayOf(), null)))
        // The empty results above came from having no classes to read, not from a failed load.
        assertTrue(NativeLib.ensureLoaded())
    }

    /**
     * A helper that can't work must say so, return nothing from each search, still report success
     * when building its full cache, and close without throwing.
     */
    private fun assertEmpty(dex: DexHelper) {
        val target = String::class.java.getMethod("trim")
        assertFalse(dex.isReady)
        assertEquals(emptyList<Any>(), dex.findMethodUsingString("x") + dex.findMethodInvoking(target) + dex.findMethodInvoked(target))
        assertTrue(dex.createFullCache().isSuccess)
        dex.close()
    }
}
