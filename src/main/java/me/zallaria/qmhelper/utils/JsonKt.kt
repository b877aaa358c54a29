/*
 * Kotlin helpers over org.json, plus a reflective bridge to the class described by hookInfo.gson.
 * That class is resolved through classLoader and instantiated once, lazily, and its fromJson and
 * toJson methods are called by reflection; if the class can't be resolved, every bridge call
 * returns null.
 */
package me.zallaria.qmhelper.utils

import me.zallaria.qmhelper.classLoader
import me.zallaria.qmhelper.hookInfo
import org.json.JSONArray
import org.json.JSONObject

fun String?.toJSONObject(): JSONObject {
    return JSONObject(this.orEmpty())
}

fun <T> JSONArray.asSequence(): Sequence<T> {
    // The cast to T is unchecked, so a wrong T fails only where the element is later used, not
    // here.
    return (0 until length()).asSequence().map { get(it) as T }
}

operator fun JSONArray.iterator(): Iterator<JSONObject> {
    // Lets a for-loop run over an array of objects; an element that is not a JSONObject throws
    // ClassCastException when it is reached.
    return (0 until length()).asSequence().map { get(it) as JSONObject }.iterator()
}

fun JSONArray?.orEmpty(): JSONArray {
    return this ?: JSONArray()
}

fun JSONArray?.isEmpty(): Boolean {
    // Null counts as empty, so isNotEmpty on null is false.
    return this == null || this.length() == 0
}

fun JSONArray?.isNotEmpty(): Boolean {
    return !isEmpty()
}

val gson by lazy {
    // lazy also caches a null result, so an unresolved class leaves gson null for the rest of the
    // process.
    val clazz = hookInfo.gson.clazz.from(classLoader) ?: return@lazy null
    clazz.new()
}

inline fun <reified T> String?.fromJson(): T? {
    // reified T supplies T::class.java as the target type, so callers can write fromJson<Foo>().
    return gson?.callMethodAs(hookInfo.gson.fromJson, this, T::class.java)
}

fun String?.fromJson(type: Class<*>): Any? {
    return gson?.callMethod(hookInfo.gson.fromJson, this, type)
}

fun Any?.toJson(): String? {
    return gson?.callMethodAs(hookInfo.gson.toJson, this)
}
