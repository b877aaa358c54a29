/*
 * Checks the reflection extensions on small fixture classes. The fixtures are an interface method
 * that appears only through an abstract class, a private field and an overload in a base class, an
 * override, a private method, two constructors, and static members declared through @JvmStatic in
 * a companion. The tests cover calls, field reads and writes, construction, lookups by type name,
 * and how searches climb the class hierarchy. They also cover finding a dex class loader among a
 * loader's parents.
 */
package me.zallaria.qmhelper.utils

import dalvik.system.PathClassLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

interface Sized {
    fun size(): Int
}

abstract class Box : Sized

open class Base {
    private var secret = "s"
    open fun pick(a: Long) = "base $a"
    fun pick(a: String) = "base $a"
}

/**
 * id is the only int field and label the only String field that Sample declares itself; the field
 * lookups below rely on that.
 */
class Sample(val id: Int) : Base() {
    constructor(text: String) : this(text.length)

    private val label: String = "sample"
    override fun pick(a: Long) = "sample $a"
    private fun add(a: Int, b: Int) = a + b
    fun fail(): Nothing = throw IllegalStateException("inner")

    companion object {
        @JvmStatic
        var count = 0

        @JvmStatic
        fun twice(n: Int) = n * 2
    }
}

@RunWith(RobolectricTestRunner::class)
class ReflectionTest {
    @Test
    fun callsGetsSetsAndCreates() {
        // The Int argument picks the (Int) constructor.
        val s = Sample::class.java.new(7) as Sample
        // add is private, so the call has to reach non-public methods.
        assertEquals(3, s.callMethod("add", 1, 2))
        assertEquals("sample 1", s.callMethod("pick", 1L))
        // An Int argument fits neither pick(Long) nor pick(String), so no method matches and the
        // OrNull form gives null.
        assertNull(s.callMethodOrNull("pick", 1))
        // The exception thrown inside comes out as itself, not wrapped by reflection.
        assertThrows(IllegalStateException::class.java) { s.callMethod("fail") }
        assertEquals(6, Sample::class.java.callStaticMethod("twice", 3))

        // secret is private to Base, so the lookup climbs from Sample to its superclass.
        assertEquals("s", s.getObjectField("secret"))
        s.setObjectField("secret", "t").setIntField("id", 9)
        assertEquals("t" to 9, s.getObjectField("secret") to s.getIntField("id"))
        assertNull(s.getObjectFieldOrNull("missing"))
        Sample::class.java.setStaticObjectField("count", 4)
        assertEquals(4, Sample::class.java.getStaticObjectField("count"))
        // Sample's own String field label is found ahead of Base's secret.
        assertEquals("sample", s.getFirstFieldByExactType<String>())
        // Long::class.java is the primitive long, and no field has that exact type; id is an int.
        assertNull(s.getFirstFieldByExactTypeOrNull(Long::class.java))

        assertEquals(4, (Sample::class.java.new("abcd") as Sample).id)
        // The explicit parameter types pick the String constructor: "ab" has length 2.
        assertEquals(2, (Sample::class.java.new(arrayOf(String::class.java), "ab") as Sample).id)
        // Parameter types can be given by name, here "int".
        val ctor = findConstructorOrNull(Sample::class.java, "int")!!
        assertTrue(ctor.isPublic && !ctor.isStatic && Sample::class.java.getDeclaredMethod("twice", Int::class.java).isStatic)
        assertTrue(Base::class.java.getDeclaredField("secret").isPrivate && !Sample::class.java.isAbstract && Box::class.java.isAbstract)
    }

    @Test
    fun lookupsFollowTheirRules() {
        assertThrows(ClassNotFoundException::class.java) { "no.Such".on(javaClass.classLoader) }
        assertNull("no.Such".from(javaClass.classLoader))
        assertSame(Sample::class.java, Sample::class.java.name.from(javaClass.classLoader))

        // Sample does not declare pick(String), so the exact lookup finds it on Base.
        assertEquals(Base::class.java, findMethodExactOrNull(Sample::class.java, "pick", String::class.java)?.declaringClass)
        assertEquals(Sample::class.java, findMethodExactOrNull(Sample::class.java, "pick", "long")?.declaringClass)
        // Two methods come back: Sample's override of pick(long) and Base's pick(String). Base's
        // overridden pick(long) is not listed separately.
        assertEquals(listOf(Sample::class.java, Base::class.java), Sample::class.java.methodsNamed("pick").map { it.declaringClass })
        // Without deep, the search sees only Box's own methods, and size is declared on Sized.
        assertNull(Box::class.java.findMethod { it.name == "size" })
        // deep = true also searches the implemented interfaces.
        assertEquals(Sized::class.java, Box::class.java.findMethod(deep = true) { it.name == "size" }?.declaringClass)
        assertNull(Sample::class.java.findFieldOrNull("nothing"))
        assertEquals(Base::class.java, Sample::class.java.findField("secret").declaringClass)
    }

    @Test
    fun dexClassLoaders() {
        // A dex loader with an empty path, behind a plain loader that has it as its parent.
        val dex = PathClassLoader("", javaClass.classLoader)
        val child = object : ClassLoader(dex) {}
        // findDexClassLoader walks up the parents until it reaches the dex loader.
        assertSame(dex, child.findDexClassLoader())
        assertNull(javaClass.classLoader!!.findDexClassLoader())
        // The dex loader's path is empty, so it lists no classes.
        assertEquals(emptyList<String>(), child.allClassesList())
    }
}
