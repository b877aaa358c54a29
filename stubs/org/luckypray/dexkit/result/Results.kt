/* Stand-in for DexKit's results (see DexKitBridge.kt): only the called members. */
package org.luckypray.dexkit.result

import java.lang.reflect.Method

class ClassData(val name: String) {
    fun getInstance(classLoader: ClassLoader): Class<*> = Class.forName(name, false, classLoader)
}

class MethodData(
    val declaredClassName: String,
    val methodName: String,
    val paramTypeNames: List<String>,
    val returnTypeName: String
) {
    internal var key = ""
    internal var protoShorty = ""
    internal var usingStrings: List<String> = emptyList()
    internal var invokes: List<MethodData> = emptyList()

    val paramCount get() = paramTypeNames.size
    val methodSign get() = "$returnTypeName $declaredClassName.$methodName(${paramTypeNames.joinToString(",")})"
    val declaredClass: ClassData? get() = ClassData(declaredClassName)

    /** Type names as DexKit gives them, so "int[]" for an int array. */
    fun getMethodInstance(classLoader: ClassLoader): Method =
        declaredClass!!.getInstance(classLoader).declaredMethods.first { m ->
            m.name == methodName && m.returnType.typeName == returnTypeName && m.parameterTypes.map { it.typeName } == paramTypeNames
        }
}
