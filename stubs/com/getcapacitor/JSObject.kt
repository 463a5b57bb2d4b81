/*
 * Stand-in for Capacitor's JSObject: a JSONObject whose put overloads return JSObject.
 */
package com.getcapacitor

import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
    /**
     * A NaN or infinite value makes this throw JSONException, which Capacitor's JSObject catches
     * and ignores.
     */
    override fun put(name: String, value: Double): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }

    companion object {
        @JvmStatic
        fun fromJSONObject(obj: JSONObject): JSObject = JSObject(obj.toString())
    }
}
