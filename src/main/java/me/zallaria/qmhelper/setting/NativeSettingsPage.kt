/*
 * Shows a settings page inside the host app by subclassing the host's fragment, settings-pack and
 * setting-provider classes through generated proxies, whose overridden methods are answered by
 * invocation handlers bound to each instance. Each proxy constructor is hooked once. The hook
 * attaches whatever handler sits in the matching ThreadLocal at construction time, and withHandler
 * fills that slot only around the construction it wraps. openInHost builds the providers first,
 * then the pack, then asks the activity to add the fragment, so each handler closes over objects
 * made in the step before. Proxy classes and hooks are created lazily under the object lock and
 * cached.
 */
package me.zallaria.qmhelper.setting

import android.app.Activity
import android.content.Context
import android.os.Bundle
import me.zallaria.qmhelper.classLoader
import me.zallaria.qmhelper.hookInfo
import me.zallaria.qmhelper.qmPackage
import me.zallaria.qmhelper.data.Method
import me.zallaria.qmhelper.utils.Log
import me.zallaria.qmhelper.utils.callMethod
import me.zallaria.qmhelper.utils.from
import me.zallaria.qmhelper.utils.getFirstFieldByExactType
import me.zallaria.qmhelper.utils.getFirstFieldByExactTypeOrNull
import me.zallaria.qmhelper.utils.installHook
import me.zallaria.qmhelper.utils.invocationHandler
import me.zallaria.qmhelper.utils.proxy
import java.io.Serializable
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

object NativeSettingsPage {
    private const val PROVIDER_CLASS = "com.tencent.qqmusic.fragment.morefeatures.settings.base.SettingProvider"
    private const val EVENT_CLASS = "com.tencent.qqmusic.fragment.morefeatures.settings.base.SettingEvent"
    private const val PAGE_TITLE = "Q音助手"

    /**
     * Created once by ensureProxies: fragmentClass is the generated fragment subclass, the two
     * constructors belong to the generated pack and provider subclasses, and eventClass is the
     * host listener interface they take.
     */
    private data class Proxies(
        val fragmentClass: Class<*>,
        val packConstructor: Constructor<*>,
        val providerConstructor: Constructor<*>,
        val eventClass: Class<*>
    )

    /**
     * Stays null until all three constructor hooks are installed, and is reused after that.
     */
    private var proxies: Proxies? = null
    /**
     * Fragment subclass that also implements Serializable, used only when openInHost receives an
     * explicit settings list; it shares fragmentHandler with the default fragment proxy.
     */
    private var linksFragmentClass: Class<*>? = null
    /**
     * One slot per proxy kind, read by that kind's constructor hook; being thread-local, a handler
     * set on one thread never reaches proxies built on another.
     */
    private val providerHandler = ThreadLocal<InvocationHandler>()
    private val packHandler = ThreadLocal<InvocationHandler>()
    private val fragmentHandler = ThreadLocal<InvocationHandler>()

    /**
     * An empty fragment class name in the hook info disables the native page.
     */
    fun isAvailable() = hookInfo.setting.nativeUi.fragmentClass.isNotEmpty()

    /**
     * Returns true once the activity's addSecondFragment method has been called with the proxy
     * fragment; any exception is logged and becomes false. With settings null it shows the
     * module's own SettingPack on the default fragment class, otherwise the given list on the
     * Serializable variant.
     */
    fun openInHost(
        activity: Activity,
        addSecondFragment: Method,
        title: String = PAGE_TITLE,
        settings: List<Setting>? = null
    ): Boolean {
        if (!isAvailable()) return false
        return try {
            val proxies = ensureProxies() ?: return false
            val fragmentClass = if (settings == null) proxies.fragmentClass else ensureLinksFragment()
            val nativeUi = hookInfo.setting.nativeUi
            // Set by the fragment handler when the fragment asks for its setting pack; until then
            // the listener drops events and returns null.
            var host: Any? = null
            // Forwards event calls to the fragment once it has been created
            val eventListener = Proxy.newProxyInstance(classLoader, arrayOf(proxies.eventClass)) { _, method, args ->
                host?.let { method(it, *(args ?: emptyArray())) }
            }
            val items = settings ?: SettingPack().apply { this.activity = activity }.settings
            val providers = buildProviders(activity, eventListener, proxies.providerConstructor, items)
            // Settings whose toHostSetting returns null are skipped, so a list with none
            // convertible ends here, and the catch below reports it as false.
            if (providers.isEmpty()) error("未能构建任何原生设置项")

            // The pack's provider-creating method returns the prepared list; every other
            // overridden call on the pack gets null.
            val settingPack = withHandler(packHandler, { _, method, _ ->
                if (method.name != nativeUi.createSettingProviderMethod) null else providers
            }) {
                proxies.packConstructor.newInstance(activity, eventListener, Bundle())
            }
            withHandler(fragmentHandler, { self, method, _ ->
                when (method.name) {
                    nativeUi.titleMethod -> title
                    nativeUi.settingPackageMethod -> {
                        // The fragment becomes the event target only if it implements the host
                        // listener interface.
                        if (proxies.eventClass.isInstance(self)) host = self
                        settingPack
                    }
                    else -> null
                }
            }) {
                // The handler reaches the fragment only if the host constructs it on this thread
                // before this call returns, because the slot is cleared right after.
                activity.callMethod(addSecondFragment.name, fragmentClass, null)
            }
            Log.d("模块设置：已打开原生设置页（${fragmentClass.name}）")
            true
        } catch (e: Throwable) {
            Log.e("模块设置：原生页打开失败")
            Log.e(e)
            false
        }
    }

    /** 宿主设置页 [pack] 里要追加的模块入口：一项，标题同本页，点击打开本页。 */
    fun entryProviders(pack: Any, addSecondFragment: Method): List<Any?> {
        val proxies = ensureProxies() ?: return emptyList()
        // The host pack's first Context field is taken as the activity; a non-Activity context
        // fails this cast.
        val activity = pack.getFirstFieldByExactType(Context::class.java) as Activity
        // Clicking passes no settings list, so the page opens with the module's default
        // SettingPack.
        val entry = Setting(PAGE_TITLE, onClick = { openInHost(activity, addSecondFragment) })
        // A missing event field yields null, which is passed to the provider constructor as is.
        val event = pack.getFirstFieldByExactTypeOrNull(proxies.eventClass)
        return buildProviders(activity, event, proxies.providerConstructor, listOf(entry))
    }

    /**
     * Returns null when the host listener interface is unknown. The proxy answers the switch-state
     * query from isSwitchOn and reports changes through onChange, treating a missing or
     * non-Boolean first argument as false; any other method returns null.
     */
    fun switchListenerProxy(isSwitchOn: () -> Boolean, onChange: (Boolean) -> Unit): Any? {
        val listenerClass = qmPackage.switchListenerClass ?: return null
        return Proxy.newProxyInstance(classLoader, arrayOf(listenerClass)) { _, method, args ->
            when (method.name) {
                hookInfo.setting.switchListener.isSwitchOn.name -> isSwitchOn()
                hookInfo.setting.switchListener.onSwitchStatusChange.name -> {
                    onChange(args?.getOrNull(0) as? Boolean ?: false)
                    null
                }
                else -> null
            }
        }
    }

    /**
     * Missing fragment or package class names yield null, while missing event or provider classes
     * throw. The lock keeps the hooks from being installed twice.
     */
    private fun ensureProxies(): Proxies? = synchronized(this) {
        proxies ?: run {
            val nativeUi = hookInfo.setting.nativeUi
            val fragmentClass = nativeUi.fragmentClass.from(classLoader) ?: return null
            val packageClass = nativeUi.packageClass.from(classLoader) ?: return null
            val eventClass = checkNotNull(EVENT_CLASS.from(classLoader))
            val providerClass = checkNotNull(PROVIDER_CLASS.from(classLoader))
            // Only the provider's create method is overridden, so each provider's handler answers
            // just that call.
            val providerProxy = providerClass.proxy(arrayOf("create"))
            val packageProxy = packageClass.proxy(arrayOf(nativeUi.createSettingProviderMethod))
            val fragmentProxy = fragmentClass.proxy(arrayOf(nativeUi.titleMethod, nativeUi.settingPackageMethod))
            val providerCtor = providerProxy.getDeclaredConstructor(Context::class.java, eventClass)
            val packCtor = packageProxy.getDeclaredConstructor(Context::class.java, eventClass, Bundle::class.java)
            val fragmentCtor = fragmentProxy.getDeclaredConstructor()
            // Roll back already installed hooks if a later one fails
            val providerHook = installHandler(providerCtor, providerHandler)
            val packHook = try { installHandler(packCtor, packHandler) } catch (e: Throwable) { providerHook.unhook(); throw e }
            try { installHandler(fragmentCtor, fragmentHandler) } catch (e: Throwable) {
                try { packHook.unhook() } finally { providerHook.unhook() }
                throw e
            }
            Proxies(fragmentProxy, packCtor, providerCtor, eventClass).also { proxies = it }
        }
    }

    /**
     * Built and hooked at most once; if the hook throws, nothing is cached and the next call
     * starts over.
     */
    private fun ensureLinksFragment(): Class<*> = synchronized(this) {
        linksFragmentClass ?: run {
            val nativeUi = hookInfo.setting.nativeUi
            val fragment = checkNotNull(nativeUi.fragmentClass.from(classLoader))
            fragment.proxy(
                arrayOf(nativeUi.titleMethod, nativeUi.settingPackageMethod),
                Serializable::class.java
            ).also {
                installHandler(it.getDeclaredConstructor(), fragmentHandler)
                linksFragmentClass = it
            }
        }
    }

    /**
     * For each new instance, binds the handler found in slot on the constructing thread; with an
     * empty slot the instance is left alone. checkNotNull turns a null hook result into an
     * exception, which lets ensureProxies roll back.
     */
    private fun installHandler(
        constructor: Constructor<*>,
        slot: ThreadLocal<InvocationHandler>
    ) = checkNotNull(installHook(constructor, true) { param ->
        slot.get()?.let { invocationHandler(param.thisObject, it) }
    })

    // Makes proxies constructed on this thread during create use the given handler
    private inline fun <T> withHandler(
        slot: ThreadLocal<InvocationHandler>,
        handler: InvocationHandler,
        create: () -> T
    ): T {
        val previous = slot.get()
        slot.set(handler)
        return try {
            create()
        } finally {
            // Restoring the outer handler, or clearing the slot, keeps this handler out of later
            // constructions on the same thread.
            if (previous == null) slot.remove() else slot.set(previous)
        }
    }

    /**
     * Builds one provider per convertible setting, each bound to a handler that returns that
     * setting's host object. The list is later returned as is from the pack's provider method.
     */
    private fun buildProviders(
        activity: Activity,
        event: Any?,
        constructor: Constructor<*>,
        settings: List<Setting>
    ): CopyOnWriteArrayList<Any?> {
        val providers = CopyOnWriteArrayList<Any?>()
        for (setting in settings) {
            val host = setting.toHostSetting(activity) ?: continue
            providers.add(withHandler(providerHandler, { _, _, _ -> host }) {
                constructor.newInstance(activity, event)
            })
        }
        Log.d("原生设置页：已构建 ${providers.size} 条设置项")
        return providers
    }
}
