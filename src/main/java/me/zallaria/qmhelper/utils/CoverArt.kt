/*
 * Embeds an album cover into a finished flac or mp3 file. attach reads title, artist and album
 * from the file's own tags, or from an "Artist - Title" file name, then looks up an album mid in
 * the host app's Song_table and strips any numeric suffix from it. It takes the image from a local
 * cache, or tries three image sizes in turn and caches the first one that passes its checks. The
 * flac writer rewrites the metadata blocks with a PICTURE block last, and the mp3 writer rebuilds
 * the ID3v2 tag without old APIC frames and adds a new one. Both writers build a sibling ".cover"
 * file and swap it in through replace, and failures are turned into false or null, in places with
 * a log line.
 */
package me.zallaria.qmhelper.utils

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

/**
 * 给转换出来的 flac / mp3 写专辑封面。
 *
 * 专辑 mid 从宿主数据库 QQMusic 的 Song_table 里查，封面图按
 *   photo_new/T002R500x500M000<album_mid>.jpg
 * 的规律下载；取不到图就放弃。
 *
 * 失败一律放弃写封面，只进日志。封面图缓存在 getExternalFilesDir（没有时用 filesDir）下的 qmhelper/covers。
 */
object CoverArt {

    /** 目标文件里是否已经带封面（flac 的 PICTURE 块 / mp3 的 APIC 帧）。 */
    fun hasCover(target: File, ext: String): Boolean = runCatching {
        // Only flac and mp3 are inspected; any other extension counts as having no cover, as does
        // any read error.
        when (ext) {
            "flac" -> fileHasFlacPicture(target)
            "mp3" -> fileHasMp3Apic(target)
            else -> false
        }
    }.getOrDefault(false)

    /**
     * Walks the flac metadata blocks after the 4-byte "fLaC" marker. Each block opens with one
     * byte holding the last-block flag (0x80) and the type (low 7 bits), then a 24-bit big-endian
     * length; type 6 is PICTURE.
     */
    private fun fileHasFlacPicture(file: File): Boolean = runCatching {
        RandomAccessFile(file, "r").use { f ->
            f.seek(4)
            var found = false
            while (true) {
                // read() returns -1 at end of file, which ends the walk without a match.
                val hdr = f.read(); if (hdr < 0) break
                val type = hdr and 0x7f; val last = hdr and 0x80 != 0
                // Example: bytes 00 01 2C give a length of 300, so the next header starts 300
                // bytes further on.
                val len = (f.read() shl 16) or (f.read() shl 8) or f.read()
                if (type == 6) {
                    found = true
                    break
                }
                // Skips the payload without reading it; the walk stops after the block flagged
                // last, so audio frames are never parsed as headers.
                f.seek(f.filePointer + len)
                if (last) break
            }
            found
        }
    }.getOrDefault(false)

    /**
     * Reads the ID3v2 header and whole tag body, then looks for an APIC frame after any extended
     * header; a file not starting with "ID3" has none.
     */
    private fun fileHasMp3Apic(file: File): Boolean = runCatching {
        RandomAccessFile(file, "r").use { f ->
            val hdr = ByteArray(10).also { f.readFully(it) }
            if (String(hdr, 0, 3, Charsets.UTF_8) != "ID3") return@runCatching false
            // The tag size is syncsafe, four bytes of 7 bits each: 00 00 02 01 gives 2*128+1 = 257
            // bytes after the 10-byte header.
            val tagSize = (((hdr[6].toInt() and 0x7f) shl 21) or ((hdr[7].toInt() and 0x7f) shl 14)
                or ((hdr[8].toInt() and 0x7f) shl 7) or (hdr[9].toInt() and 0x7f))
            val body = ByteArray(tagSize).also { f.readFully(it) }
            // hdr[3] is the major version, which decides how frame sizes are read.
            hasFrame(body.copyOfRange(framesStart(hdr, body), tagSize), "APIC", hdr[3].toInt())
        }
    }.getOrDefault(false)

    /** 写入完毕返回 true；失败原因记日志。 */
    fun attach(target: File, sourcePath: String, ext: String): Boolean {
        // A missing file or one under 1024 bytes is skipped without a log line.
        if (!target.isFile || target.length() < 1024) return false
        if (ext !in setOf("flac", "mp3")) {
            Log.step("封面：${ext} 容器暂不支持，跳过")
            return false
        }

        // readTags gives tags even when all fields are empty, so the file name is used only when
        // reading fails or the format isn't recognised.
        val tags = readTags(target) ?: tagsFromFileName(target)
        // The return inside run leaves attach itself, so a missing cover logs and returns false.
        val cover = resolveCover(sourcePath, tags) ?: run {
            Log.w("封面：没有找到「${tags.artist} - ${tags.title}」的专辑图")
            return false
        }

        // Any exception thrown while rewriting is caught here, logged with its class name and
        // turned into false.
        return runCatching {
            if (ext == "flac") embedFlac(target, cover.first, cover.second)
            else embedMp3(target, cover.first, cover.second, tags)
        }.getOrElse { e ->
            Log.w("封面：写入失败 ${e.javaClass.simpleName} ${e.message}")
            false
        }
    }

    // ---------------- 取封面（sourcePath → album_mid → 图） ----------------

    private fun resolveCover(sourcePath: String, tags: Tags): Pair<ByteArray, String>? {
        val mid = queryAlbumMid(sourcePath, tags) ?: return null
        // Drops a trailing underscore and digits, e.g. "abc_12" becomes "abc"; a mid without such
        // a suffix is used as is.
        val albumMid = mid.replace(MID_SUFFIX, "")
        // 缓存命中
        cachedCover(albumMid)?.let { return it }
        // 现拉：常见尺寸逐个试，都取不到就 null
        for (template in COVER_URLS) {
            val url = template.format(albumMid)
            // A failed or out-of-range download, or bytes that aren't JPEG or PNG, moves on to the
            // next size; only an image passing both checks is cached.
            val bytes = download(url) ?: continue
            val mime = mimeOf(bytes) ?: continue
            cacheCover(albumMid, bytes)
            return bytes to mime
        }
        return null
    }

    /**
     * Anchored at the end, so underscores elsewhere in the mid are kept.
     */
    private val MID_SUFFIX = Regex("_\\d+$")

    /** 依次按源文件路径、标题+歌手、标题查 Song_table 里的专辑 mid。 */
    private fun queryAlbumMid(sourcePath: String, tags: Tags): String? {
        // The context is read inside runCatching, so a missing context just ends the lookup with
        // null.
        val dbFile = runCatching { currentContext.getDatabasePath("QQMusic") }.getOrNull() ?: return null
        if (!dbFile.isFile) return null
        // Opened read-only, so the host's data is not modified; an open failure returns null
        // without logging.
        val db = runCatching {
            android.database.sqlite.SQLiteDatabase.openDatabase(dbFile.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY)
        }.getOrNull() ?: return null
        return try {
            // Column names are read from the schema first; each role below takes the first
            // candidate name that the table actually has.
            val columns = columnNames(db, "Song_table")
            if (columns.isEmpty()) return null
            fun pick(vararg names: String) = names.firstOrNull { it in columns }
            // Without an album column there is nothing to select, so the lookup ends.
            val albumCol = pick("album_p_mid", "album_mid", "albummid", "albumMid") ?: return null
            val pathCol = pick("file", "file_path", "path")
            val nameCol = pick("name", "song_name")
            val singerCol = pick("singername", "singer_name")
            // Lookups go from most to least specific: exact source path, then title with artist,
            // then title alone among rows with an album value. The first non-blank result wins.
            if (pathCol != null) {
                // Column names in the SQL come only from the table's own schema through pick; the
                // search values are bound as arguments.
                midOf(db, "SELECT $albumCol FROM Song_table WHERE $pathCol = ? LIMIT 1", arrayOf(sourcePath))
                    ?.let { return it }
            }
            // Skipped when the title is blank; an empty artist is still bound and must then equal
            // the stored singer value.
            if (nameCol != null && singerCol != null && tags.title.isNotBlank()) {
                midOf(
                    db,
                    "SELECT $albumCol FROM Song_table WHERE $nameCol = ? AND $singerCol = ? LIMIT 1",
                    arrayOf(tags.title, tags.artist)
                )?.let { return it }
            }
            if (nameCol != null && tags.title.isNotBlank()) {
                midOf(
                    db,
                    "SELECT $albumCol FROM Song_table WHERE $nameCol = ? AND $albumCol IS NOT NULL LIMIT 1",
                    arrayOf(tags.title)
                )?.let { return it }
            }
            // No query matched.
            null
        } catch (t: Throwable) {
            Log.w("封面：读宿主数据库失败 ${t.message}")
            null
        } finally {
            // Runs on every exit from try, including the early returns, so the opened database is
            // always closed.
            runCatching { db.close() }
        }
    }

    private fun midOf(db: android.database.sqlite.SQLiteDatabase, sql: String, args: Array<String>): String? =
        runCatching {
            // Only the first column of the first row is used; null or blank counts as no match,
            // which lets the caller try the next query. Query errors also give null.
            db.rawQuery(sql, args).use { if (it.moveToFirst()) it.getString(0)?.takeIf { s -> s.isNotBlank() } else null }
        }.getOrNull()

    private fun columnNames(db: android.database.sqlite.SQLiteDatabase, table: String): List<String> =
        runCatching {
            db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                val names = mutableListOf<String>()
                val nameIdx = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) names.add(cursor.getString(nameIdx))
                names
            }
        }.getOrNull() ?: emptyList()

    // The image host comes from the qmhelper.coverHost system property, read on each lookup.
    private val COVER_URLS get() = System.getProperty("qmhelper.coverHost", "https://y.gtimg.cn").let { host -> listOf(
        "$host/music/photo_new/T002R500x500M000%s.jpg",
        "$host/music/photo_new/T002R300x300M000%s.jpg",
        "$host/music/photo_new/T002R150x150M000%s.jpg",
    ) }

    /**
     * Returns the body only when it is between 1 KiB and 8 MiB inclusive; anything else, including
     * an HTTP error status that makes inputStream throw, gives null.
     */
    private fun download(url: String): ByteArray? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // Timeouts are in milliseconds: 6 s to connect, 8 s per read.
                connectTimeout = 6000
                readTimeout = 8000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }
            conn.inputStream.use { ins ->
                val bytes = ins.readBytes()
                conn.disconnect()
                bytes.takeIf { it.size in 1024..(8 * 1024 * 1024) }
            }
        } catch (t: Throwable) {
            Log.w("封面：下载失败 ${t.message}")
            null
        }
    }

    /**
     * Decides by leading bytes only: FF D8 starts a JPEG, 89 50 a PNG; anything else is rejected.
     */
    private fun mimeOf(bytes: ByteArray): String? = when {
        bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
        bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() -> "image/png"
        else -> null
    }

    /**
     * External app storage is preferred, internal storage when it is unavailable; any failure
     * gives null and skips caching for that call.
     */
    private fun coverDir(): File? = runCatching {
        (currentContext.getExternalFilesDir(null) ?: currentContext.filesDir)
            .let { File(File(it, "qmhelper"), "covers") }.apply { mkdirs() }
    }.getOrNull()

    /**
     * The key is the suffix-stripped album mid, so songs on one album share a file. A file under
     * 1024 bytes or not JPEG/PNG is ignored and the image is fetched again.
     */
    private fun cachedCover(mid: String): Pair<ByteArray, String>? {
        val dir = coverDir() ?: return null
        val f = File(dir, "$mid.img")
        if (!f.isFile || f.length() < 1024) return null
        val bytes = runCatching { f.readBytes() }.getOrNull() ?: return null
        val mime = mimeOf(bytes) ?: return null
        return bytes to mime
    }

    /**
     * Write errors are swallowed; a later lookup just downloads again.
     */
    private fun cacheCover(mid: String, bytes: ByteArray) {
        val dir = coverDir() ?: return
        runCatching { File(dir, "$mid.img").writeBytes(bytes) }
    }

    // ---------------- 读源文件的标签（flac vorbis / mp3 id3） ----------------

    private data class Tags(val title: String, val artist: String, val album: String)

    /**
     * Example: "Singer - Song.flac" gives title "Song" and artist "Singer"; limit = 2 keeps any
     * further " - " in the title. Without the separator the whole name is the title.
     */
    private fun tagsFromFileName(file: File): Tags {
        val base = file.nameWithoutExtension
        val split = base.split(" - ", limit = 2)
        return if (split.size == 2) Tags(split[1].trim(), split[0].trim(), "")
        else Tags(base.trim(), "", "")
    }

    /**
     * The format is detected from the leading bytes, not from the extension.
     */
    private fun readTags(file: File): Tags? = when {
        isFlac(file) -> readFlacTags(file)
        isMp3(file) -> readMp3Tag(file)
        else -> null
    }

    private fun isFlac(file: File): Boolean =
        head(file, 4)?.let { String(it, Charsets.UTF_8) == "fLaC" } ?: false

    private fun isMp3(file: File): Boolean =
        head(file, 3)?.let { String(it, Charsets.UTF_8) == "ID3" } ?: false

    /**
     * A file shorter than n bytes makes readFully throw, which gives null and so "not this
     * format".
     */
    private fun head(file: File, n: Int): ByteArray? = runCatching {
        RandomAccessFile(file, "r").use { f -> ByteArray(n).also { f.readFully(it) } }
    }.getOrNull()

    /**
     * Same block walk as fileHasFlacPicture, but stops at type 4, the Vorbis comment, and parses
     * it; a file without one gives null.
     */
    private fun readFlacTags(file: File): Tags? = runCatching {
        RandomAccessFile(file, "r").use { f ->
            f.seek(4)
            var tags: Tags? = null
            while (true) {
                val hdr = f.read(); if (hdr < 0) break
                val type = hdr and 0x7f; val last = hdr and 0x80 != 0
                val len = (f.read() shl 16) or (f.read() shl 8) or f.read()
                if (type == 4) {
                    val body = ByteArray(len); f.readFully(body)
                    tags = parseVorbisComment(body)
                    break
                }
                f.seek(f.filePointer + len)
                if (last) break
            }
            tags
        }
    }.getOrNull()

    /**
     * A Vorbis comment is little-endian: 32-bit vendor length and vendor string, 32-bit comment
     * count, then each comment as a 32-bit length and "KEY=value" UTF-8 text.
     */
    private fun parseVorbisComment(body: ByteArray): Tags {
        val vendorLen = u32le(body, 0)
        val n = u32le(body, 4 + vendorLen)
        // p points at the first comment's length: 4 bytes of vendor length, the vendor string, 4
        // bytes of count.
        var p = vendorLen + 8
        var title = ""
        var artist = ""
        var album = ""
        repeat(n) {
            val start = p + 4
            if (start <= body.size) {
                val clen = u32le(body, p)
                p = start + clen
                // If the stated length runs past the body, p is left just after the length field
                // and nothing is taken from that entry.
                if (p <= body.size) {
                    val c = String(body, start, clen, Charsets.UTF_8)
                    // Keys match case-insensitively; the value is everything after the first '=',
                    // empty when there is none. A repeated key keeps the last value.
                    val k = c.substringBefore('=').uppercase()
                    val v = c.substringAfter('=', "")
                    when (k) { "TITLE" -> title = v; "ARTIST" -> artist = v; "ALBUM" -> album = v }
                } else {
                    p = start
                }
            }
        }
        return Tags(title, artist, album)
    }

    /**
     * Walks the frames, each with a 10-byte header (4-byte id, 4-byte size, 2 flag bytes), keeping
     * the text of TIT2, TPE1 and TALB.
     */
    private fun readMp3Tag(file: File): Tags? = runCatching {
        RandomAccessFile(file, "r").use { f ->
            val hdr = ByteArray(10).also { f.readFully(it) }
            if (String(hdr, 0, 3, Charsets.UTF_8) != "ID3") return@runCatching null
            val tagSize = (((hdr[6].toInt() and 0x7f) shl 21) or ((hdr[7].toInt() and 0x7f) shl 14)
                or ((hdr[8].toInt() and 0x7f) shl 7) or (hdr[9].toInt() and 0x7f))
            val body = ByteArray(tagSize).also { f.readFully(it) }
            var p = framesStart(hdr, body)
            var title = ""
            var artist = ""
            var album = ""
            while (p + 10 <= tagSize) {
                val fid = String(body, p, 4, Charsets.ISO_8859_1)
                // A blank id or one starting with a zero byte marks padding, which ends the
                // frames.
                if (fid.isBlank() || fid[0] == 0.toChar()) break
                // The frame size is read in the form of the tag's own version, as frame() writes it.
                val fsize = frameSize(body, p + 4, hdr[3].toInt())
                // An empty frame or one running past the tag ends the walk; fields found so far
                // are kept.
                if (fsize <= 0 || p + 10 + fsize > tagSize) break
                val payload = body.copyOfRange(p + 10, p + 10 + fsize)
                val text = decodeId3Text(payload)
                when (fid) {
                    "TIT2" -> title = text
                    "TPE1" -> artist = text
                    "TALB" -> album = text
                }
                p += 10 + fsize
            }
            Tags(title, artist, album)
        }
    }.getOrNull()

    /**
     * The first payload byte names the ID3 encoding: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE,
     * anything else read as UTF-8. NUL terminators and spaces are trimmed from both ends.
     */
    private fun decodeId3Text(payload: ByteArray): String {
        if (payload.isEmpty()) return ""
        val enc = payload[0].toInt()
        val body = payload.copyOfRange(1, payload.size)
        return when (enc) {
            1 -> String(body, Charsets.UTF_16)
            2 -> String(body, Charsets.UTF_16BE)
            0 -> String(body, Charsets.ISO_8859_1)
            else -> String(body, Charsets.UTF_8)
        }.trim('\u0000', ' ')
    }

    // ---------------- flac：追加一个 PICTURE 块 ----------------

    private fun embedFlac(file: File, cover: ByteArray, mime: String): Boolean {
        // 读出全部块；已有封面就放弃，否则按原顺序写回，末尾加 picture 块，再接音轨
        val blocks = mutableListOf<Pair<Int, ByteArray>>() // type → payload
        // Offset where audio frames begin, right after the last metadata block.
        var audioStart = 0L
        RandomAccessFile(file, "r").use { f ->
            f.seek(4)
            while (true) {
                // End of file before a block flagged last means nothing is written.
                val hdr = f.read(); if (hdr < 0) return false
                val type = hdr and 0x7f; val last = hdr and 0x80 != 0
                val len = (f.read() shl 16) or (f.read() shl 8) or f.read()
                // Payloads are held in memory so they can be written back unchanged.
                val payload = ByteArray(len).also { f.readFully(it) }
                blocks.add(type to payload)
                if (last) break
            }
            audioStart = f.filePointer
        }
        // 已有封面就不再写（避免重复）
        if (blocks.any { it.first == 6 }) return false

        // The new file is built beside the original, which stays untouched until replace swaps
        // them.
        val tmp = File(file.parentFile, file.name + ".cover")
        tmp.delete()
        FileOutputStream(tmp).use { out ->
            out.write("fLaC".toByteArray(Charsets.UTF_8))
            blocks.forEach { (type, payload) ->
                out.write(type and 0x7f)
                out.write((payload.size shr 16) and 0xff)
                out.write((payload.size shr 8) and 0xff)
                out.write(payload.size and 0xff)
                out.write(payload)
            }
            val pic = buildFlacPicture(cover, mime)
            // picture 块作为最后一个元数据块
            out.write(6 or 0x80)
            out.write((pic.size shr 16) and 0xff)
            out.write((pic.size shr 8) and 0xff)
            out.write(pic.size and 0xff)
            out.write(pic)
            RandomAccessFile(file, "r").use { src ->
                src.seek(audioStart)
                // transferTo uses the position it is given, so audio from audioStart to the end is
                // copied unchanged.
                src.channel.transferTo(audioStart, src.length() - audioStart, out.channel)
            }
        }
        return replace(file, tmp)
    }

    /**
     * The PICTURE body is big-endian fields: picture type, MIME length and text, description
     * length, width, height, depth, colour count, data length and data. For a 20000-byte JPEG it
     * is 4+4+10+4+16+4+20000 = 20042 bytes.
     */
    private fun buildFlacPicture(cover: ByteArray, mime: String): ByteArray {
        val mimeBytes = mime.toByteArray(Charsets.US_ASCII)
        val out = ByteArray(4 + 4 + mimeBytes.size + 4 + 4 + 4 + 4 + 4 + 4 + cover.size)
        var p = 0
        fun putInt(v: Int) { out[p++] = (v ushr 24).toByte(); out[p++] = (v ushr 16).toByte(); out[p++] = (v ushr 8).toByte(); out[p++] = v.toByte() }
        putInt(3) // front cover
        putInt(mimeBytes.size); mimeBytes.copyInto(out, p); p += mimeBytes.size
        putInt(0) // desc len
        putInt(0); putInt(0); putInt(0); putInt(0) // w h depth colors
        putInt(cover.size)
        cover.copyInto(out, p)
        return out
    }

    // ---------------- mp3：去旧 APIC，写新 APIC（mime 用 ISO-8859-1） ----------------

    private fun embedMp3(file: File, cover: ByteArray, mime: String, tags: Tags): Boolean {
        // 解析已有 ID3v2 头拿到旧帧区间和帧体，剥掉 APIC，再写一个新的
        var oldFrames = ByteArray(0)
        // Stays 0 when the file has no ID3 tag, which makes the copy below take the whole file as
        // audio.
        var audioStart = 0L
        // Version written out: 4 only when the old tag was v2.4, otherwise 3.
        var version = 3
        RandomAccessFile(file, "r").use { f ->
            val hdr = ByteArray(10).also { f.readFully(it) }
            if (String(hdr, 0, 3, Charsets.UTF_8) == "ID3") {
                val tagSize = (((hdr[6].toInt() and 0x7f) shl 21) or ((hdr[7].toInt() and 0x7f) shl 14)
                    or ((hdr[8].toInt() and 0x7f) shl 7) or (hdr[9].toInt() and 0x7f))
                // Only the frame area is kept; any extended header is cut off, and old padding
                // goes too since stripApicFrames stops at it.
                oldFrames = ByteArray(tagSize).also { f.readFully(it) }.let { it.copyOfRange(framesStart(hdr, it), tagSize) }
                // A v2.4 tag stays v2.4, so its frames keep their syncsafe sizes; any other tag is
                // written as v2.3.
                if (hdr[3].toInt() == 4) version = 4
                // Audio starts after the 10-byte header and the tag body.
                audioStart = 10L + tagSize
            }
        }
        val frames = stripApicFrames(oldFrames, version)
        val apic = buildApicFrame(cover, mime, version)
        // 补一下标题/歌手/专辑帧（旧标签缺失时补，不覆盖原有的）
        val extra = mutableListOf<ByteArray>()
        // Missing text frames are filled from the tags read earlier, which may come from the file
        // name; existing frames are never replaced.
        if (!hasFrame(frames, "TIT2", version) && tags.title.isNotBlank()) extra.add(textFrame("TIT2", tags.title, version))
        if (!hasFrame(frames, "TPE1", version) && tags.artist.isNotBlank()) extra.add(textFrame("TPE1", tags.artist, version))
        if (!hasFrame(frames, "TALB", version) && tags.album.isNotBlank()) extra.add(textFrame("TALB", tags.album, version))
        // Order is kept frames, then added text frames, then the new APIC.
        val allFrames = frames + extra.fold(ByteArray(0)) { acc, b -> acc + b } + apic
        // 512 zero bytes follow the frames; frame walks stop at the first zero id byte.
        val padding = ByteArray(512)
        val size = allFrames.size + padding.size
        // The header declares ID3v2.3 or v2.4 (version bytes 3 or 4, then 0) with no flags, so an
        // old extended header is dropped. Its last four bytes hold the size syncsafe, 7 bits per
        // byte: 300000 becomes 00 12 27 60.
        val header = byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), version.toByte(), 0, 0,
            ((size shr 21) and 0x7f).toByte(), ((size shr 14) and 0x7f).toByte(), ((size shr 7) and 0x7f).toByte(), (size and 0x7f).toByte())

        val tmp = File(file.parentFile, file.name + ".cover")
        tmp.delete()
        FileOutputStream(tmp).use { out ->
            out.write(header); out.write(allFrames); out.write(padding)
            RandomAccessFile(file, "r").use { src ->
                if (audioStart > 0) {
                    src.seek(audioStart)
                    // Copies from audioStart to the end, skipping the old tag.
                    src.channel.transferTo(audioStart, src.length() - audioStart, out.channel)
                } else {
                    // No old tag: the whole file is audio and goes after the new tag.
                    src.channel.transferTo(0, src.length(), out.channel)
                }
            }
        }
        return replace(file, tmp)
    }

    /** 逐帧遍历，去掉 APIC 帧，其余帧原样保留；遇到填充或坏帧就停。 */
    private fun stripApicFrames(frames: ByteArray, version: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream(frames.size)
        var p = 0
        while (p + 10 <= frames.size) {
            val id = String(frames, p, 4, Charsets.ISO_8859_1)
            if (id.isBlank() || id[0] == 0.toChar()) break
            val size = frameSize(frames, p + 4, version)
            if (size <= 0 || p + 10 + size > frames.size) break
            // Every frame except APIC is copied byte for byte, header and flags included.
            if (id != "APIC") out.write(frames, p, 10 + size)
            p += 10 + size
        }
        return out.toByteArray()
    }

    /**
     * Uses the same stop rules as stripApicFrames, so frames after padding or a broken frame are
     * not found.
     */
    private fun hasFrame(frames: ByteArray, id: String, version: Int): Boolean {
        var p = 0
        while (p + 10 <= frames.size) {
            val fid = String(frames, p, 4, Charsets.ISO_8859_1)
            if (fid.isBlank() || fid[0] == 0.toChar()) break
            val size = frameSize(frames, p + 4, version)
            if (size <= 0 || p + 10 + size > frames.size) break
            if (fid == id) return true
            p += 10 + size
        }
        return false
    }

    private fun textFrame(id: String, text: String, version: Int): ByteArray {
        // Encoding byte 1 is UTF-16 with BOM, valid in both v2.3 and v2.4; no terminating NUL is
        // added.
        val textBytes = text.toByteArray(Charsets.UTF_16) // 带 BOM
        val payload = ByteArray(1 + textBytes.size).also { it[0] = 1 } // UTF-16
        textBytes.copyInto(payload, 1)
        return frame(id, payload, version)
    }

    /**
     * APIC payload: encoding byte, NUL-terminated ISO-8859-1 MIME, picture type, NUL-terminated
     * description, image data. For "image/png" that is 1+9+1+1+1 = 13 bytes before the image.
     */
    private fun buildApicFrame(cover: ByteArray, mime: String, version: Int): ByteArray {
        val mimeBytes = mime.toByteArray(Charsets.ISO_8859_1)
        val description = byteArrayOf(0) // 空描述（带结尾 0）
        val payload = ByteArray(1 + mimeBytes.size + 1 + 1 + description.size + cover.size)
        var p = 0
        payload[p++] = 0 // ISO-8859-1
        mimeBytes.copyInto(payload, p); p += mimeBytes.size
        payload[p++] = 0 // mime 末尾 0
        payload[p++] = 3 // picture type: front cover
        description.copyInto(payload, p); p += description.size
        cover.copyInto(payload, p)
        return frame("APIC", payload, version)
    }

    private fun frame(id: String, payload: ByteArray, version: Int): ByteArray {
        val out = ByteArray(10 + payload.size)
        val idBytes = id.toByteArray(Charsets.ISO_8859_1)
        idBytes.copyInto(out)
        val n = payload.size
        // The size is plain big-endian in v2.3 and syncsafe in v2.4; both flag bytes are zero.
        val bits = if (version == 4) 7 else 8
        // Example: a 300-byte payload gives 00 00 01 2C in v2.3 and 00 00 02 2C in v2.4, since 300
        // = 2*128 + 44.
        for (i in 0..3) out[4 + i] = ((n ushr (bits * (3 - i))) and ((1 shl bits) - 1)).toByte()
        out[8] = 0; out[9] = 0
        payload.copyInto(out, 10)
        return out
    }

    /** 帧大小：v2.4 是 syncsafe（每字节只用低 7 位），其余版本是普通 32 位大端。 */
    private fun frameSize(b: ByteArray, off: Int, version: Int): Int {
        // Inverse of the encoding in frame: 00 00 02 2C reads as 300 with 7 bits and as 556 with 8
        // bits.
        val bits = if (version == 4) 7 else 8
        return (0..3).fold(0) { acc, i -> (acc shl bits) or (b[off + i].toInt() and ((1 shl bits) - 1)) }
    }

    /** 帧区起点：头部标志 0x40 表示有扩展头，v2.4 的扩展头大小含自身，v2.3 的不含那 4 个字节。 */
    private fun framesStart(hdr: ByteArray, body: ByteArray): Int =
        if (hdr[5].toInt() and 0x40 == 0) 0 else frameSize(body, 0, hdr[3].toInt()) + if (hdr[3].toInt() == 4) 0 else 4

    /**
     * Reads a little-endian 32-bit value; one with the top bit set comes out negative.
     */
    private fun u32le(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff) or ((b[off + 1].toInt() and 0xff) shl 8) or
            ((b[off + 2].toInt() and 0xff) shl 16) or ((b[off + 3].toInt() and 0xff) shl 24)

    private fun replace(target: File, temp: File): Boolean {
        // An empty temp file counts as failure and is removed; the target is left as it is.
        if (temp.length() <= 0) { temp.delete(); return false }
        target.delete()
        // If rename fails, the bytes are copied over the target and the temp removed; a copy error
        // gives false.
        if (temp.renameTo(target)) return true
        return runCatching { temp.copyTo(target, overwrite = true); temp.delete(); true }.getOrElse { false }
    }
}
