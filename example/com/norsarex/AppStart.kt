/*
 * Starts the app under Robolectric and plays the web layer's part: for each line
 * "Plugin.method {json}" of the file named by the system property "calls" it dispatches the call
 * through the bridge, prints what the call resolved or its rejection, and prints plugin events.
 * Run: mvn -q test -Dtest=AppStart -Dcalls=FILE
 */
package com.norsarex

import com.getcapacitor.JSObject
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val bridge = app.get().bridge
        bridge.listener = { plugin, event, data -> println("event $plugin.$event $data") }
        for (line in File(System.getProperty("calls").orEmpty()).readLines()) {
            val text = line.trim()
            if (text.isEmpty() || text.startsWith("#")) continue
            val name = text.substringBefore(' ')
            val call = bridge.call(name.substringBefore('.'), name.substringAfter('.'), JSObject(text.substringAfter(' ', "{}")))
            when {
                !call.await(CALL_WAIT_MS) -> println("$name: no answer")
                call.errorCode != null -> println("$name rejected ${call.errorCode}: ${call.errorMessage}")
                else -> println("$name ${call.result}")
            }
        }
        app.pause().stop().destroy()
    }

    private companion object {
        const val CALL_WAIT_MS = 60_000L
    }
}
