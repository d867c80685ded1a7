/*
 * Tests AppUpdateInstaller's check, download and install flow against a local HttpServer that
 * serves an encrypted feed at /feed and the same artifact at every other path. Building the test
 * object points java.io.tmpdir at a fresh directory, so the installer's target folder lands there.
 * It also swaps LogDispatcher's sink for one that records each reported exception's attributes,
 * and stop restores both. Tests call checkForUpdate or startUpdate inside runBlocking, then use
 * settled to wait for the first state that is not Checking, Downloading or Installing.
 */
package jp.dorlatro.core.appupdate.installer

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import jp.dorlatro.core.appupdate.AppUpdateInfo
import jp.dorlatro.core.appupdate.AppUpdateState
import jp.dorlatro.core.logging.LogDispatcher
import jp.dorlatro.core.logging.LogLevel
import jp.dorlatro.core.logging.LogSink
import jp.dorlatro.core.logging.NoOpLogSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

private const val KEY = "00112233445566778899aabbccddeeff"

class AppUpdateInstallerTest {

    /**
     * 5000 bytes repeating 0..250, so a download that drops or reorders bytes fails the content
     * check.
     */
    private val artifact = ByteArray(5000) { (it % 251).toByte() }
    private var feed = ""
    private var feedStatus = 200
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path
            // Only /feed uses the per-test status and body; every other path returns the artifact
            // with 200.
            val (status, bytes) = if (exchange.requestURI.path == "/feed") feedStatus to feed.toByteArray() else 200 to artifact
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * The offer that checks against the feed set up in init are expected to produce, compared by
     * equality.
     */
    private val info = AppUpdateInfo("$base/app.msi", "app-2.0.msi", 2, "2", "", "")
    private val tmpdir = System.getProperty("java.io.tmpdir")
    /**
     * tmpdir is switched while the test object is built, before any installer exists; the saved
     * value on the line above is restored in stop.
     */
    private val temp = Files.createTempDirectory("update").toFile().also {
        System.setProperty("java.io.tmpdir", it.path)
    }
    private val recorded = mutableListOf<Map<String, String>>()

    init {
        feed = encryptedFeed("""{"apkUrl":"$base/app.msi","apkName":"app-2.0.msi","apkVersionCode":2}""")
        // Delegating to NoOpLogSink keeps every other call a no-op, and only recordException is
        // overridden.
        LogDispatcher.setDelegate(object : LogSink by NoOpLogSink {
            override fun recordException(throwable: Throwable, attributes: Map<String, String>) {
                recorded += attributes
            }
        })
    }

    @AfterTest
    fun stop() {
        server.stop(0)
        System.setProperty("java.io.tmpdir", tmpdir)
        temp.deleteRecursively()
        LogDispatcher.setDelegate(NoOpLogSink)
    }

    private fun encryptedFeed(payload: String, key: String = KEY): String {
        // Each pair of hex characters becomes one byte, so 32 characters give a 16-byte AES-128
        // key, which is also passed as the IV.
        val keyBytes = key.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(keyBytes))
        // The feed is a JSON object whose info field holds the Base64 of the ciphertext.
        return """{"info":"${Base64.getEncoder().encodeToString(cipher.doFinal(payload.toByteArray()))}"}"""
    }

    /**
     * By default the current version 1 is below the feed's version code 2, and the update is
     * enabled.
     */
    private fun CoroutineScope.installer(current: Int = 1, feedUrl: String = "$base/feed", key: String = KEY, enabled: Boolean = true) =
        AppUpdateInstaller(AppUpdateConfig(feedUrl, key, current, enabled), MsiUpdateInstaller(), this)

    /**
     * The 10-second cap makes a stuck flow fail the test instead of hanging; first returns at once
     * if the state has already settled.
     */
    private suspend fun AppUpdateInstaller.settled() = withTimeout(10_000) {
        state.first { it !is AppUpdateState.Checking && it !is AppUpdateState.Downloading && it !is AppUpdateState.Installing }
    }

    @Test
    fun `check decrypts the feed and offers a newer version`() = runBlocking {
        val installer = installer()
        assertEquals(AppUpdateState.Idle, installer.state.value)

        installer.checkForUpdate()
        // checkForUpdate sets Checking before it returns, and the request finishes later in the
        // given scope.
        assertEquals(AppUpdateState.Checking, installer.state.value)
        assertEquals(AppUpdateState.Available(info), installer.settled())

        // current = 2 equals the feed's version code, so it is not newer and the check ends in
        // UpToDate.
        val upToDate = installer(current = 2)
        upToDate.checkForUpdate()
        assertEquals(AppUpdateState.UpToDate, upToDate.settled())
    }

    @Test
    fun `a failing feed ends in Failed and is recorded`() = runBlocking {
        // Three kinds of failure: HTTP 500, a feed encrypted with another key, and correctly
        // encrypted text that is not JSON.
        val failures = listOf(
            500 to feed,
            200 to encryptedFeed("{}", key = "ffeeddccbbaa99887766554433221100"),
            200 to encryptedFeed("not json"),
        )
        val ends = failures.map { (status, body) ->
            feedStatus = status
            feed = body
            installer().apply { checkForUpdate() }.settled()
        }

        assertEquals(AppUpdateState.Failed("update feed returned HTTP 500"), ends[0])
        assertTrue(ends.all { it is AppUpdateState.Failed }, "$ends")
        // Each failed check records exactly one exception, tagged stage app-update-check.
        assertEquals(List(3) { mapOf("stage" to "app-update-check") }, recorded)
    }

    @Test
    fun `nothing happens when disabled or without feed URL or key`() = runBlocking {
        // A disabled installer, a whitespace-only feed URL and an empty key each leave the state
        // Idle, and the server sees no request.
        for (installer in listOf(installer(enabled = false), installer(feedUrl = " "), installer(key = ""))) {
            installer.checkForUpdate()
            installer.startUpdate(info)
            assertEquals(AppUpdateState.Idle, installer.state.value)
        }
        assertEquals(emptyList<String>(), requests)
    }

    @Test
    fun `startUpdate downloads into target and ends in Failed off Windows`() = runBlocking {
        val installer = installer()
        installer.startUpdate(info)
        // startUpdate sets Downloading with 0 bytes and an unknown total before it returns, and
        // isUpdating stays true until the flow settles.
        assertEquals(AppUpdateState.Downloading(info, 0, null), installer.state.value)
        assertTrue(installer.isUpdating)

        // The file is named after apkName, inside a fixed folder under the temp directory.
        val file = File(File(temp, "TaxFreePOS-update"), "app-2.0.msi")
        val end = installer.settled()
        // Off Windows the download still completes, but the flow ends in Failed with a message
        // naming the path; no exception is recorded.
        assertTrue(end is AppUpdateState.Failed && end.message.endsWith("downloaded to ${file.absolutePath}."), "$end")
        assertContentEquals(artifact, file.readBytes())
        assertFalse(installer.isUpdating)
        assertEquals(emptyList<Map<String, String>>(), recorded)

        // dismiss returns a finished flow to Idle.
        installer.dismiss()
        assertEquals(AppUpdateState.Idle, installer.state.value)
    }

    @Test
    fun `startUpdate hands the file to the artifact and ends in InstallerLaunched`() = runBlocking {
        val handed = mutableListOf<Pair<File, AppUpdateState>>()
        lateinit var installer: AppUpdateInstaller
        // A custom Artifact: its extension replaces the one in apkName, its target is the temp
        // directory, and download records the state at the moment it is called.
        installer = AppUpdateInstaller(AppUpdateConfig("$base/feed", KEY, 1), object : Artifact {
            override val extension = ".bin"
            override fun target() = temp
            override suspend fun download(file: File) {
                handed += file to installer.state.value
            }
        }, this)

        installer.startUpdate(info)

        assertEquals(AppUpdateState.InstallerLaunched(info), installer.settled())
        // "app-2.0.msi" becomes "app-2.0.bin", and the state was already Installing when download
        // ran.
        assertEquals(listOf<Pair<File, AppUpdateState>>(File(temp, "app-2.0.bin") to AppUpdateState.Installing), handed)
    }

    @Test
    fun `a pending msiexec failure is reported as Failed on creation`() = runBlocking {
        // Puts a result file holding 1603 into the MSI target folder before any installer is
        // created.
        val target = MsiUpdateInstaller().target().apply { mkdirs() }
        File(target, "install-result.log").writeText("1603")

        val installer = installer()

        val log = File(target, "install.log").absolutePath
        // The installer reads that result when it is created and starts in Failed, with the code,
        // its meaning and install.log's path; it records stage app-update-install.
        assertEquals(AppUpdateState.Failed("msiexec failed with code 1603: fatal error during installation (log: $log)"), installer.state.value)
        assertEquals(listOf(mapOf("stage" to "app-update-install")), recorded)
        // failureCause is null afterwards, so the same result is not reported again.
        assertNull(MsiUpdateInstaller().failureCause())
    }
}
