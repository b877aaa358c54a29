/*
 * Stand-in for DexKit (org.luckypray.dexkit): the registry serves only 2.0.1, which lacks members
 * that DexHelper calls, and its engine is native Android code that can't load on a JVM. Only the
 * called members. Instead of a dex file it reads, with ASM, the class files in the folders of the
 * class loader's class path (the app's own code; jars are libraries and are left out) and answers
 * which methods use a string, which invoke a method and which are invoked by one.
 */
package org.luckypray.dexkit

import org.luckypray.dexkit.query.BatchFindMethodUsingStrings
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.query.enums.StringMatchType
import org.luckypray.dexkit.query.matchers.MethodMatcher
import org.luckypray.dexkit.result.MethodData
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import java.io.Closeable
import java.io.File
import java.lang.reflect.Constructor
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.net.URLClassLoader

class DexKitBridge private constructor(private val folders: List<File>) : Closeable {
    private var methods: List<MethodData>? = null
    private var callers: Map<String, List<MethodData>> = emptyMap()

    var isValid = true
        private set

    fun batchFindMethodUsingStrings(query: BatchFindMethodUsingStrings): Map<String, List<MethodData>> =
        query.groups.mapValues { (_, strings) ->
            index().filter { method ->
                strings.all { s -> method.usingStrings.any { used -> used.matches(s, query.matchType, query.ignoreCase) } }
            }
        }

    fun findMethod(query: FindMethod): List<MethodData> {
        val matches = predicate(query.matcher ?: MethodMatcher())
        val hits = index().asSequence().filter(matches)
        return (if (query.findFirst) hits.take(1) else hits).toList()
    }

    fun initFullCache() {
        index()
    }

    @Synchronized
    override fun close() {
        isValid = false
        methods = null
    }

    @Synchronized
    private fun index(): List<MethodData> {
        check(isValid) { "DexKit stand-in: the bridge is closed" }
        return methods ?: folders.flatMap { folder ->
            // As a class loader finds them: a class only at the path of its own name in the folder.
            folder.walk().filter { it.isFile && it.name.endsWith(".class") }.sortedBy { it.path }
                .map { ClassReader(it.readBytes()) to it.relativeTo(folder).invariantSeparatorsPath }
                .filter { (reader, path) -> path == "${reader.className}.class" }
                .flatMap { (reader, _) -> read(reader) }.toList()
        }.also { all ->
            methods = all
            callers = all.flatMap { caller -> caller.invokes.map { it.key to caller } }
                .groupBy({ it.first }, { it.second })
        }
    }

    /** What [m] asks of a method, worked out once per query rather than once per method. */
    private fun predicate(m: MethodMatcher): (MethodData) -> Boolean {
        val key = m.member?.let(::keyOf)
        val returnType = m.returnType?.typeName
        val declaredClass = m.declaredClass?.typeName
        val paramTypes = m.paramTypes?.map { it.typeName }
        val invoked = m.invokeMethods?.matchers?.map(::predicate)
        val callersOf = m.callerMethods?.matchers?.map(::predicate)
        return { method ->
            (key == null || method.key == key) &&
                (returnType == null || method.returnTypeName == returnType) &&
                (m.paramCount < 0 || method.paramCount == m.paramCount) &&
                (m.protoShorty == null || method.protoShorty == m.protoShorty) &&
                (declaredClass == null || method.declaredClassName == declaredClass) &&
                (paramTypes == null || method.paramTypeNames == paramTypes) &&
                (invoked == null || invoked.all { wanted -> method.invokes.any(wanted) }) &&
                (callersOf == null || callers[method.key].orEmpty().any { caller -> callersOf.any { it(caller) } })
        }
    }

    private fun String.matches(s: String, type: StringMatchType, ignoreCase: Boolean) = when (type) {
        StringMatchType.Contains -> contains(s, ignoreCase)
        StringMatchType.StartsWith -> startsWith(s, ignoreCase)
    }

    companion object {
        @JvmStatic
        fun create(classLoader: ClassLoader, useMemoryDexFile: Boolean): DexKitBridge {
            val folders = generateSequence(classLoader) { it.parent }.filterIsInstance<URLClassLoader>()
                .flatMap { it.urLs.asSequence() }.filter { it.protocol == "file" }
                .map { File(it.toURI()) }.filter { it.isDirectory }.distinct().toList()
            if (folders.isEmpty()) throw UnsupportedOperationException("DexKit stand-in: no dex engine here for $classLoader")
            return DexKitBridge(folders)
        }

        private fun keyOf(member: Member): String = when (member) {
            is Method -> methodKey(member.declaringClass.typeName, member.name, Type.getMethodDescriptor(member))
            is Constructor<*> -> methodKey(member.declaringClass.typeName, "<init>", Type.getConstructorDescriptor(member))
            else -> throw IllegalArgumentException("DexKit stand-in: not a method: $member")
        }

        private fun methodKey(className: String, name: String, descriptor: String) = "$className.$name$descriptor"

        private fun methodData(owner: String, name: String, descriptor: String, strings: List<String>, invokes: List<MethodData>): MethodData {
            val returnType = Type.getReturnType(descriptor)
            val paramTypes = Type.getArgumentTypes(descriptor)
            return MethodData(Type.getObjectType(owner).className, name, paramTypes.map { it.className }, returnType.className).also { data ->
                data.key = methodKey(data.declaredClassName, name, descriptor)
                data.protoShorty = (listOf(returnType) + paramTypes)
                    .joinToString("") { if (it.sort == Type.ARRAY || it.sort == Type.OBJECT) "L" else it.descriptor }
                data.usingStrings = strings
                data.invokes = invokes
            }
        }

        /** Each method of a class file with the string constants it uses and the methods it invokes. */
        private fun read(reader: ClassReader): List<MethodData> {
            val methods = ArrayList<MethodData>()
            reader.accept(object : ClassVisitor(Opcodes.ASM9) {
                lateinit var owner: String

                override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
                    owner = name
                }

                override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor {
                    val strings = ArrayList<String>()
                    val invokes = ArrayList<MethodData>()
                    return object : MethodVisitor(Opcodes.ASM9) {
                        override fun visitLdcInsn(value: Any?) {
                            if (value is String) strings += value
                        }

                        override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
                            invokes += methodData(owner, name, descriptor, emptyList(), emptyList())
                        }

                        // A string concatenation's recipe holds its constant parts, split by \u0001 (an argument)
                        // and \u0002 (a constant given after the recipe); on Android these are plain constants.
                        override fun visitInvokeDynamicInsn(name: String, descriptor: String, bsm: Handle, vararg args: Any?) {
                            if (bsm.owner != "java/lang/invoke/StringConcatFactory") return
                            strings += (args.firstOrNull() as? String).orEmpty().split('\u0001', '\u0002').filter { it.isNotEmpty() }
                            strings += args.drop(1).filterIsInstance<String>()
                        }

                        override fun visitEnd() {
                            methods += methodData(owner, name, descriptor, strings, invokes)
                        }
                    }
                }
            }, ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
            return methods
        }
    }
}
