/*
 * Finds methods in the app's dex bytecode through a DexKit bridge bound to one class loader, and
 * returns them as accessible reflective `Method` objects. The bridge is built once at
 * construction, and only if the native library loads. When the bridge is null, or a query throws,
 * queries return an empty list instead of failing. The string search fetches raw hits and then
 * filters them in Kotlin, while the invoke searches push the same optional filters into a DexKit
 * matcher. Every hit passes through `toMethodOrNull`, which falls back to a manual superclass
 * walk, and callers should `close()` the helper when done.
 */
package me.zallaria.qmhelper.utils

import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.lang.reflect.Method

import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.query.BatchFindMethodUsingStrings
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.query.enums.StringMatchType
import org.luckypray.dexkit.query.matchers.MethodMatcher
import org.luckypray.dexkit.query.matchers.MethodsMatcher
import org.luckypray.dexkit.result.MethodData

/**
 * DexKit 运行期字节码索引包装器。
 *
 * 初始化失败不抛异常：降级为直接返回空结果，由调用方决定是否回退反射等方案。
 */
class DexHelper(private val classLoader: ClassLoader) : AutoCloseable {

    /**
     * The bridge is null if the native library is missing or creation throws. Each query checks it
     * first, so setup failures only show up as empty results.
     */
    private val bridge: DexKitBridge? = if (!NativeLib.ensureLoaded()) null else runCatching {
        DexKitBridge.create(classLoader, true).also {
            Log.d("DexKit 索引就绪（classloader=${classLoader.javaClass.name}）")
        }
    }.onFailure {
        Log.e("DexKit 初始化失败")
        Log.e(it)
    }.getOrNull()

    /**
     * This is false both when there is no bridge and when the bridge reports itself invalid.
     */
    val isReady: Boolean get() = bridge?.isValid == true

    /**
     * 按字符串常量定位方法。
     *
     * @param str 方法体内引用的字符串常量
     * @param matchPrefix 开启则按前缀匹配，默认按子串匹配（contains）
     * @param findFirst 仅取首个命中（默认）
     * @return 命中方法列表，未命中/不可用时为空
     */
    fun findMethodUsingString(
        str: String,
        matchPrefix: Boolean = false,
        returnType: Class<*>? = null,
        parameterCount: Int = -1,
        parameterShorty: String? = null,
        declaringClass: Class<*>? = null,
        parameterTypes: Array<Class<*>>? = null,
        findFirst: Boolean = true,
    ): List<Method> {
        val matchType = if (matchPrefix) StringMatchType.StartsWith else StringMatchType.Contains
        val methods = queryUsingString(str, matchType)
        // The sequence is lazy, so with `findFirst` only hits up to the first one that passes
        // every filter and resolves are converted to `Method`. A `-1` parameter count, a null
        // value or an empty array disables that filter.
        val sequence = methods.asSequence()
            .filter { matchesReturnType(it, returnType) }
            .filter { parameterCount < 0 || it.paramCount == parameterCount }
            .filter { parameterShorty == null || protoShortyOf(it) == parameterShorty }
            .filter { declaringClass == null || it.declaredClassName == declaringClass.name }
            .filter { parameterTypes.isNullOrEmpty() || matchesParamTypes(it, parameterTypes) }
            .mapNotNull { methodData -> toMethodOrNull(methodData).also { method ->
                    if (method == null) {
                        Log.d("DexKit 解析失败: ${methodData.methodSign}")
                    }
                } }
        // Example: if there are 5 raw hits, 2 fail the filters and the first survivor fails to
        // resolve, the second survivor is returned and the log reads raw=5 ok=1.
        val result = (if (findFirst) sequence.take(1) else sequence).toList()
        // `raw` counts hits before filtering, and `首个` is the first raw hit, which is not
        // necessarily the method returned.
        Log.d(
            "DexKit 字符串定位 [$str] raw=${methods.size} ok=${result.size}" +
                (if (methods.isNotEmpty()) " 首个=${methods.first().methodSign}" else ""),
        )
        return result
    }

    /**
     * 使用更低层 BatchFindMethodUsingStrings 接口。
     */
    private fun queryUsingString(
        usingString: String,
        matchType: StringMatchType,
    ): List<MethodData> {
        val target = bridge ?: return emptyList()
        return runCatching {
            val query = BatchFindMethodUsingStrings()
            // A single group is registered under the key "q", and the result is read back under
            // that same key. A missing key yields an empty list.
            query.groups(mapOf("q" to listOf(usingString)), matchType, false)
            target.batchFindMethodUsingStrings(query)["q"]?.toList().orEmpty()
        }.getOrElse {
            Log.e("DexKit 批量字符串搜索失败 [$usingString]")
            Log.e(it)
            emptyList()
        }
    }

    /**
     * The comparison uses `Class.name`, so primitives compare as "int" or "void" and reference
     * types by their fully qualified name.
     */
    private fun matchesReturnType(method: MethodData, returnType: Class<*>?): Boolean =
        returnType == null || method.returnTypeName == returnType.name

    /**
     * Sizes must match, and each position accepts either the qualified or the simple name, e.g.
     * "java.lang.String" or "String" both match `String::class.java`.
     */
    private fun matchesParamTypes(method: MethodData, paramTypes: Array<Class<*>>): Boolean {
        val actual = method.paramTypeNames
        return actual.size == paramTypes.size && paramTypes.indices.all { index ->
            actual[index] == paramTypes[index].name ||
                actual[index] == paramTypes[index].simpleName
        }
    }

    /**
     * The return type comes first and then each parameter, e.g. `int f(String, long)` gives "ILJ".
     * Every non-primitive type, arrays included, becomes 'L'.
     */
    private fun protoShortyOf(method: MethodData): String = buildString {
        append(shortyOf(method.returnTypeName))
        method.paramTypeNames.forEach { append(shortyOf(it)) }
    }

    private fun shortyOf(typeName: String): Char = when (typeName) {
        "void" -> 'V'
        "boolean" -> 'Z'
        "byte" -> 'B'
        "short" -> 'S'
        "char" -> 'C'
        "int" -> 'I'
        "long" -> 'J'
        "float" -> 'F'
        "double" -> 'D'
        else -> 'L'
    }

    /**
     * 定位调用了目标成员的方法。
     */
    fun findMethodInvoking(
        target: Member,
        returnType: Class<*>? = null,
        parameterCount: Int = -1,
        parameterShorty: String? = null,
        declaringClass: Class<*>? = null,
        parameterTypes: Array<Class<*>>? = null,
        findFirst: Boolean = true,
    ): List<Method> = query(findFirst) { m ->
        m.invokeMethods(MethodsMatcher().add(matcherOf(target)))
        // Each constraint is added to the matcher only when the caller supplies it.
        returnType?.let { m.returnType(it) }
        if (parameterCount >= 0) m.paramCount(parameterCount)
        parameterShorty?.let { m.protoShorty(it) }
        declaringClass?.let { m.declaredClass(it) }
        if (!parameterTypes.isNullOrEmpty()) m.paramTypes(*parameterTypes)
    }

    /**
     * 定位被目标成员调用的方法（与 [findMethodInvoking] 方向相反）。
     */
    fun findMethodInvoked(
        target: Member,
        returnType: Class<*>? = null,
        parameterCount: Int = -1,
        parameterShorty: String? = null,
        declaringClass: Class<*>? = null,
        parameterTypes: Array<Class<*>>? = null,
        findFirst: Boolean = true,
    ): List<Method> = query(findFirst) { m ->
        m.callerMethods(MethodsMatcher().add(matcherOf(target)))
        // The filters are the same as in `findMethodInvoking`; only the relation to `target` is
        // inverted via `callerMethods`.
        returnType?.let { m.returnType(it) }
        if (parameterCount >= 0) m.paramCount(parameterCount)
        parameterShorty?.let { m.protoShorty(it) }
        declaringClass?.let { m.declaredClass(it) }
        if (!parameterTypes.isNullOrEmpty()) m.paramTypes(*parameterTypes)
    }

    /** 预建全量索引（best-effort；失败仅记录日志）。 */
    fun createFullCache(): Result<Unit?> = runCatching {
        // With no bridge this succeeds with null. A thrown failure is returned inside the `Result`
        // and logged as a warning.
        bridge?.initFullCache()
    }.onFailure {
        Log.w("initFullCache 失败（不影响使用）: ${it.message}")
    }

    override fun close() {
        // Errors while closing are swallowed.
        runCatching { bridge?.close() }
    }

    // ---- 内部 ----

    private fun matcherOf(target: Member): MethodMatcher = when (target) {
        is Method -> MethodMatcher(target)
        is Constructor<*> -> MethodMatcher(target)
        else -> throw IllegalArgumentException("不支持的成员: $target")
    }

    private inline fun query(
        findFirst: Boolean,
        configure: (MethodMatcher) -> Unit,
    ): List<Method> {
        val b = bridge ?: return emptyList()
        return runCatching {
            val finder = FindMethod().apply {
                // `findFirst` is passed to the engine, so the search itself stops early rather
                // than being trimmed afterwards.
                this.findFirst = findFirst
                matcher(MethodMatcher().also(configure))
            }
            // Hits that cannot be resolved are dropped without logging, unlike in the string
            // search.
            b.findMethod(finder).mapNotNull(::toMethodOrNull)
        }.getOrElse {
            Log.e("DexKit 查询失败")
            Log.e(it)
            emptyList()
        }
    }

    private fun toMethodOrNull(md: MethodData): Method? {
        // This is the primary path. The method is made accessible so callers can invoke non-public
        // members directly.
        runCatching { md.getMethodInstance(classLoader) }.getOrNull()?.also {
            it.isAccessible = true
            return it
        }

        // 回退：沿继承链按方法名与参数简单类名手动查找
        var declaringClass = runCatching { md.declaredClass?.getInstance(classLoader) }
            .getOrNull()
            ?: return null
        // The fallback compares the last dot-separated segment of each expected name with each
        // parameter's simple name, e.g. "java.util.List" becomes "List".
        val expectedParams = md.paramTypeNames
        while (true) {
            val method = declaringClass.declaredMethods.firstOrNull { method ->
                method.name == md.methodName &&
                    method.parameterTypes.map { it.simpleName } ==
                        expectedParams.map { it.substringAfterLast('.') }
            }
            if (method != null) return method.also { it.isAccessible = true }
            // The walk climbs the superclass chain and returns null once `superclass` is null.
            declaringClass = declaringClass.superclass ?: return null
        }
    }

    /**
     * All six encode and decode functions return their argument unchanged.
     */
    fun decodeClassIndex(clazz: Class<*>): Class<*> = clazz
    fun decodeMethodIndex(member: Member): Member = member
    fun decodeFieldIndex(field: Field): Field = field
    fun encodeClassIndex(clazz: Class<*>): Class<*> = clazz
    fun encodeMethodIndex(member: Member): Member = member
    fun encodeFieldIndex(field: Field): Field = field
}
