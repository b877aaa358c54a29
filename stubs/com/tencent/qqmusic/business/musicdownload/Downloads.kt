/*
 * Stand-in for the host app's download-finished callbacks (the host can't be had here): each runs
 * through the stand-in framework, so that hooks on it run.
 */
package com.tencent.qqmusic.business.musicdownload

import io.github.libxposed.api.XposedFramework

class DownloadSongTask(val path: String)

@Suppress("ClassName")
class u {
    fun onFinish(task: Any?) {
        XposedFramework.call(javaClass.getMethod("onFinish", Any::class.java), this, arrayOf(task)) { null }
    }
}

@Suppress("ClassName")
class t {
    fun M0(task: DownloadSongTask) {
        XposedFramework.call(javaClass.getMethod("M0", DownloadSongTask::class.java), this, arrayOf(task)) { null }
    }
}
