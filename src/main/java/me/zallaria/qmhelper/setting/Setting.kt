/*
 * Describes one row of the module's settings page and turns it into the host's SettingItem by
 * reflection, passing the activity, the title, the current subtitle, a switch listener proxy and a
 * click listener.
 */
package me.zallaria.qmhelper.setting

import android.app.Activity
import android.view.View
import me.zallaria.qmhelper.classLoader
import me.zallaria.qmhelper.hookInfo
import me.zallaria.qmhelper.utils.from
import me.zallaria.qmhelper.utils.new
import me.zallaria.qmhelper.utils.setObjectField

/** 模块设置页的一项：开关（给了 [isSwitchOn]）或可点击项（给了 [onClick]）。 */
class Setting(
    val title: String,
    private val subtitle: () -> String? = { null },
    private val isSwitchOn: (() -> Boolean)? = null,
    private val onChange: (Boolean) -> Unit = {},
    private val onClick: (() -> Unit)? = null
) {
    /** 换成宿主的设置项；宿主没有对应的类时返回 null。点击后刷新副标题。 */
    fun toHostSetting(activity: Activity): Any? {
        val item = hookInfo.setting.item
        val clazz = item.clazz.from(classLoader) ?: return null
        // When a switch is wanted but no listener proxy can be made, the whole item becomes null
        // instead of a row without its switch.
        val switch = isSwitchOn?.let { NativeSettingsPage.switchListenerProxy(it, onChange) ?: return null }
        // Declared before the listener so that the click lambda can capture it; clicks only happen
        // after the constructor below has assigned it.
        var host: Any? = null
        val click = onClick?.let { action ->
            View.OnClickListener {
                action()
                // Re-reads subtitle after the action, so a click that changes a value shows the
                // new text in the row.
                host?.setObjectField(item.subTitleField, subtitle())
            }
        }
        // Argument order must match the host constructor described on HookInfo.Item.
        host = clazz.new(activity, title, subtitle(), switch, click)
        return host
    }
}
