/*
 * Holds, as constructor defaults, the fully qualified host class names and the method and field
 * names that the module resolves by reflection, grouped by feature. ModuleMain keeps a single
 * HookInfo() with no arguments, so these defaults are the names in use.
 */
package me.zallaria.qmhelper.data

/** 宿主方法，按名字找。 */
data class Method(val name: String)

/** 模块用到的宿主类名与方法名；默认值即宿主里的名字。 */
data class HookInfo(
    val setting: Setting = Setting(),
    val gson: Gson = Gson()
) {
    /**
     * Names for the settings feature; addSecondFragment is passed to NativeSettingsPage to open a
     * page in the host.
     */
    data class Setting(
        val nativeUi: NativeUi = NativeUi(),
        val switchListener: SwitchListener = SwitchListener(),
        val item: Item = Item(),
        val addSecondFragment: Method = Method("addSecondFragment")
    )

    /**
     * Host classes and methods used to put the module's page into the host settings screen;
     * createSettingProviders is the one ModuleMain hooks.
     */
    data class NativeUi(
        val fragmentClass: String = "$SETTINGS.base.BaseSettingFragment",
        val packageClass: String = "$SETTINGS.base.BaseSettingPackage",
        val mainPackageClass: String = "$SETTINGS.SettingMainPackage",
        val createSettingProviderMethod: String = "createSettingProviders",
        val titleMethod: String = "getTitle",
        val settingPackageMethod: String = "getSettingPackage"
    )

    /**
     * Method names that the switch listener proxy answers when the host asks for a switch state or
     * reports a change.
     */
    data class SwitchListener(
        val clazz: String = "$SETTINGS.base.SwitchListener",
        val isSwitchOn: Method = Method("isSwitchOn"),
        val onSwitchStatusChange: Method = Method("onSwitchStatusChange")
    )

    /** 宿主的设置项：构造参数 (Context, 标题, 副标题, 开关监听, 点击监听)。 */
    data class Item(
        val clazz: String = "$SETTINGS.base.SettingItem",
        val subTitleField: String = "subTitle"
    )

    data class Gson(
        val clazz: String = "com.google.gson.Gson",
        val fromJson: String = "fromJson",
        val toJson: String = "toJson"
    )

    /**
     * SETTINGS is the package prefix shared by every settings class name above, and it is private,
     * so only these defaults use it.
     */
    private companion object {
        const val SETTINGS = "com.tencent.qqmusic.fragment.morefeatures.settings"
    }
}
