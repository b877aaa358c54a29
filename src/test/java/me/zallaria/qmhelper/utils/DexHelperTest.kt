/*
 * Checks DexHelper's searches of compiled code against DexSample, whose methods each hold a known
 * string literal or call one another. setUp points the module's native library folder at
 * target/native and builds a helper over the test's class loader, which must report ready.
 * tearDown closes it and expects it to report not ready, so each test gets its own helper. Results
 * are compared as sets of "Class.method" names, which ignores order and duplicates.
 */
package me.zallaria.qmhelper.utils

import android.content.pm.ApplicationInfo
import me.zallaria.qmhelper.Fixtures
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Method

/** A small class whose code the queries read. */
class DexSample {
    /**
     * Its string starts with "dexsample:" and contains "label", so both a prefix search and a
     * contains search match it.
     */
    fun label(id: Int): String = "dexsample:label #$id"
    /**
     * Its string "dexsample:labels" also contains "label", and its call to label makes it label's
     * only caller.
     */
    fun labelAll(ids: IntArray, sep: String): String = "dexsample:labels" + sep + label(ids.size)
    fun size(names: Array<String>): Long = (names + "dexsample:size").size.toLong()
    /**
     * Holds no string of its own; it only calls size, so it is the fixture for finding callees.
     */
    fun sizeOf(name: String): Long = size(arrayOf(name))
}

@RunWith(RobolectricTestRunner::class)
class DexHelperTest {
    private lateinit var dex: DexHelper
    private val sample = DexSample::class.java

    @Before
    fun setUp() {
        HookEnv.appContext = Fixtures.app
        HookEnv.moduleApplicationInfo = ApplicationInfo().apply { nativeLibraryDir = File("target/native").absolutePath }
        dex = DexHelper(javaClass.classLoader!!)
        assertTrue(dex.isReady)
    }

    @After
    fun tearDown() {
        dex.close()
        assertFalse(dex.isReady)
    }

    /**
     * Collapses overloads and order, so the assertions below compare plain sets.
     */
    private fun names(methods: List<Method>) = methods.map { "${it.declaringClass.simpleName}.${it.name}" }.toSet()

    @Test
    fun findsMethodsUsingAStringByPrefixOrContainsWithFilters() {
        fun find(str: String, prefix: Boolean = false, returnType: Class<*>? = null, count: Int = -1, shorty: String? = null,
                 params: Array<Class<*>>? = null) =
            names(dex.findMethodUsingString(str, prefix, returnType, count, shorty, sample, params, findFirst = false))

        // A contains search: both label strings hold "label", while "dexsample:size" does not.
        assertEquals(setOf("DexSample.label", "DexSample.labelAll"), find("label"))
        // No string here starts with "label"; each starts with "dexsample:".
        assertEquals(emptySet<String>(), find("label", prefix = true))
        val all = find("dexsample:", prefix = true)
        assertEquals(setOf("DexSample.label", "DexSample.labelAll", "DexSample.size"), all)
        // size returns Long and holds the string; sizeOf also returns Long but holds no string, so
        // it is not a match.
        assertEquals(setOf("DexSample.size"), find("dexsample:", true, returnType = Long::class.java))
        // Only labelAll takes two parameters.
        assertEquals(setOf("DexSample.labelAll"), find("dexsample:", true, count = 2))
        assertEquals(setOf("DexSample.label"), find("dexsample:", true, shorty = "LI"))
        // int[] by its simple name, String by its full name.
        assertEquals(setOf("DexSample.labelAll"), find("dexsample:", true, params = arrayOf(IntArray::class.java, String::class.java)))
        // Without findFirst = false the search stops at one hit, which must be one of the three
        // found above.
        val first = dex.findMethodUsingString("dexsample:", matchPrefix = true, declaringClass = sample)
        assertEquals(1, first.size)
        assertTrue(names(first).single() in all)
        // Without the declaring class, this test's own method holds the string too.
        assertTrue("DexHelperTest.findsMethodsUsingAStringByPrefixOrContainsWithFilters" in
            names(dex.findMethodUsingString("dexsample:", matchPrefix = true, findFirst = false)))
    }

    @Test
    fun findsCallersAndCallees() {
        val label = sample.getMethod("label", Int::class.java)
        assertEquals(listOf(sample.getMethod("labelAll", IntArray::class.java, String::class.java)), dex.findMethodInvoking(label, findFirst = false))
        // labelAll takes two parameters, so filtering callers to one leaves nothing.
        assertEquals(emptyList<Method>(), dex.findMethodInvoking(label, parameterCount = 1))
        val sizeOf = sample.getMethod("sizeOf", String::class.java)
        assertEquals(listOf(sample.getMethod("size", Array<String>::class.java)), dex.findMethodInvoked(sizeOf, findFirst = false))
        // size returns Long, so asking for a String return drops it.
        assertEquals(emptyList<Method>(), dex.findMethodInvoked(sizeOf, returnType = String::class.java))
        assertEquals(emptyList<Method>(), dex.findMethodInvoking(Integer::class.java.getField("MAX_VALUE")))
    }
}
