/* Stand-in for DexKit's method matchers (see DexKitBridge.kt): only the called members, kept as given. */
package org.luckypray.dexkit.query.matchers

import java.lang.reflect.Constructor
import java.lang.reflect.Member
import java.lang.reflect.Method

class MethodMatcher() {
    var member: Member? = null
    var invokeMethods: MethodsMatcher? = null
    var callerMethods: MethodsMatcher? = null
    var returnType: Class<*>? = null
    var paramCount = -1
    var protoShorty: String? = null
    var declaredClass: Class<*>? = null
    var paramTypes: List<Class<*>>? = null

    constructor(method: Method) : this() { member = method }
    constructor(constructor: Constructor<*>) : this() { member = constructor }

    fun invokeMethods(matcher: MethodsMatcher) = apply { invokeMethods = matcher }
    fun callerMethods(matcher: MethodsMatcher) = apply { callerMethods = matcher }
    fun returnType(type: Class<*>) = apply { returnType = type }
    fun paramCount(count: Int) = apply { paramCount = count }
    fun protoShorty(shorty: String) = apply { protoShorty = shorty }
    fun declaredClass(type: Class<*>) = apply { declaredClass = type }
    fun paramTypes(vararg types: Class<*>) = apply { paramTypes = types.toList() }
}

class MethodsMatcher {
    val matchers = ArrayList<MethodMatcher>()

    fun add(matcher: MethodMatcher) = apply { matchers.add(matcher) }
}
