/*
 * Stand-in for Capacitor's @CapacitorPlugin (Capacitor is the host that loads these plugins into
 * the web layer and is not served to Maven). The bridge stand-in reads [name] to route calls.
 */
package com.getcapacitor.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
