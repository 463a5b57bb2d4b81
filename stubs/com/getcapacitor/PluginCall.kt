/*
 * Stand-in for Capacitor's PluginCall: the JSON data of one call from the web layer, and the
 * call's outcome. Plugins settle calls on their own threads; the caller waits with await().
 */
package com.getcapacitor

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PluginCall(val data: JSObject) {
    private val settled = CountDownLatch(1)

    /** What the call resolved with; null until resolved, or when rejected. */
    @Volatile var result: JSObject? = null
        private set
    @Volatile var errorMessage: String? = null
        private set
    @Volatile var errorCode: String? = null
        private set

    fun getString(name: String): String? = data.opt(name) as? String
    fun getInt(name: String): Int? = (data.opt(name) as? Number)?.toInt()
    fun getLong(name: String): Long? = (data.opt(name) as? Number)?.toLong()
    fun getBoolean(name: String, defaultValue: Boolean?): Boolean? = data.opt(name) as? Boolean ?: defaultValue
    fun getArray(name: String): JSArray? = data.optJSONArray(name)?.let { JSArray(it.toString()) }

    fun resolve(data: JSObject) {
        result = data
        settled.countDown()
    }

    fun resolve() = resolve(JSObject())

    fun reject(message: String, code: String) {
        errorMessage = message
        errorCode = code
        settled.countDown()
    }

    /** Waits until the call is settled; false on timeout. */
    fun await(timeoutMs: Long): Boolean = settled.await(timeoutMs, TimeUnit.MILLISECONDS)
}
