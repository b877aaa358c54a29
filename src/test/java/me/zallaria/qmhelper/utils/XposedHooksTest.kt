package me.zallaria.qmhelper.utils

import android.content.pm.ApplicationInfo
import io.github.libxposed.api.ModuleLoadedParam
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Its initializer reports each new instance to the framework with its tag, so that constructor
 * hooks see it.
 */
class Target(val tag: String) {
    var calls = 0

    init {
        XposedFramework.constructed(this, tag)
    }

    /**
     * calls counts only runs of the real bodies, which shows whether a hook skipped the original.
     */
    fun greet(name: String) = "hi $name".also { calls++ }
    fun greet(times: Int) = "hi x$times".also { calls++ }
}

@RunWith(RobolectricTestRunner::class)
class XposedHooksTest {
    private val handles = ArrayList<XposedInterface.HookHandle?>()
    private val target = Target("t")

    /**
     * Chooses the overload from the argument's type: an Int goes to greet(Int), anything else to
     * greet(String).
     */
    private fun greet(arg: Any) = XposedFramework.invoke(
        Target::class.java.getMethod("greet", if (arg is Int) Int::class.java else String::class.java), target, arg
    )

    @Before
    fun setUp() {
        HookEnv.module = object : XposedModule(XposedFramework(ApplicationInfo()), ModuleLoadedParam()) {}
    }

    @After
    fun tearDown() = handles.forEach { it?.unhook() }

    @Test
    fun beforeAndAfterHooksSeeAndChangeTheCall() {
        handles += Target::class.java.hookBeforeMethod("greet", String::class.java) { it.args[0] = "bob" }
        handles += Target::class.java.hookAfterMethod("greet", String::class.java) { it.result = "${it.result}!" }
        // The before hook turns "amy" into "bob" before the body runs, and the after hook appends
        // "!" to the result.
        assertEquals("hi bob!", greet("amy"))
        // A before hook that throws is logged and the call goes on.
        handles += Target::class.java.hookBeforeMethod("greet", String::class.java) { error("boom") }
        assertEquals("hi bob!", greet("amy"))
    }

    @Test
    fun resultsSetBeforeSkipTheOriginal() {
        // Not added to handles, so it is unhooked by hand before the next hook is installed.
        val replaced = Target::class.java.getMethod("greet", Int::class.java).replace { "replaced ${it.args[0]}" }
        assertEquals("replaced 2", greet(2))
        replaced?.unhook()
        handles += Target::class.java.getMethod("greet", String::class.java).hook { it.result = it.proceed().toString().uppercase() }
        assertEquals("HI AMY", greet("amy"))
        // Only the proceed call above ran a real body; the replaced greet(2) never reached it.
        assertEquals(1, target.calls)
        // The class is found by name, and the parameter type is given as "int".
        handles += "me.zallaria.qmhelper.utils.Target".replaceMethod(javaClass.classLoader, "greet", "int") { null }
        assertNull(greet(3))
    }

    @Test
    fun everyMethodOfANameAndUnhook() {
        handles += Target::class.java.hookAfterAllMethods("greet") { it.result = "hooked" }
        // Without parameter types, every overload named greet is hooked, so both calls return
        // "hooked".
        assertEquals(listOf("hooked", "hooked"), listOf(greet("a"), greet(1)))
        handles.forEach { it?.unhook() }
        assertEquals("hi a", greet("a"))
    }

    @Test
    fun constructorsByClassAndByClassName() {
        val seen = ArrayList<Any?>()
        handles += Target::class.java.hookBeforeConstructor(String::class.java) { seen += it.args[0] }
        handles += "me.zallaria.qmhelper.utils.Target".on(javaClass.classLoader).hookAfterAllConstructors { seen += it.thisObject }
        val made = Target("new")
        // The before hook sees the constructor's argument, and the after hook sees the finished
        // object, in that order.
        assertEquals(listOf<Any?>("new", made), seen)
    }

    @Test
    fun noHookWithoutAModuleOrOnAField() {
        // A field cannot be hooked, so installHook gives null instead of a handle.
        assertNull(installHook(Target::class.java.getDeclaredField("calls"), true) {})
        HookEnv.module = null
        assertNull(Target::class.java.hookBeforeMethod("greet", String::class.java) {})
        // A class that can't be found also gives null, not an exception.
        assertSame(null, "no.such.Clazz".hookAfterMethod(javaClass.classLoader, "x") {})
    }
}
