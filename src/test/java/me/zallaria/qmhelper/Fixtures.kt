package me.zallaria.qmhelper

import android.app.Application
import android.app.Instrumentation
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import io.github.libxposed.api.XposedFramework
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File

/** Test files and the framework's and host's part of the start, shared by the tests and the example. */
object Fixtures {
    val app: Application get() = RuntimeEnvironment.getApplication()

    private var loaded = false

    /** Loads the module as the framework does (once), then creates the host app through the framework. */
    fun start(info: ApplicationInfo = ApplicationInfo()) {
        if (!loaded) XposedFramework(info).load("com.tencent.qqmusic", Fixtures::class.java.classLoader!!)
        loaded = true
        val create = Instrumentation::class.java.getMethod("callApplicationOnCreate", Application::class.java)
        XposedFramework.invoke(create, Instrumentation(), app)
    }

    /** A small JPEG-looking image. */
    fun jpeg(fill: Int = 1) = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()) + ByteArray(2000) { fill.toByte() }

    /** A FLAC file with a Vorbis comment holding [title] and [artist], and no picture. */
    fun flac(file: File, title: String, artist: String): File {
        val comments = listOf("TITLE=$title", "ARTIST=$artist").map { it.toByteArray() }
        val body = ByteArrayOutputStream().apply {
            write(le(6)); write("vendor".toByteArray()); write(le(comments.size))
            comments.forEach { write(le(it.size)); write(it) }
        }.toByteArray()
        val head = byteArrayOf(0x84.toByte(), 0, (body.size shr 8).toByte(), body.size.toByte())
        return file.apply { parentFile?.mkdirs(); writeBytes("fLaC".toByteArray() + head + body + ByteArray(2000) { 7 }) }
    }

    /** An MP3 with no ID3 tag, named "artist - title.mp3". */
    fun mp3(file: File) = file.apply { parentFile?.mkdirs(); writeBytes(ByteArray(2048) { 0xFB.toByte() }) }

    /** The host's song database with rows of file path, song name, singer and album mid. */
    fun songTable(context: Context, vararg rows: List<String?>) {
        context.openOrCreateDatabase("QQMusic", 0, null).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS Song_table (file TEXT, name TEXT, singername TEXT, album_mid TEXT)")
            rows.forEach { row ->
                db.insert("Song_table", null, ContentValues().apply {
                    listOf("file", "name", "singername", "album_mid").forEachIndexed { i, c -> put(c, row[i]) }
                })
            }
        }
    }

    private fun le(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
}
