/*
 * Checks PreferenceBackup. Export followed by restore must give back every SharedPreferences type
 * and remove keys that the file lacks. Five malformed files must each throw, and none of them may
 * change the stored values.
 */
package me.zallaria.qmhelper.setting

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PreferenceBackupTest {
    /**
     * A separate prefs file "t", so the module's own settings are not touched.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE)

    @Test
    fun roundTripRestoresEveryTypeAndDropsOtherKeys() {
        // One entry of each type that SharedPreferences stores, including a string with XML
        // special characters and a string set.
        prefs.edit().putBoolean("b", true).putInt("i", 3).putLong("l", 4L).putFloat("f", 1.5f)
            .putString("s", "<文>").putStringSet("set", setOf("x", "y")).commit()
        // A copy taken before the edits below.
        val saved = prefs.all.toMap()
        val out = ByteArrayOutputStream().also { PreferenceBackup.export(prefs, it) }
        // Adds a foreign key and changes i, so restore has to remove the one and reset the other.
        prefs.edit().clear().putString("other", "o").putInt("i", 9).commit()
        PreferenceBackup.restore(prefs, out.toByteArray().inputStream())
        assertEquals(saved, prefs.all)
    }

    @Test
    fun aBadFileLeavesThePreferencesAsTheyWere() {
        prefs.edit().putInt("i", 1).commit()
        // In order: trailing content after the map, a duplicate key, a non-numeric int, an unknown
        // type, and an unclosed map.
        listOf(
            """<map><int name="i" value="2" /></map><extra/>""",
            """<map><int name="i" value="2" /><int name="i" value="3" /></map>""",
            """<map><int name="i" value="two" /></map>""",
            """<map><double name="d" value="2" /></map>""",
            """<map><int name="i" value="2" />"""
        ).forEach { xml ->
            assertThrows(Exception::class.java) { PreferenceBackup.restore(prefs, xml.byteInputStream()) }
        }
        // Even after all five failures, i is still 1, so restore writes nothing unless the whole
        // file is valid.
        assertEquals(mapOf("i" to 1), prefs.all)
    }
}
