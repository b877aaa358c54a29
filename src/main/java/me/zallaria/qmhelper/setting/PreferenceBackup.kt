/*
 * Saves a SharedPreferences instance to XML and loads it back. export writes a map root with one
 * typed child element per key. read parses that same layout strictly before restore applies it, so
 * a malformed or unsupported file throws before any preference changes. Keys are written in sorted
 * order, so repeated exports of the same values are identical.
 */
package me.zallaria.qmhelper.setting

import android.content.SharedPreferences
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import java.io.InputStream
import java.io.OutputStream

object PreferenceBackup {
    fun export(prefs: SharedPreferences, output: OutputStream) {
        val serializer = Xml.newSerializer()
        serializer.setOutput(output, "UTF-8")
        serializer.startDocument("UTF-8", true)
        serializer.startTag(null, "map")
        // Strings go in element text and sets in nested string elements; other types go in a value
        // attribute, e.g. Int 3 under key n becomes an int element with name n and value 3. A null
        // or other value type hits error with the output partly written.
        prefs.all.toSortedMap().forEach { (name, value) ->
            val tag = when (value) {
                is Boolean -> "boolean"
                is Int -> "int"
                is Long -> "long"
                is Float -> "float"
                is String -> "string"
                is Set<*> -> "set"
                else -> error("Unsupported preference type for $name")
            }
            serializer.startTag(null, tag).attribute(null, "name", name)
            // Each set member is cast to String, so a non-string member throws.
            if (value is Set<*>) value.forEach { writeString(serializer, it as String) }
            else if (value is String) serializer.text(value)
            else serializer.attribute(null, "value", value.toString())
            serializer.endTag(null, tag)
        }
        serializer.endTag(null, "map")
        serializer.endDocument()
    }

    /**
     * The file is parsed in full before editing. Keys present now but absent from the backup are
     * removed, and the rest are written in one commit; e.g. current keys a and b with backup keys
     * b and c end as b and c holding the backup values. A failed commit throws.
     */
    fun restore(prefs: SharedPreferences, input: InputStream) {
        val values = read(input)
        prefs.edit().apply {
            (prefs.all.keys - values.keys).forEach { remove(it) }
            values.forEach { (name, value) ->
                when (value) {
                    is Boolean -> putBoolean(name, value)
                    is Int -> putInt(name, value)
                    is Long -> putLong(name, value)
                    is Float -> putFloat(name, value)
                    is String -> putString(name, value)
                    is Set<*> -> putStringSet(name, value.map { it as String }.toSet())
                }
            }
        }.also { editor -> check(editor.commit()) { "Preferences could not be saved" } }
    }

    /**
     * Accepts only the layout export writes: a map root whose children each carry a unique name
     * attribute, with nothing after the closing map tag.
     */
    private fun read(input: InputStream): Map<String, Any> {
        val parser = Xml.newPullParser().apply { setInput(input, null) }
        parser.nextTag()
        parser.require(XmlPullParser.START_TAG, null, "map")
        val values = mutableMapOf<String, Any>()
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            val key = checkNotNull(parser.getAttributeValue(null, "name"))
            check(key !in values) { "Duplicate preference key" }
            val type = parser.name
            val value: Any = when (type) {
                "string" -> parser.nextText()
                "set" -> buildSet {
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        parser.require(XmlPullParser.START_TAG, null, "string")
                        add(parser.nextText())
                    }
                }
                else -> {
                    // Scalars need a value attribute and no content, because nextTag must land on
                    // the end tag. toBooleanStrict accepts only true or false.
                    val text = checkNotNull(parser.getAttributeValue(null, "value"))
                    when (type) {
                        "boolean" -> text.toBooleanStrict()
                        "int" -> text.toInt()
                        "long" -> text.toLong()
                        "float" -> text.toFloat()
                        else -> error("Unsupported preference type")
                    }.also { parser.nextTag() }
                }
            }
            values[key] = value
            // Each branch leaves the parser on its element's closing tag, checked here against the
            // opening type.
            parser.require(XmlPullParser.END_TAG, null, type)
        }
        parser.require(XmlPullParser.END_TAG, null, "map")
        // Rejects any content after the closing map tag.
        check(parser.next() == XmlPullParser.END_DOCUMENT)
        return values
    }

    private fun writeString(serializer: XmlSerializer, value: String) {
        serializer.startTag(null, "string").text(value).endTag(null, "string")
    }
}
