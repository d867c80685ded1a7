/*
 * Inert controller: its state stays Idle, it never reports updating, and every action does
 * nothing.
 */
package jp.dorlatro.core.appupdate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object NoOpAppUpdateController : AppUpdateController {
    /**
     * Nothing in this object emits into the flow, so collectors only ever see Idle.
     */
    override val state: StateFlow<AppUpdateState> = MutableStateFlow(AppUpdateState.Idle)
    override val isUpdating: Boolean = false

    override fun checkForUpdate() = Unit

    override fun startUpdate(info: AppUpdateInfo) = Unit

    override fun dismiss() = Unit
}
