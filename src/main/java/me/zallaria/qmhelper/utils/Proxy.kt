/*
 * Generates a runtime subclass of a class with extra interfaces and a public field that holds an
 * InvocationHandler. Every method named in methodNames is routed to that field. invocationHandler
 * then sets the field on each instance, so each object gets its own behaviour. The field name ties
 * the two functions together.
 */
package me.zallaria.qmhelper.utils

import net.bytebuddy.ByteBuddy
import net.bytebuddy.android.AndroidClassLoadingStrategy
import net.bytebuddy.description.modifier.Visibility
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy
import net.bytebuddy.implementation.InvocationHandlerAdapter
import net.bytebuddy.matcher.ElementMatchers
import java.lang.reflect.InvocationHandler

/**
 * Shared field name; both proxy and invocationHandler must use the same one.
 */
private const val HANDLER_FIELD = "qmhelperHandler"

/**
 * 运行期生成该类的子类（另实现 [interfaces]）：名为 [methodNames] 的方法都交给实例自己的
 * InvocationHandler（由 [invocationHandler] 给出）。ART 上经 byte-buddy-android 加载。
 */
@Suppress("UNCHECKED_CAST")
fun Class<*>.proxy(methodNames: Array<String>, vararg interfaces: Class<*>): Class<*> {
    // ART reports java.vm.name as Dalvik and needs the Android strategy, which writes into
    // codeCacheDir and so needs currentContext; on any other VM the plain wrapper strategy is
    // used.
    val strategy = if (System.getProperty("java.vm.name") == "Dalvik") {
        AndroidClassLoadingStrategy.Wrapping(currentContext.codeCacheDir)
    } else {
        ClassLoadingStrategy.Default.WRAPPER
    }
    // classLoader here is the receiver class's own loader, so the generated class is defined in a
    // loader wrapped around it, and the superclass is visible from there.
    return ByteBuddy().subclass(this as Class<Any>)
        .implement(*interfaces)
        .defineField(HANDLER_FIELD, InvocationHandler::class.java, Visibility.PUBLIC)
        .method(ElementMatchers.namedOneOf(*methodNames))
        .intercept(InvocationHandlerAdapter.toField(HANDLER_FIELD))
        .make()
        .load(classLoader, strategy)
        .loaded
}

/** 给 [proxy] 生成的类的实例设定 InvocationHandler。 */
fun invocationHandler(obj: Any?, handler: InvocationHandler) {
    // getField needs a class from proxy; any other class makes it throw NoSuchFieldException, and
    // a null obj fails on !!.
    obj!!.javaClass.getField(HANDLER_FIELD).set(obj, handler)
}
