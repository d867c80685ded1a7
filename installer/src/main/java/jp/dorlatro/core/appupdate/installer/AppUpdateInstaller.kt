/*
 * Runs the in-app update flow and publishes each step as a StateFlow of AppUpdateState.
 * checkForUpdate fetches a feed, decrypts its payload with the configured AES key and compares
 * version codes. startUpdate downloads the artifact, reusing the last file when the info matches,
 * then passes it to installStore.download. Both launch on the supplied scope and write the shared
 * mutableState, and downloadGeneration lets a download started during a check discard that check's
 * result.
 */
package jp.dorlatro.core.appupdate.installer

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.File
import jp.dorlatro.core.appupdate.AppUpdateInfo
import jp.dorlatro.core.appupdate.AppUpdateState
import jp.dorlatro.core.appupdate.AppUpdateController
import jp.dorlatro.core.logging.LogDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateInstaller(
    private val config: AppUpdateConfig,
    private val installStore: Artifact,
    private val scope: CoroutineScope,
    private val httpClient: HttpClient = UpdateHttpClient.getHttpClient(),
) : AppUpdateController {

    private val fileDownloader = ArtifactDownloader(httpClient)

    private val mutableState = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    override val state: StateFlow<AppUpdateState> = mutableState.asStateFlow()

    /**
     * Read once at construction; every public entry point except dismiss returns early when it is
     * false.
     */
    val isEnabled: Boolean = config.isUsable

    private var checkJob: Job? = null
    private var downloadJob: Job? = null

    /**
     * True only while the download coroutine runs; after success or failure it reads false.
     */
    override val isUpdating: Boolean
        get() = downloadJob?.isActive == true

    // ダウンロード開始ごとに増える世代カウンタ。
    // チェック中に値が変わった場合、そのチェック結果は捨てる
    private var downloadGeneration = 0

    // 直前のダウンロード結果（startUpdate() 呼び出し時の再DL防止キャッシュ）
    private var cachedDownload: Pair<AppUpdateInfo, File>? = null

    /**
     * Shows a failure already held by the install store as Failed with stage "install", but only
     * when updates are enabled.
     */
    init {
        if (isEnabled) {
            installStore.failureCause()?.let { reportError(it, "install") }
        }
    }

    override fun checkForUpdate() {
        if (!isEnabled) return
        if (checkJob?.isActive == true) return
        // A check is skipped during a download so it cannot overwrite the download's progress
        // state.
        if (downloadJob?.isActive == true) return

        mutableState.value = AppUpdateState.Checking
        // If startUpdate runs before the fetch ends, the generation moves from 0 to 1, so this
        // snapshot no longer matches and the result is dropped.
        val snapshot = downloadGeneration

        checkJob = scope.launch {
            runCatching { fetchLatestInfo() }
                .onSuccess { info ->
                    if (downloadGeneration != snapshot) return@onSuccess
                    // A feed version code of 42 against a current 41 gives Available. A code of 41
                    // or lower gives UpToDate, and null makes deleteStaleFiles remove every
                    // non-log file and clear the cache.
                    val updateInfo = if (info.versionCode > config.currentVersionCode) info else null
                    deleteStaleFiles(updateInfo)
                    mutableState.value = if (updateInfo != null) {
                        AppUpdateState.Available(updateInfo)
                    } else {
                        AppUpdateState.UpToDate
                    }
                }
                .onFailure {
                    if (downloadGeneration != snapshot) return@onFailure
                    reportError(it, "check")
                }
        }
    }

    override fun startUpdate(info: AppUpdateInfo) {
        if (!isEnabled) return
        if (downloadJob?.isActive == true) return

        // Incremented before launching so that any check still in flight sees the change.
        downloadGeneration++
        mutableState.value = AppUpdateState.Downloading(info, 0L, null)

        downloadJob = scope.launch {
            runCatching {
                val file = downloadFile(info)
                mutableState.value = AppUpdateState.Installing
                installStore.download(file)
                mutableState.value = AppUpdateState.InstallerLaunched(info)
            }.onFailure {
                reportError(it, "download")
            }
        }
    }

    override fun dismiss() {
        mutableState.value = AppUpdateState.Idle
    }

    private fun reportError(error: Throwable, stage: String) {
        // AppUpdateException is not sent to the log, but any other error is recorded with a stage
        // tag. The message falls back to the class's simple name, or an empty string.
        if (error !is AppUpdateException) {
            LogDispatcher.recordException(error, mapOf("stage" to "app-update-$stage"))
        }
        mutableState.value = AppUpdateState.Failed(error.message ?: error::class.simpleName.orEmpty())
    }

    private suspend fun fetchLatestInfo(): AppUpdateInfo {
        val response = httpClient.get(config.feedUrl)

        // check throws here, and runCatching in checkForUpdate passes the error to reportError.
        check(response.status.isSuccess()) { "update feed returned HTTP ${response.status.value}" }

        val envelope = AppUpdateJson.json.decodeFromString(AppUpdateEnvelope.serializer(), response.bodyAsText())
        val plaintext = AesCipher.decrypt(envelope.info, config.aesKeyHex)
        val payload = AppUpdateJson.json.decodeFromString(AppUpdatePayload.serializer(), plaintext)
        return AppUpdateJson.toAppUpdate(payload, "update${installStore.extension}")
    }

    private suspend fun downloadFile(info: AppUpdateInfo): File = withContext(Dispatchers.IO) {
        val cached = cachedDownload
        // The cache is used only if the info is equal and the file still exists on disk.
        if (cached != null && cached.first == info && cached.second.isFile) {
            return@withContext cached.second
        }

        val dir = installStore.target()
        dir.mkdirs()
        // Removes older artifacts but keeps this info's file and its ".part" file.
        deleteStaleFiles(info)

        val file = File(dir, buildFileName(info))

        val result = fileDownloader.download(info.artifactUrl, file) { bytesRead, contentLength ->
            mutableState.value = AppUpdateState.Downloading(info, bytesRead, contentLength)
        }

        cachedDownload = info to result
        result
    }

    private suspend fun deleteStaleFiles(currentInfo: AppUpdateInfo?) {
        withContext(Dispatchers.IO) {
            val currentFileName = currentInfo?.let { buildFileName(it) }
            // listFiles returns null for a missing directory, and then nothing is deleted.
            installStore.target().listFiles()
                ?.filter { it.isFile && !it.name.endsWith(".log") }
                ?.filter { file ->
                    !(currentFileName != null &&
                        (file.name == currentFileName || file.name == "$currentFileName.part"))
                }
                ?.forEach { it.delete() }
            if (currentInfo == null) cachedDownload = null
        }
    }

    private fun buildFileName(info: AppUpdateInfo): String {
        // Only the text after the last dot is dropped; a name with no dot is kept whole before the
        // extension is added.
        val baseName = info.artifactName.substringBeforeLast('.')
        return "$baseName${installStore.extension}"
    }
}
