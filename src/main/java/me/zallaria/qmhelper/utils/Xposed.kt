/*
 * Wraps libxposed hooking and Java reflection in Kotlin extension functions. Every hook helper
 * finds an Executable and passes it to installHook. It finds it by name plus parameter specs, by
 * name alone across the superclass chain, or as all declared constructors. installHook attaches
 * one interceptor whose before or after branch drives a MethodHookParam around chain.proceed. Most
 * lookups walk from the given class up through its superclasses, take the first match and set it
 * accessible; the call, field and instance helpers build on them and unwrap
 * InvocationTargetException. The hook helpers log failures and return null or an empty list, the
 * OrNull variants silently return null, and the rest throw. HookEnv.module must be set before any
 * hook can be installed.
 */
package me.zallaria.qmhelper.utils

import dalvik.system.BaseDexClassLoader
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.Enumeration

/**
 * 安装一个方法/构造函数 hook，把 before/after 回调接到 libxposed 的 `intercept` 链上。
 * before：先调用回调，若回调已设结果则直接返回，否则继续原方法；
 * after：先执行原方法并把结果交给 [MethodHookParam]，再调用回调，回调改写结果时返回改写后的值。
 * 模块尚未挂载或成员不可 hook 时返回 null。
 */
fun installHook(member: Member, before: Boolean, priority: Int = 50, hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? {
    // libxposed hooks only Executable (Method or Constructor), so a Field or other Member is
    // rejected here with a log line instead of reaching module.hook.
    if (member !is Executable) {
        Log.e("不是可 hook 的可执行体: $member"); return null
    }
    // HookEnv.module is null until the module is attached; hooks requested before that are dropped
    // and the caller gets null, not an exception.
    val module = HookEnv.module ?: run {
        Log.e("XposedModule 尚未挂载，忽略 hook ${member.declaringClass?.name}#${member.name}")
        return null
    }
    // This try covers only building and registering the hook; the interceptor lambda runs later,
    // at each call of the target, so exceptions thrown by hooker are outside it.
    return try {
        module
            .hook(member)
            .setPriority(priority)
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(XposedInterface.Hooker { chain ->
                val p = MethodHookParam(chain, before)
                // Before branch order: hooker runs first. If it set a result, that result is
                // returned and the original is skipped. If p reports it has already proceeded, its
                // stored result is reused so the original is not run a second time. Otherwise the
                // original runs with p.args.
                if (before) {
                    hooker(p)
                    if (p.isOverridden) p.result
                    else if (p.hasProceeded()) p.proceededResult
                    else chain.proceed(p.args)
                } else {
                    // After branch: the original always runs first with p.args. Its result is
                    // seeded into p so the hooker can read it. The hooker's override wins only
                    // when isOverridden is set; otherwise r is returned unchanged.
                    val r = chain.proceed(p.args)
                    p.seedResult(r)
                    hooker(p)
                    if (p.isOverridden) p.result else r
                }
            })
    } catch (t: Throwable) {
        // Any failure while installing, for example from hook, setPriority or intercept, is logged
        // with the member name and turned into a null handle.
        Log.e("hook ${member.declaringClass?.name}#${member.name} 失败"); Log.e(t); null
    }
}

/** 调用回调，异常只记录日志、不向外抛出。 */
fun MethodHookParam.callHooker(hooker: (MethodHookParam) -> Unit) {
    // Callbacks passed through here cannot let an exception escape into the interceptor; the
    // hooked method then continues as if the callback had done nothing.
    try {
        hooker(this)
    } catch (t: Throwable) {
        Log.e("Error occurred calling hooker on $method")
        Log.e(t)
    }
}

/** 调用 replacer，异常时记录日志并返回 null。 */
fun MethodHookParam.callReplacer(replacer: (MethodHookParam) -> Any?): Any? =
    try {
        // Its return value becomes p.result in replace and replaceMethod, so a throwing replacer
        // makes the hooked call return null rather than run the original.
        replacer(this)
    } catch (t: Throwable) {
        Log.e("Error occurred calling replacer on $method")
        Log.e(t)
        null
    }

/** 以 before 回调 hook 该成员（回调异常不捕获）。 */
fun Member.hook(callback: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    installHook(this, true, hooker = callback)

/** 以 before 回调替换该成员的实现，replacer 的返回值作为结果。 */
fun Member.replace(replacer: (MethodHookParam) -> Any?): XposedInterface.HookHandle? =
    installHook(this, true) { p -> p.result = p.callReplacer(replacer) }

/** 在原方法执行后调用回调。 */
fun Member.hookAfter(hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    installHook(this, false) { p -> p.callHooker(hooker) }

/** 在原方法执行前调用回调。 */
fun Member.hookBefore(hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    installHook(this, true) { p -> p.callHooker(hooker) }

// region 按方法名 hook

/** 按方法名与参数定位方法并安装空的 before hook；找不到时返回 null。 */
fun Class<*>.hookMethod(method: String, vararg args: Any?): XposedInterface.HookHandle? =
    try {
        // A null lookup result skips installation. The empty callback sets no result, so the
        // interceptor simply proceeds to the original with p.args.
        findMethodExactOrNull(this, method, *args)
            ?.let { installHook(it, true) { _ -> } }
    } catch (t: Throwable) {
        Log.e(t)
        null
    }

/** 按方法名 BEFORE hook。 */
fun Class<*>.hookBeforeMethod(method: String, vararg args: Any?, hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    try {
        // Wrapping in callHooker means a throwing hooker is logged and the original still runs;
        // the outer catch only sees lookup or install errors.
        findMethodExactOrNull(this, method, *args)
            ?.let { installHook(it, true) { p -> p.callHooker(hooker) } }
    } catch (t: Throwable) {
        Log.e(t)
        null
    }

/** 按方法名 AFTER hook。 */
fun Class<*>.hookAfterMethod(method: String, vararg args: Any?, hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    try {
        findMethodExactOrNull(this, method, *args)
            ?.let { installHook(it, false) { p -> p.callHooker(hooker) } }
    } catch (t: Throwable) {
        Log.e(t)
        null
    }

/** 按方法名 AFTER hook，并指定 hook 优先级。 */
fun Class<*>.hookAfterMethodWithPriority(method: String, priority: Int, vararg args: Any?, hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    try {
        // priority is passed straight to setPriority, while every other helper here uses
        // installHook's default of 50.
        findMethodExactOrNull(this, method, *args)
            ?.let { installHook(it, false, priority) { p -> p.callHooker(hooker) } }
    } catch (t: Throwable) {
        Log.e(t)
        null
    }

/** 按方法名替换实现，replacer 的返回值作为结果。 */
fun Class<*>.replaceMethod(method: String, vararg args: Any?, replacer: (MethodHookParam) -> Any?): XposedInterface.HookHandle? =
    try {
        // The before branch returns p.result once it is set, so replacer output takes the place of
        // the original call.
        findMethodExactOrNull(this, method, *args)
            ?.let { installHook(it, true) { p -> p.result = p.callReplacer(replacer) } }
    } catch (t: Throwable) {
        Log.e(t)
        null
    }

/** 对本类及超类链中所有名为 [methodName] 的方法以 before 安装（回调异常不捕获）。 */
fun Class<*>.hookAllMethods(methodName: String, hooker: (MethodHookParam) -> Unit): List<XposedInterface.HookHandle?> =
    try { methodsNamed(methodName).map { installHook(it, true, hooker = hooker) } } catch (t: Throwable) {
        // Reached when methodsNamed itself throws; per-method install failures are already caught
        // inside installHook and appear as null entries in the list.
        Log.e(t)
        emptyList()
    }

/** 对所有同名方法以 before 安装。 */
fun Class<*>.hookBeforeAllMethods(methodName: String, hooker: (MethodHookParam) -> Unit): List<XposedInterface.HookHandle?> =
    hookAllMethods(methodName) { p -> p.callHooker(hooker) }

/** 对所有同名方法以 after 安装。 */
fun Class<*>.hookAfterAllMethods(methodName: String, hooker: (MethodHookParam) -> Unit): List<XposedInterface.HookHandle?> =
    try { methodsNamed(methodName).map { installHook(it, false) { p -> p.callHooker(hooker) } } } catch (t: Throwable) {
        // Same lookup as hookAllMethods, but installed in after mode, so each overload's original
        // runs before the hooker sees its result.
        Log.e(t)
        emptyList()
    }

/** 替换所有同名方法的实现。 */
fun Class<*>.replaceAllMethods(methodName: String, replacer: (MethodHookParam) -> Any?): List<XposedInterface.HookHandle?> =
    try { methodsNamed(methodName).map { installHook(it, true) { p -> p.result = p.callReplacer(replacer) } } } catch (t: Throwable) {
        // Each overload gets its own hook, and the same replacer handles them all; it can tell
        // them apart through p.method.
        Log.e(t)
        emptyList()
    }

/** 按参数定位构造函数并安装空的 before hook。 */
fun Class<*>.hookConstructor(vararg args: Any?): XposedInterface.HookHandle? =
    try {
        // Constructors are matched only among this class's own declared constructors, using the
        // same parameter spec rules as method lookup.
        findConstructorOrNull(this, *args)
            ?.let { installHook(it, true) { _ -> } }
    } catch (t: Throwable) {
        Log.e(t)
        null
    }

/** 按构造函数 BEFORE hook。 */
fun Class<*>.hookBeforeConstructor(vararg args: Any?, hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    try {
        findConstructorOrNull(this, *args)
            ?.let { installHook(it, true) { p -> p.callHooker(hooker) } }
    } catch (t: Throwable) {
        Log.e(t)
        null
    }

/** 按构造函数 AFTER hook。 */
fun Class<*>.hookAfterConstructor(vararg args: Any?, hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    try {
        findConstructorOrNull(this, *args)
            ?.let { installHook(it, false) { p -> p.callHooker(hooker) } }
    } catch (t: Throwable) {
        Log.e(t)
        null
    }

/** 替换构造函数：回调之后若未设置结果，则以 null 作结果，原构造不再执行。 */
fun Class<*>.replaceConstructor(vararg args: Any?, hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    try {
        // When no constructor matches, nothing is installed and null is returned without a log
        // line.
        findConstructorOrNull(this, *args)?.let { ctor ->
            installHook(ctor, true) { p ->
                p.callHooker(hooker)
                // Covers a hooker that set no result, so the before branch has a value to return
                // instead of falling through to the original constructor.
                if (!p.isOverridden) p.result = null
            }
        }
    } catch (t: Throwable) {
        Log.e(t)
        null
    }

/** 对本类全部构造函数以 before 安装（回调异常不捕获）。 */
fun Class<*>.hookAllConstructors(hooker: (MethodHookParam) -> Unit): List<XposedInterface.HookHandle?> =
    try {
        // declaredConstructors lists only this class's constructors, not a superclass's. An empty
        // array yields an empty list, not an error.
        declaredConstructors.map { ctor -> installHook(ctor, true, hooker = hooker) }
    } catch (t: Throwable) {
        Log.e(t)
        emptyList()
    }

/** 对本类全部构造函数以 after 安装。 */
fun Class<*>.hookAfterAllConstructors(hooker: (MethodHookParam) -> Unit): List<XposedInterface.HookHandle?> =
    try {
        declaredConstructors.map { ctor -> installHook(ctor, false) { p -> p.callHooker(hooker) } }
    } catch (t: Throwable) {
        Log.e(t)
        emptyList()
    }

/** 对本类全部构造函数以 before 安装。 */
fun Class<*>.hookBeforeAllConstructors(hooker: (MethodHookParam) -> Unit): List<XposedInterface.HookHandle?> =
    try {
        declaredConstructors.map { ctor -> installHook(ctor, true) { p -> p.callHooker(hooker) } }
    } catch (t: Throwable) {
        Log.e(t)
        emptyList()
    }

/** 替换本类全部构造函数（回调未设置结果时以 null 作结果）。 */
fun Class<*>.replaceAllConstructors(hooker: (MethodHookParam) -> Unit): List<XposedInterface.HookHandle?> =
    try {
        // Every declared constructor gets its own hook running the same hooker; the null fallback
        // is applied per call.
        declaredConstructors.map { ctor ->
            installHook(ctor, true) { p ->
                p.callHooker(hooker)
                if (!p.isOverridden) p.result = null
            }
        }
    } catch (t: Throwable) {
        Log.e(t)
        emptyList()
    }

/** 以类名 + ClassLoader 加载类后按方法名 hook。 */
fun String.hookMethod(classLoader: ClassLoader?, method: String, vararg args: Any?): XposedInterface.HookHandle? =
    try {
        // on throws ClassNotFoundException for an unknown name; it is caught here, so a missing
        // class and a missing method both give null.
        on(classLoader).hookMethod(method, *args)
    } catch (t: Throwable) {
        Log.e(t)
        null
    }

/** 以类名 + ClassLoader 加载类后按方法名 BEFORE hook。 */
fun String.hookBeforeMethod(classLoader: ClassLoader?, method: String, vararg args: Any?, hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    try {
        // Class loading and method lookup have separate try blocks, so each failure is logged on
        // its own and either one ends in null.
        on(classLoader)
    } catch (t: Throwable) {
        Log.e(t)
        null
    }?.let { c ->
        try {
            findMethodExactOrNull(c, method, *args)
                ?.let {
                    installHook(it, true) { p ->
                        p.callHooker(hooker)
                    }
                }
        } catch (t: Throwable) {
            Log.e(t)
            null
        }
    }

/** 以类名 + ClassLoader 加载类后按方法名 AFTER hook。 */
fun String.hookAfterMethod(classLoader: ClassLoader?, method: String, vararg args: Any?, hooker: (MethodHookParam) -> Unit): XposedInterface.HookHandle? =
    try {
        on(classLoader)
    } catch (t: Throwable) {
        Log.e(t)
        null
    }?.let { c ->
        try {
            findMethodExactOrNull(c, method, *args)
                ?.let {
                    installHook(it, false) { p ->
                        p.callHooker(hooker)
                    }
                }
        } catch (t: Throwable) {
            Log.e(t)
            null
        }
    }

/** 以类名 + ClassLoader 加载类后按方法名替换实现。 */
fun String.replaceMethod(classLoader: ClassLoader?, method: String, vararg args: Any?, replacer: (MethodHookParam) -> Any?): XposedInterface.HookHandle? =
    try {
        // on loads the class with initialize set to false, so installing the hook does not itself
        // run the target class's static initializer.
        on(classLoader)
    } catch (t: Throwable) {
        Log.e(t)
        null
    }?.let { c ->
        try {
            findMethodExactOrNull(c, method, *args)
                ?.let {
                    installHook(it, true) { p ->
                        p.result = p.callReplacer(
                            replacer) }
                }
        } catch (t: Throwable) {
            Log.e(t)
            null
        }
    }
// endregion

// region 类加载

/** 以该类名加载类，不触发静态初始化。 */
@Throws(ClassNotFoundException::class)
fun String.on(classLoader: ClassLoader?): Class<*> = Class.forName(this, false, classLoader)

/** 以该类名安全加载类（找不到返回 null）。 */
fun String.from(classLoader: ClassLoader?): Class<*>? =
    try {
        // Unlike on, every Throwable is swallowed, including linkage errors from a class whose
        // dependencies are missing.
        Class.forName(this, false, classLoader)
    } catch (_: Throwable) {
        null
    }
// endregion

// region 方法查找

/**
 * 自该类沿超类链向上查找满足 [condition] 的方法。[deep] 为真时，本类未命中还会查找其直接接口
 * 声明的方法。命中设 isAccessible。
 */
fun Class<*>?.findMethod(deep: Boolean = false, condition: (Method) -> Boolean): Method? {
    // For each class the own declared methods are tried first. With deep set, the direct
    // interfaces of that class are tried next, before moving to the superclass. Interfaces of
    // interfaces are not searched.
    var cur = this
    while (cur != null) {
        // declaredMethods has no guaranteed order, so when several methods satisfy condition,
        // which one is returned is not fixed.
        var result = cur.declaredMethods.firstOrNull(condition)
        if (result == null && deep) {
            result = cur.interfaces.flatMap { it.declaredMethods.toList() }.firstOrNull(condition)
        }
        // Only the returned method is made accessible; methods rejected by condition are left
        // unchanged.
        if (result != null) return result.apply { isAccessible = true }
        cur = cur.superclass
    }
    return null
}

/**
 * 自该类（含超类链，不含 Object）列出名为 [name] 的全部方法；签名相同时只保留子类中的方法。
 */
fun Class<*>?.methodsNamed(name: String?): List<Method> {
    // A null name, like a null receiver or a name with no matches, yields an empty list.
    if (name == null) return emptyList()
    val seen = linkedMapOf<String, Method>()
    var context = this
    // The walk stops before Object, so methods such as toString are only included when a class
    // below Object declares them.
    while (context != null && context != Any::class.java) {
        context.declaredMethods.forEach { method ->
            if (method.name != name) return@forEach
            // The key is name plus parameter type names, e.g. foo(int,java.lang.String); the
            // return type is not part of it.
            val sig = method.name + method.parameterTypes.joinToString(",", "(", ")") { it.name }
            // Subclasses are visited first, so an override keeps the subclass method and the
            // superclass copy with the same key is skipped. The linked map keeps subclass-first
            // order in the result.
            if (sig !in seen) {
                method.isAccessible = true
                seen[sig] = method
            }
        }
        context = context.superclass
    }
    return seen.values.toList()
}

/** 参数描述匹配：Class 须严格相等；String 匹配类名、规范名或 int/long/boolean/void；其他任意值都匹配。 */
private fun matchesParameter(
    paramType: Class<*>,
    spec: Any?,
): Boolean =
    when (spec) {
        is Class<*> -> spec == paramType
        is String ->
            spec == paramType.name ||
                spec == paramType.canonicalName ||
                (spec == "int" && paramType == Int::class.javaPrimitiveType) ||
                (spec == "long" && paramType == Long::class.javaPrimitiveType) ||
                (spec == "boolean" && paramType == Boolean::class.javaPrimitiveType) ||
                (spec == "void" && paramType == Void.TYPE)

        else -> true
    }

/** 自 [clazz] 沿超类链查找名称相同、参数个数相同且每个参数都匹配的方法；找不到返回 null。 */
fun findMethodExactOrNull(
    clazz: Class<*>?,
    name: String?,
    vararg args: Any?,
): Method? {
    // Specs are positional: findMethodExactOrNull(c, "foo", "int", null) matches foo(int, X) for
    // any X. A null spec acts as a wildcard.
    if (name == null) return null
    val parameterTypes = args.toList()
    var cur = clazz
    // The first class in the chain that has a match wins, so a subclass overload hides an equally
    // matching superclass one.
    while (cur != null) {
        val found =
            cur.declaredMethods.firstOrNull { method ->
                method.name == name &&
                    method.parameterCount == parameterTypes.size &&
                    method.parameterTypes.indices.all { index ->
                        matchesParameter(method.parameterTypes[index], parameterTypes[index])
                    }
            }
        if (found != null) return found.apply { isAccessible = true }
        cur = cur.superclass
    }
    return null
}
// endregion

// region 构造函数查找

/** 查找 [clazz] 中参数个数相同且每个参数都匹配的构造函数，命中设 isAccessible。 */
fun findConstructorOrNull(
    clazz: Class<*>,
    vararg args: Any?,
): Constructor<*>? {
    // A spec can be a Class, which must equal the parameter type exactly. It can be a String,
    // matched against getName or getCanonicalName, e.g. "[I" or "int[]" for an int array. Anything
    // else matches every type.
    val parameterTypes = args.toList()
    // The first matching constructor in declaredConstructors order is taken; with wildcard specs
    // several may match.
    return clazz.declaredConstructors
        .firstOrNull { constructor ->
            constructor.parameterCount == parameterTypes.size &&
                constructor.parameterTypes.indices.all { index ->
                    matchesParameter(constructor.parameterTypes[index], parameterTypes[index])
                }
        }?.apply {
            isAccessible = true
        }
}
// endregion

// region 字段查找

/** 自该类（含超类链）查找字段 [field]；未命中抛 NoSuchFieldError。 */
fun Class<*>.findField(
    field: String,
): Field = findFieldInHierarchy(this, field)

/** 容忍版：未命中返回 null，不抛错。 */
fun Class<*>.findFieldOrNull(
    field: String,
): Field? =
    try {
        findFieldInHierarchy(this, field)
    } catch (_: Throwable) {
        null
    }

/** 按字段名自 [clazz] 向上精确查找（含超类链），命中设 isAccessible。 */
private fun findFieldInHierarchy(
    clazz: Class<*>,
    name: String?
): Field {
    // Both findField and the get/set helpers reach this, so a null name always surfaces as
    // IllegalArgumentException to non-tolerant callers.
    if (name == null) throw IllegalArgumentException("字段名不能为空")
    var cur: Class<*>? = clazz
    while (cur != null) {
        // The subclass is searched first, so a field that shadows a superclass field of the same
        // name is the one returned.
        val found = cur.declaredFields.firstOrNull { it.name == name }
        if (found != null) return found.apply { isAccessible = true }
        cur = cur.superclass
    }
    // The message names the starting class, not the superclass where the search ended.
    throw NoSuchFieldError("${clazz.name}#$name")
}

/** 自该类（含超类链）查找声明类型严格为 [type] 的第一个字段；未命中抛 NoSuchFieldError。 */
fun Class<*>.findFirstFieldByExactType(
    type: Class<*>,
): Field {
    var cur: Class<*>? = this
    while (cur != null) {
        val found =
            cur.declaredFields.firstOrNull { it.type == type }
        if (found != null) return found.apply { isAccessible = true }
        cur = cur.superclass
    }
    throw NoSuchFieldError("$name: 没有类型为 ${type.name} 的字段")
}

/** 容忍版：未命中返回 null，不抛错。 */
fun Class<*>.findFirstFieldByExactTypeOrNull(
    type: Class<*>?,
): Field? =
    try {
        // A null type triggers the !! exception, which the catch below turns into null like a
        // missing field.
        findFirstFieldByExactType(type!!)
    } catch (_: Throwable) {
        null
    }

/** 按类型参数 [T] 查找字段（未命中返回 null）。 */
inline fun <reified T> Class<*>.findFieldByExactType(): Field? = findFirstFieldByExactTypeOrNull(T::class.java)

/** 按 [type] 查找字段（未命中返回 null）。 */
fun Class<*>.findFieldByExactType(type: Class<*>): Field? = findFirstFieldByExactTypeOrNull(type)
// endregion

// region 创建实例

/** 按 [args] 匹配构造函数并创建实例。 */
fun Class<*>.new(vararg args: Any?): Any? = newInstance(emptyArray<Class<*>>(), *args)

/** 按 [parameterTypes] 精确选取构造函数并创建实例。 */
fun Class<*>.new(parameterTypes: Array<Class<*>>, vararg args: Any?): Any? =
    newInstance(parameterTypes, *args)

/** 按 [args] 匹配构造函数并创建实例（可调用非 public 构造）。 */
fun Class<*>.newInstance(vararg args: Any?): Any? = newInstance(emptyArray<Class<*>>(), *args)

/**
 * 给出 [parameterTypes] 时按其精确选取构造函数；否则先找参数都兼容的构造函数，
 * 再退而取第一个参数个数相符的构造函数。构造函数抛出的异常会被展开后重新抛出。
 */
fun Class<*>.newInstance(parameterTypes: Array<Class<*>>, vararg args: Any?): Any? {
    // With an empty parameterTypes the constructor is chosen from the runtime types of args. The
    // first fully compatible constructor wins. If none is compatible, the first one with the same
    // parameter count is used anyway, and the actual call then decides.
    val constructor: Constructor<*> =
        if (parameterTypes.isEmpty()) {
            declaredConstructors.firstOrNull { ctor ->
                ctor.parameterCount == args.size && ctor.parameterTypes.indices.all { isCompatible(ctor.parameterTypes[it], args[it]) }
            } ?: declaredConstructors.firstOrNull { it.parameterCount == args.size }
                ?: throw NoSuchMethodError("$name: 没有 ${args.size} 个参数的构造器")
        } else {
            // An explicit type list must match one of this class's own declared constructors
            // exactly; otherwise getDeclaredConstructor throws NoSuchMethodException.
            getDeclaredConstructor(*parameterTypes)
        }
    // Accessibility is set so private and package-private constructors can be invoked.
    constructor.isAccessible = true
    return try {
        constructor.newInstance(*args)
    } catch (t: InvocationTargetException) {
        // The exception thrown inside the constructor is rethrown instead of the reflective
        // wrapper, so callers catch the real type.
        throw t.targetException ?: t
    }
}

/** 形参类型能否接收该实参（基本类型要求对应的装箱类型，null 只能传给引用类型）。 */
private fun isCompatible(type: Class<*>, value: Any?): Boolean {
    // A null argument fits any reference parameter but never a primitive one, e.g. null is
    // rejected for int and accepted for String.
    if (value == null) return !type.isPrimitive
    // For reference parameters this is an instance check, so a subclass or implementing object
    // matches.
    if (!type.isPrimitive) return type.isInstance(value)
    // Primitive parameters need exactly the matching boxed value: 5 fits int, but 5L does not,
    // since no widening is attempted.
    return when (type) {
        Boolean::class.javaPrimitiveType -> value is Boolean
        Byte::class.javaPrimitiveType -> value is Byte
        Char::class.javaPrimitiveType -> value is Char
        Short::class.javaPrimitiveType -> value is Short
        Int::class.javaPrimitiveType -> value is Int
        Long::class.javaPrimitiveType -> value is Long
        Float::class.javaPrimitiveType -> value is Float
        Double::class.javaPrimitiveType -> value is Double
        else -> false
    }
}
// endregion

// region 读取字段

/** 读取实例字段 [field] 的值（含超类链）；未命中或读取失败抛错。 */
fun Any.getObjectField(field: String): Any? = findFieldInHierarchy(javaClass, field).get(this)

/** 容忍版：失败返回 null。 */
fun Any.getObjectFieldOrNull(field: String): Any? {
    return try {
        getObjectField(field)
    } catch (_: Throwable) {
        null
    }
}

/** 读取字段并不加检查地转为 [T]。 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.getObjectFieldAs(field: String): T = getObjectField(field) as T

/** 容忍版：失败返回 null。 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.getObjectFieldOrNullAs(field: String): T? = getObjectFieldOrNull(field) as T?

/** 读取 Int 字段。 */
fun Any.getIntField(field: String): Int = getObjectField(field) as Int

/** 容忍版：失败返回 null。 */
fun Any.getIntFieldOrNull(field: String): Int? =
    try {
        // Catches a missing field as well as a failed cast, e.g. a field holding a Long read
        // through getIntField.
        getIntField(field)
    } catch (_: Throwable) {
        null
    }

/** 读取 Long 字段。 */
fun Any.getLongField(field: String): Long = getObjectField(field) as Long

/** 容忍版：失败返回 null。 */
fun Any.getLongFieldOrNull(field: String): Long? =
    try {
        getLongField(field)
    } catch (_: Throwable) {
        null
    }

/** 读取 Boolean 字段。 */
fun Any.getBooleanField(field: String): Boolean = getObjectField(field) as Boolean

/** 容忍版：失败返回 null。 */
fun Any.getBooleanFieldOrNull(field: String): Boolean? =
    try {
        // A Boolean field whose stored value is null fails the cast and therefore also yields null
        // here.
        getBooleanField(field)
    } catch (_: Throwable) {
        null
    }
// endregion

// region 写入字段（返回接收者，便于链式调用）

/** 把 int 值 [value] 写入字段 [field]（含超类链）。 */
fun <T> T.setIntField(field: String, value: Int): T {
    // A null receiver throws at !!; the value is boxed and written through Field.set on the field
    // found from the runtime class.
    findFieldInHierarchy(this!!.javaClass, field).set(this, value)
    return this
}

/** 把 long 值 [value] 写入字段 [field]（含超类链）。 */
fun <T> T.setLongField(field: String, value: Long): T {
    findFieldInHierarchy(this!!.javaClass, field).set(this, value)
    return this
}

/** 把 [value] 写入字段 [field]（含超类链）。 */
fun <T> T.setObjectField(field: String, value: Any?): T {
    // The receiver is returned unchanged, so several set calls can be chained on one object.
    findFieldInHierarchy(this!!.javaClass, field).set(this, value)
    return this
}

/** 把 boolean 值 [value] 写入字段 [field]（含超类链）。 */
fun <T> T.setBooleanField(field: String, value: Boolean): T {
    findFieldInHierarchy(this!!.javaClass, field).set(this, value)
    return this
}
// endregion

// region 调用方法

/**
 * 按 [methodName] 与 [args] 的兼容性查找实例方法并调用（含超类链）。未命中抛错；
 * 方法内抛出的异常会从 InvocationTargetException 中展开。
 */
fun Any.callMethod(methodName: String?, vararg args: Any?): Any? {
    // A null name is rejected before any lookup, so the OrNull variant returns null for it too.
    if (methodName == null) throw IllegalArgumentException("方法名不能为空")
    // Only non-static methods are considered, matched by name, argument count and isCompatible
    // against the runtime argument values.
    val method = findCompatibleMethod(javaClass, methodName, args, staticOnly = false)
        ?: throw NoSuchMethodError("${javaClass.name}#$methodName")
    return invokeReflectively(this, method, args)
}

/** 容忍版：失败返回 null。 */
fun Any.callMethodOrNull(methodName: String?, vararg args: Any?): Any? {
    return try {
        // Failures are swallowed, but so are exceptions thrown by the called method itself, so
        // null here can also mean the target threw.
        callMethod(methodName, *args)
    } catch (_: Throwable) {
        null
    }
}

/** 调用方法并不加检查地把结果转为 [T]。 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.callMethodAs(methodName: String?, vararg args: Any?): T = callMethod(methodName, *args) as T

/** 容忍版：失败返回 null。 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.callMethodOrNullAs(methodName: String?, vararg args: Any?): T? = callMethodOrNull(methodName, *args) as T?

/** 按 [methodName] 与 [parameterTypes] 精确取本类声明的方法并调用。 */
fun Any.callMethod(methodName: String?, parameterTypes: Array<Class<*>>, vararg args: Any?): Any? {
    if (methodName == null) throw IllegalArgumentException("方法名不能为空")
    // getDeclaredMethod searches only the receiver's runtime class, so a method inherited from a
    // superclass throws NoSuchMethodException here.
    val method = javaClass.getDeclaredMethod(methodName, *parameterTypes).apply { isAccessible = true }
    return invokeReflectively(this, method, args)
}

/** 容忍版：失败返回 null。 */
fun Any.callMethodOrNull(methodName: String?, parameterTypes: Array<Class<*>>, vararg args: Any?): Any? {
    return try {
        callMethod(methodName, parameterTypes, *args)
    } catch (_: Throwable) {
        null
    }
}

/** 自 [clazz] 沿超类链查找名称相同、静态性相同且参数都兼容的方法，命中设 isAccessible。 */
private fun findCompatibleMethod(clazz: Class<*>, methodName: String, args: Array<out Any?>, staticOnly: Boolean): Method? {
    var cur: Class<*>? = clazz
    while (cur != null) {
        // The first class in the chain that declares a compatible method wins. Within that class,
        // a null argument can fit several reference-typed overloads; the first one listed is
        // taken.
        val found = cur.declaredMethods.firstOrNull { method ->
            method.name == methodName &&
                Modifier.isStatic(method.modifiers) == staticOnly &&
                method.parameterCount == args.size &&
                method.parameterTypes.indices.all { isCompatible(method.parameterTypes[it], args[it]) }
        }
        // Accessibility is set so private members of the class or its superclasses can be called.
        if (found != null) return found.apply { isAccessible = true }
        cur = cur.superclass
    }
    return null
}

/** 反射调用，并把 InvocationTargetException 展开为真正的异常。 */
private fun invokeReflectively(receiver: Any?, method: Method, args: Array<out Any?>): Any? =
    try {
        method.invoke(receiver, *args)
    } catch (t: InvocationTargetException) {
        // Unwrapping lets callers catch the called method's own exception instead of
        // InvocationTargetException.
        throw t.targetException ?: t
    }

/** 按 [methodName] 与 [args] 的兼容性查找静态方法并调用。 */
fun Class<*>.callStaticMethod(methodName: String?, vararg args: Any?): Any? {
    if (methodName == null) throw IllegalArgumentException("方法名不能为空")
    // staticOnly set to true restricts the search to static methods, and the method is then
    // invoked with a null receiver.
    val method = findCompatibleMethod(this, methodName, args, staticOnly = true)
        ?: throw NoSuchMethodError("$name#$methodName")
    return invokeReflectively(null, method, args)
}

/** 容忍版：失败返回 null。 */
fun Class<*>.callStaticMethodOrNull(methodName: String?, vararg args: Any?): Any? {
    return try {
        callStaticMethod(methodName, *args)
    } catch (_: Throwable) {
        null
    }
}

/** 调用静态方法并不加检查地把结果转为 [T]。 */
@Suppress("UNCHECKED_CAST")
fun <T> Class<*>.callStaticMethodAs(methodName: String?, vararg args: Any?): T = callStaticMethod(methodName, *args) as T

/** 容忍版：失败返回 null。 */
@Suppress("UNCHECKED_CAST")
fun <T> Class<*>.callStaticMethodOrNullAs(methodName: String?, vararg args: Any?): T? = callStaticMethodOrNull(methodName, *args) as T?

/** 按 [methodName] 与 [parameterTypes] 精确取本类声明的静态方法并调用。 */
fun Class<*>.callStaticMethod(methodName: String?, parameterTypes: Array<Class<*>>, vararg args: Any?): Any? {
    if (methodName == null) throw IllegalArgumentException("方法名不能为空")
    // Like the instance variant, only this class's own declared methods are searched; an inherited
    // static method is not found.
    val m = getDeclaredMethod(methodName, *parameterTypes).apply { isAccessible = true }
    return invokeReflectively(null, m, args)
}

/** 容忍版：失败返回 null。 */
fun Class<*>.callStaticMethodOrNull(methodName: String?, parameterTypes: Array<Class<*>>, vararg args: Any?): Any? {
    return try {
        callStaticMethod(methodName, parameterTypes, *args)
    } catch (_: Throwable) {
        null
    }
}
// endregion

// region 静态字段与按类型取值

/** 读取静态字段的值（含超类链）。 */
fun Class<*>.getStaticObjectField(field: String): Any? = findFieldInHierarchy(this, field).get(null)

/** 容忍版：失败返回 null。 */
fun Class<*>.getStaticObjectFieldOrNull(field: String): Any? {
    return try {
        getStaticObjectField(field)
    } catch (_: Throwable) {
        null
    }
}

/** 读取静态字段并不加检查地转为 [T]。 */
@Suppress("UNCHECKED_CAST")
fun <T> Class<*>.getStaticObjectFieldAs(field: String): T = getStaticObjectField(field) as T

/** 容忍版：失败返回 null。 */
@Suppress("UNCHECKED_CAST")
fun <T> Class<*>.getStaticObjectFieldOrNullAs(field: String): T? = getStaticObjectFieldOrNull(field) as T?

/** 写入静态字段（含超类链），返回该类。 */
fun Class<*>.setStaticObjectField(field: String, obj: Any?): Class<*> {
    // Returning the class lets several static writes be chained.
    findFieldInHierarchy(this, field).set(null, obj)
    return this
}

/** 容忍版：字段不存在或写入失败时忽略。 */
fun Class<*>.setStaticObjectFieldIfExist(field: String, obj: Any?): Class<*> {
    // runCatching swallows every failure, from a missing field to a rejected value, and the class
    // is returned either way.
    runCatching {
        findFieldInHierarchy(this, field).set(null, obj)
    }
    return this
}

/** 读取声明类型严格为 [type] 的第一个字段的值（含超类链）。 */
fun Any.getFirstFieldByExactType(type: Class<*>): Any? = javaClass.findFirstFieldByExactType(type).get(this)

/** 同上，结果转为 [T]（为 null 时返回 null）。 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.getFirstFieldByExactTypeAs(type: Class<*>): T? = getFirstFieldByExactType(type) as? T

/** 按类型参数 [T] 读取第一个该类型字段的值。 */
inline fun <reified T> Any.getFirstFieldByExactType(): T = getFirstFieldByExactType(T::class.java) as T

/** 容忍版：失败返回 null。 */
fun Any.getFirstFieldByExactTypeOrNull(type: Class<*>?): Any? =
    try {
        // A null type or a missing field both end in null.
        getFirstFieldByExactType(type!!)
    } catch (_: Throwable) {
        null
    }

/** 容忍版：失败返回 null。 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.getFirstFieldByExactTypeOrNullAs(type: Class<*>?): T? = getFirstFieldByExactTypeOrNull(type) as? T

/** 容忍版：失败返回 null。 */
inline fun <reified T> Any.getFirstFieldByExactTypeOrNull(): T? = getFirstFieldByExactTypeOrNull(T::class.java) as T?
// endregion

// region ClassLoader 与成员修饰符

/**
 * 找出该 ClassLoader 父链上第一个 `BaseDexClassLoader` 并交给 [delegator]（找不到返回 null）。
 */
fun ClassLoader.findDexClassLoader(
    delegator: (BaseDexClassLoader) -> BaseDexClassLoader = { it },
): BaseDexClassLoader? {
    // Walks up the parent chain. Reaching a loader with no parent before finding a
    // BaseDexClassLoader returns null.
    var cur: ClassLoader = this
    while (cur !is BaseDexClassLoader) cur = cur.parent ?: return null
    // The delegator can substitute a different BaseDexClassLoader; with the default, the loader
    // that was found is used.
    return delegator(cur)
}

/**
 * 通过 `pathList.dexElements[].dexFile.entries()` 列出 dex 中的全部类名；任何步骤失败都返回空列表。
 */
fun ClassLoader.allClassesList(
    delegator: (BaseDexClassLoader) -> BaseDexClassLoader = { it },
): List<String> =
    runCatching {
        // Each step reads BaseDexClassLoader internals reflectively. Any failure along the way, a
        // null field value or a missing method yields an empty list rather than an exception. An
        // element without a dexFile contributes no names.
        findDexClassLoader(delegator)
            ?.getObjectField("pathList")
            ?.getObjectFieldAs<Array<Any>?>("dexElements")
            ?.flatMap { element ->
                element.getObjectField("dexFile")
                    ?.callMethodAs<Enumeration<String>?>("entries")
                    ?.let { e ->
                        Collections.list(e)
                    }.orEmpty()
            }.orEmpty()
    }.getOrNull().orEmpty()

/** 是否静态成员。 */
val Member.isStatic: Boolean get() = Modifier.isStatic(modifiers)

/** 是否 final 成员。 */
val Member.isFinal: Boolean get() = Modifier.isFinal(modifiers)

/** 是否 public 成员。 */
val Member.isPublic: Boolean get() = Modifier.isPublic(modifiers)

/** 是否 abstract 成员。 */
val Member.isAbstract: Boolean get() = Modifier.isAbstract(modifiers)

/** 是否 private 成员。 */
val Member.isPrivate: Boolean get() = Modifier.isPrivate(modifiers)

/** 是否抽象类（基本类型视为非抽象）。 */
val Class<*>.isAbstract: Boolean get() = !isPrimitive && Modifier.isAbstract(modifiers)

/** 写一条 debug 日志。 */
fun debugLog(message: String) = android.util.Log.d("QMHelper", message)

/** 是否非静态成员。 */
val Member.isNotStatic: Boolean get() = !Modifier.isStatic(modifiers)
// endregion
