/*
 * Checks that currentApplication gives back the Application whether HookEnv.appContext holds it
 * directly or wrapped in a ContextWrapper. It also checks that isMainThread is true on the
 * Robolectric test thread and false on a freshly started thread.
 */
package me.zallaria.qmhelper.utils

import android.content.ContextWrapper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HookEnvKtTest {
    @Test
    fun currentApplicationAndMainThread() {
        val app = RuntimeEnvironment.getApplication()
        HookEnv.appContext = ContextWrapper(app)
        assertSame(app, currentApplication())
        HookEnv.appContext = app
        assertSame(app, currentApplication())

        assertTrue(isMainThread())
        // Starts true, so the assertion passes only if the other thread really wrote false; join
        // makes that write visible here.
        var onOther = true
        Thread { onOther = isMainThread() }.apply { start(); join() }
        assertFalse(onOther)
    }
}
