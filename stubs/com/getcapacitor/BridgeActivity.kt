/*
 * Stand-in for Capacitor's BridgeActivity: plugins registered before super.onCreate are created,
 * given the context and loaded; they are destroyed with the activity.
 */
package com.getcapacitor

import android.app.Activity
import android.os.Bundle

open class BridgeActivity : Activity() {
    private val initialPlugins = ArrayList<Class<out Plugin>>()
    lateinit var bridge: Bridge
        private set

    fun registerPlugin(plugin: Class<out Plugin>) {
        initialPlugins.add(plugin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bridge = Bridge(this, initialPlugins)
    }

    override fun onDestroy() {
        bridge.destroy()
        super.onDestroy()
    }
}
