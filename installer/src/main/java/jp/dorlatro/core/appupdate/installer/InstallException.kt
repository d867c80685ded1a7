/*
 * Exception that carries only a message, with no cause attached.
 */
package jp.dorlatro.core.appupdate.installer

class InstallException(message: String) : Exception(message)
