/*
 * Property delegate that reads and writes one key in the preferences from
 * MyApplication.getPreferences(), which are loaded on first use. Reads return def only when the
 * key has no stored value, because the cast to the erased T does not check the type. Writes accept
 * String, Int, Boolean, Float, Long and string sets.
 */
package com.talnetor.examinationtreasure.tools

import com.talnetor.examinationtreasure.MyApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class PreferenceTools<T>(val key: String, val def: T) : ReadWriteProperty<Any?, T> {
    private val rw by lazy { MyApplication.getPreferences() }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val o = rw.all[key]
        return o as? T ?: def
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = rw.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            is Set<*> ->
                editor.putStringSet(key, value as Set<String>)
            else -> {
                throw IllegalArgumentException("can not save this type")
            }
        }
        // apply lets getValue see the new value at once, but writes it to disk later.
        editor.apply()
    }
}
