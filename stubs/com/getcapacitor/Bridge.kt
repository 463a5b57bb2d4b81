/*
 * Stand-in for the Capacitor bridge between the web layer and the plugins: creates the registered
 * plugins, dispatches a call by plugin name (the @CapacitorPlugin name) and method name with JSON
 * data to the @PluginMethod, and passes plugin events on to [listener].
 */
package com.getcapacitor

import android.content.Context
import com.getcapacitor.annotation.CapacitorPlugin

class Bridge(context: Context, classes: List<Class<out Plugin>>) {
    private val plugins = LinkedHashMap<String, Plugin>()

    /** Receives (plugin name, event name, data) for every notifyListeners. */
    @Volatile var listener: ((String, String, JSObject) -> Unit)? = null

    init {
        for (cls in classes) {
            val plugin = cls.getDeclaredConstructor().newInstance()
            plugin.context = context
            plugin.bridge = this
            plugins[nameOf(plugin)] = plugin
            plugin.load()
        }
    }

    /** Starts [method] of [plugin] with [data]; the returned call settles when the plugin does. */
    fun call(plugin: String, method: String, data: JSObject): PluginCall {
        val call = PluginCall(data)
        val target = plugins[plugin]
        val m = target?.javaClass?.methods?.firstOrNull {
            it.name == method && it.isAnnotationPresent(PluginMethod::class.java)
        }
        if (target == null || m == null) {
            call.reject("$plugin.$method is not implemented", "UNIMPLEMENTED")
            return call
        }
        m.invoke(target, call)
        return call
    }

    internal fun emit(plugin: Plugin, event: String, data: JSObject) {
        listener?.invoke(nameOf(plugin), event, data)
    }

    fun destroy() {
        for (p in plugins.values) p.handleOnDestroy()
    }

    private fun nameOf(plugin: Plugin): String =
        plugin.javaClass.getAnnotation(CapacitorPlugin::class.java)?.name ?: plugin.javaClass.simpleName
}
