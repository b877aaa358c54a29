/*
 * Stand-in for DexKit (org.luckypray.dexkit): the registry serves only 2.0.1, which lacks members
 * that DexHelper calls, and its engine is native Android code that can't load on a JVM. Only the
 * called members; creating a bridge fails, as there is no dex engine here.
 */
package org.luckypray.dexkit

import org.luckypray.dexkit.query.BatchFindMethodUsingStrings
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.result.MethodData
import java.io.Closeable

class DexKitBridge private constructor() : Closeable {
    val isValid: Boolean get() = false

    fun batchFindMethodUsingStrings(query: BatchFindMethodUsingStrings): Map<String, List<MethodData>> = emptyMap()

    fun findMethod(query: FindMethod): List<MethodData> = emptyList()

    fun initFullCache() {}

    override fun close() {}

    companion object {
        @JvmStatic
        fun create(classLoader: ClassLoader, useMemoryDexFile: Boolean): DexKitBridge =
            throw UnsupportedOperationException("DexKit stand-in: no dex engine here for $classLoader")
    }
}
