/*
 * Closed set of states for the update flow; the states that carry AppUpdateInfo keep the offered
 * update attached while it is shown, downloaded or handed to the installer.
 */
package jp.dorlatro.core.appupdate

sealed interface AppUpdateState {
    data object Idle : AppUpdateState
    data object Checking : AppUpdateState
    data object UpToDate : AppUpdateState
    data class Available(val info: AppUpdateInfo) : AppUpdateState
    /**
     * totalBytes is nullable, so progress can be reported when the download size is unknown.
     */
    data class Downloading(
        val info: AppUpdateInfo,
        val downloadedBytes: Long,
        val totalBytes: Long?
    ) : AppUpdateState
    data object Installing : AppUpdateState
    data class InstallerLaunched(val info: AppUpdateInfo) : AppUpdateState
    data class Failed(val message: String) : AppUpdateState
}
