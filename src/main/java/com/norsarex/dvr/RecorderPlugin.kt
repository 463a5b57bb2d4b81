/*
 * The recorder's Capacitor plugin. It tells the web layer that the recordings changed, through the
 * instance the bridge loaded.
 */
package com.norsarex.dvr

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "Recorder")
class RecorderPlugin : Plugin() {

    override fun load() {
        instance = this
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        if (instance === this) instance = null
    }

    companion object {
        const val CHANGED = "recordingsChanged"

        @Volatile private var instance: RecorderPlugin? = null

        /** Sends the web layer an event that the recordings changed. */
        fun emitChanged() {
            instance?.notifyListeners(CHANGED, JSObject())
        }
    }
}
