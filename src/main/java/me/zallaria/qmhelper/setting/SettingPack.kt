/*
 * Builds the module's default settings list: two switches stored as booleans in sPrefs, a log
 * level item that cycles through three values, and backup and restore of all of sPrefs through a
 * single XML file. Each change is committed and then followed by Log.refresh, so logging picks up
 * the new values. When activity is set, it supplies the Context for the backup path.
 */
package me.zallaria.qmhelper.setting

import android.app.Activity
import me.zallaria.qmhelper.utils.Log
import me.zallaria.qmhelper.utils.currentContext
import me.zallaria.qmhelper.utils.sPrefs
import java.io.File

/** 模块设置页的默认条目。 */
class SettingPack {
    /**
     * Optional; when it is null, backupFile falls back to currentContext.
     */
    var activity: Activity? = null

    /**
     * A getter, so each read builds new Setting objects. The log level item writes (level + 1) %
     * 3, so a level of 2 steps to 0 and a level of 0 steps to 1.
     */
    val settings: List<Setting>
        get() = listOf(
            switch("下载后自动补封面", "auto_cover_download", false),
            switch("日志同步到 Xposed 框架", "log_to_xposed", true),
            Setting("日志等级", subtitle = { Log.levelName() }, onClick = {
                sPrefs.edit().putInt("log_level", (Log.level + 1) % 3).commit()
                Log.refresh()
            }),
            Setting("备份设置", subtitle = { backupFile().path }, onClick = {
                runAction("备份") { backupFile().outputStream().use { PreferenceBackup.export(sPrefs, it) } }
            }),
            Setting("恢复设置", subtitle = { backupFile().path }, onClick = {
                runAction("恢复") { backupFile().inputStream().use { PreferenceBackup.restore(sPrefs, it) } }
                Log.refresh()
            })
        )

    /**
     * The switch state is read from sPrefs on every query, so a restore shows up without
     * rebuilding the item.
     */
    private fun switch(title: String, key: String, default: Boolean) = Setting(
        title,
        isSwitchOn = { sPrefs.getBoolean(key, default) },
        onChange = {
            sPrefs.edit().putBoolean(key, it).commit()
            // log_to_xposed 由 Log 读取
            Log.refresh()
        }
    )

    /** 备份文件：和补封面记录一样放在 getExternalFilesDir（没有时 filesDir）下的 qmhelper/。 */
    private fun backupFile(): File {
        // currentContext throws when no host Context is known yet.
        val context = activity ?: currentContext
        // When there is no external files directory, the file goes under filesDir.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "qmhelper")
        // mkdirs makes sure qmhelper/ exists before the stream is opened; it has no effect when
        // the directory is already there.
        return File(dir.apply { mkdirs() }, "settings_backup.xml")
    }

    /**
     * Reports success or failure in Log.
     */
    private fun runAction(name: String, action: () -> Unit) {
        // Exceptions from the action are caught and logged, never rethrown, so a bad or missing
        // file cannot break the host's click handler; restore still calls Log.refresh afterwards.
        runCatching(action)
            .onSuccess { Log.done("设置已$name：${backupFile().path}") }
            .onFailure {
                // The message comes first and then the throwable, as two separate Log.e calls.
                Log.e("设置${name}失败")
                Log.e(it)
            }
    }
}
