/*
 * Reports whether the process runs as a jpackage-built application.
 */
package jp.dorlatro.core.packaging

fun isPackaged(): Boolean = System.getProperty("jpackage.app-path") != null
