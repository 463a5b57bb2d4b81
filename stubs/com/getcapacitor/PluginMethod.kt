/*
 * Stand-in for Capacitor's @PluginMethod: marks a plugin method the web layer may call.
 */
package com.getcapacitor

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
