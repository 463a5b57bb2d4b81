/*
 * Stand-in for Capacitor's JSArray: a plain JSONArray.
 */
package com.getcapacitor

import org.json.JSONArray

class JSArray : JSONArray {
    constructor() : super()
    constructor(json: String) : super(json)
}
