package me.zallaria.qmhelper.utils

import android.os.Environment
import java.io.File

/** 宿主的歌曲文件。 */
object Decryptor {
    /** 宿主存放下载歌曲的目录（外部存储下）。 */
    fun songDirs(): List<File> = listOf(File(Environment.getExternalStorageDirectory(), "qqmusic/song"))
}
