/*
 * Checks that InstallScripts.buildInstallScript splices each value into the PowerShell script as
 * one single-quoted literal, and that exitCodeError turns msiexec exit codes into errors or null.
 */
package jp.dorlatro.core.appupdate.installer

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class InstallScriptsTest {

    @Test
    fun `buildInstallScript quotes every spliced value as one literal`() {
        val script = InstallScripts.buildInstallScript(
            42, "O'Brien", File("/tmp/it's/app.msi"), File("/tmp/it's/install.log"), File("/tmp/it's/result.log"), "/opt/a'b/app",
        )

        // A single quote inside a value is doubled, PowerShell's escape inside single quotes, so a
        // path containing a quote stays one literal.
        assertTrue("\$exe = '/opt/a''b/app'" in script)
        assertTrue("\$name = 'O''Brien'" in script)
        assertTrue("Get-Process -Id 42 " in script)
        assertTrue("""'/i "/tmp/it''s/app.msi" /qb /norestart /L*v "/tmp/it''s/install.log"'""" in script)
        assertTrue("[IO.File]::WriteAllText('/tmp/it''s/result.log', '-1')" in script)
        // A null executable path becomes the empty literal ''.
        assertTrue("\$exe = ''" in InstallScripts.buildInstallScript(1, "", File("a"), File("b"), File("c"), null))
    }

    @Test
    fun `exitCodeError treats 0, 3010 and no code as success and names the log otherwise`() {
        val log = File("/tmp/install.log")
        // null, 0 and 3010 all give no error.
        for (code in listOf(null, 0, 3010)) assertNull(InstallScripts.exitCodeError(code, log))

        // -1 gets its own explanation, followed by the log path.
        assertEquals(
            "msiexec failed with code -1: the update helper could not run msiexec (see update-helper.log next to the log) (log: /tmp/install.log)",
            InstallScripts.exitCodeError(-1, log)?.message,
        )
        // Other codes, such as 1638, give an MsiexecException.
        assertTrue(InstallScripts.exitCodeError(1638, log) is MsiexecException)
    }
}
