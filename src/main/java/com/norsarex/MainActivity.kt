/*
 * The app's start: the Capacitor activity with the app's plugins. After the bridge is up it
 * classifies how the previous process ended and resumes uploads left in the spool; while on
 * screen it keeps HealthStore's on-screen flag and heartbeat.
 */
package com.norsarex

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.norsarex.dvr.NetUploader
import com.norsarex.dvr.RecorderPlugin
import com.norsarex.epg.EpgPlugin
import com.norsarex.health.DeviceHealthPlugin
import com.norsarex.health.HealthStore

class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(EpgPlugin::class.java)
        registerPlugin(DeviceHealthPlugin::class.java)
        registerPlugin(RecorderPlugin::class.java)
        super.onCreate(savedInstanceState)
        // Must run before setOnScreen in each process.
        HealthStore.onProcessStart(this)
        if (NetUploader.hasWork(this)) NetUploader.kick(this)
    }

    override fun onResume() {
        super.onResume()
        HealthStore.setOnScreen(this, true)
    }

    override fun onPause() {
        HealthStore.setOnScreen(this, false)
        super.onPause()
    }
}
