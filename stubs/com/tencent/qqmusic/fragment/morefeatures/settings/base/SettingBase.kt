/*
 * Stand-in for the host app's settings UI (the host can't be had here): the base classes, events,
 * switch listener and items that the module reaches under the names that hookInfo holds. Each base
 * constructor reports to the stand-in framework, so that constructor hooks run, as on the device,
 * for subclasses made at run time too.
 */
package com.tencent.qqmusic.fragment.morefeatures.settings.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import io.github.libxposed.api.XposedFramework

interface SettingEvent {
    fun refresh()
}

interface SwitchListener {
    fun isSwitchOn(): Boolean
    fun onSwitchStatusChange(isOn: Boolean)
}

class SettingItem(
    val context: Context,
    val title: String,
    var subTitle: String?,
    val switchListener: SwitchListener?,
    val clickListener: View.OnClickListener?
) {
    fun click() {
        switchListener?.let { it.onSwitchStatusChange(!it.isSwitchOn()) } ?: clickListener?.onClick(View(context))
    }

    override fun toString() = title + subTitle.orEmpty().let { if (it.isEmpty()) "" else " ($it)" } +
        (switchListener?.let { if (it.isSwitchOn()) " [开]" else " [关]" } ?: "")
}

abstract class SettingProvider(val context: Context, val event: SettingEvent) {
    init {
        XposedFramework.constructed(this, context, event)
    }

    abstract fun create(): SettingItem?
}

abstract class BaseSettingPackage(val context: Context, val event: SettingEvent, val args: Bundle?) {
    init {
        XposedFramework.constructed(this, context, event, args)
    }

    abstract fun createSettingProviders(): List<SettingProvider>
}

abstract class BaseSettingFragment : SettingEvent {
    lateinit var hostActivity: Activity
    var items: List<SettingItem> = emptyList()

    init {
        XposedFramework.constructed(this)
    }

    abstract fun getTitle(): String

    abstract fun getSettingPackage(): BaseSettingPackage

    /** Builds the list again and shows it. */
    override fun refresh() {
        items = getSettingPackage().createSettingProviders().mapNotNull { it.create() }
        println("== ${getTitle()} ==")
        items.forEach { println("  $it") }
    }
}
