package jp.dorlatro.core.appupdate.installer

/**
 * Failure of the update check.
 */
internal class AppUpdateException(message: String) : Exception(message)
