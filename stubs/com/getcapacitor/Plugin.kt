/*
 * Stand-in for Capacitor's Plugin base class: the bridge hands it the context, calls load(), and
 * passes notifyListeners events on to the web layer's listener.
 */
package com.getcapacitor

import android.content.Context

open class Plugin {
    lateinit var context: Context
    internal var bridge: Bridge? = null

    open fun load() {}

    open fun handleOnDestroy() {}

    fun notifyListeners(eventName: String, data: JSObject) {
        bridge?.emit(this, eventName, data)
    }
}
