/*
 * Contract for checking, starting and dismissing app updates, with progress published through an
 * observable state flow.
 */
package jp.dorlatro.core.appupdate

import kotlinx.coroutines.flow.StateFlow

interface AppUpdateController {
    val state: StateFlow<AppUpdateState>
    val isUpdating: Boolean

    fun checkForUpdate()
    fun startUpdate(info: AppUpdateInfo)
    fun dismiss()
}
