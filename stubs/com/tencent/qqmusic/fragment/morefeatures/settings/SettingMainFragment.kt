/*
 * Stand-in for the host app's own settings screen (the host can't be had here), with one item of
 * its own. Its list is built through the stand-in framework, so that hooks on it run.
 */
package com.tencent.qqmusic.fragment.morefeatures.settings

import android.content.Context
import com.tencent.qqmusic.fragment.morefeatures.settings.base.BaseSettingFragment
import com.tencent.qqmusic.fragment.morefeatures.settings.base.BaseSettingPackage
import com.tencent.qqmusic.fragment.morefeatures.settings.base.SettingEvent
import com.tencent.qqmusic.fragment.morefeatures.settings.base.SettingItem
import com.tencent.qqmusic.fragment.morefeatures.settings.base.SettingProvider
import io.github.libxposed.api.XposedFramework

class SettingMainFragment : BaseSettingFragment() {
    private val pack by lazy { SettingMainPackage(hostActivity, this) }

    override fun getTitle() = "设置"

    override fun getSettingPackage(): BaseSettingPackage = pack
}

class SettingMainPackage(context: Context, event: SettingEvent) : BaseSettingPackage(context, event, null) {
    @Suppress("UNCHECKED_CAST")
    override fun createSettingProviders(): List<SettingProvider> =
        XposedFramework.call(javaClass.getMethod("createSettingProviders"), this, emptyArray()) {
            listOf(object : SettingProvider(context, event) {
                override fun create() = SettingItem(context, "音质", "标准", null, null)
            })
        } as List<SettingProvider>
}
