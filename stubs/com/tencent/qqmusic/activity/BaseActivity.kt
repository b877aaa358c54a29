/*
 * Stand-in for the host app's activity (the host can't be had here): it adds a settings fragment
 * by class, shows its list and clicks an item by title, as a user of the host would.
 */
package com.tencent.qqmusic.activity

import android.app.Activity
import android.os.Bundle
import com.tencent.qqmusic.fragment.morefeatures.settings.base.BaseSettingFragment
import com.tencent.qqmusic.fragment.morefeatures.settings.base.SettingItem

open class BaseActivity : Activity() {
    val fragments = ArrayList<BaseSettingFragment>()

    fun addSecondFragment(fragmentClass: Class<*>, args: Bundle?) {
        val fragment = fragmentClass.getDeclaredConstructor().newInstance() as BaseSettingFragment
        fragment.hostActivity = this
        fragments.add(fragment)
        fragment.refresh()
    }

    /** The items of the fragment on top. */
    fun items(): List<SettingItem> = fragments.last().items

    /** Clicks the item titled [title] on the fragment on top, then shows its list again if it is still on top. */
    fun click(title: String) {
        val fragment = fragments.last()
        fragment.items.first { it.title == title }.click()
        if (fragments.last() === fragment) fragment.refresh()
    }
}
