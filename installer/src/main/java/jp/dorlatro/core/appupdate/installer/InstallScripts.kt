/*
 * Produces the PowerShell text that MsiUpdateInstaller runs as its detached update helper, and
 * maps the exit code that helper records back to an exception. Every value spliced into the script
 * goes through quotePowerShell, so paths and names containing spaces or quotes stay single
 * literals. The script and exitCodeError agree on the codes: 0 and 3010 mean success, -1 marks a
 * failure of the helper itself, and any other value is msiexec's own.
 */
package jp.dorlatro.core.appupdate.installer

import java.io.File

/**
 * Builds the MSI update helper script and interprets the exit code it records.
 */
object InstallScripts {
  /**
   * The exit-code half of [MsiUpdateInstaller.failureCause]. 0 and 3010 (reboot required) mean the install succeeded; anything else is reported as a failure.
   *
   * @param exitCode null when the result log held no number; this is not reported as a failure.
   */
  fun exitCodeError(exitCode: Int?, installLog: File): Throwable? = when (exitCode) {
    // Example: 3010 gives null, while 1603 or the helper's -1 both give an MsiexecException naming
    // installLog.
    null, 0, 3010 -> null
    else -> MsiexecException(exitCode, installLog)
  }

  /**
   * The update helper: waits for the process [pid] to exit, runs msiexec on [installer] and relaunches [newExe].
   * If the app is missing after a failed run, it asks the user whether to try the install again.
   *
   * [newExe] is the path of the app to relaunch; when null, the helper neither relaunches nor asks to retry.
   *
   * @param appName Expected process name of [pid]; an empty name skips this check.
   * @param resultLog Receives msiexec's exit code, or -1 if the helper itself failed.
   */
  fun buildInstallScript(pid: Long, appName: String, installer: File, installLog: File, resultLog: File, newExe: String?): String {
    // Basic UI, no restart, verbose log to installLog.
    val arguments = """/i "${installer.absolutePath}" /qb /norestart /L*v "${installLog.absolutePath}""""
    // A missing exe becomes the literal '', which the script's -eq '' tests treat as no relaunch
    // and no retry prompt.
    val exe = (newExe ?: "").quotePowerShell()
    val name = appName.quotePowerShell()
    // In the raw string, ${"$"} emits a literal $ for PowerShell, and trimMargin strips the |
    // margin. The script waits up to 60 s for the old process and kills it if it is still running,
    // then loops. The result is written only when the exe exists, so failureCause sees a code only
    // after a relaunch. If the exe is missing, the loop stops on 0 or 3010 and otherwise asks,
    // running msiexec again on Yes.
    @Suppress("LongLine") return """
        |${"$"}ErrorActionPreference = 'Stop'
        |${"$"}exe = $exe
        |${"$"}name = $name
        |try {
        |  # Reading a property of a process that has just exited throws; that means "gone", not "broken".
        |  ${"$"}pos = ${"$"}null
        |  try {
        |    ${"$"}pos = Get-Process -Id $pid -ErrorAction Stop
        |    if (${"$"}name -ne '' -and ${"$"}pos.ProcessName -ne ${"$"}name) { ${"$"}pos = ${"$"}null }
        |  } catch { ${"$"}pos = ${"$"}null }
        |  if (${"$"}pos -and -not ${"$"}pos.WaitForExit(60000)) { ${"$"}pos.Kill(); ${"$"}null = ${"$"}pos.WaitForExit(10000) }
        |  while (${"$"}true) {
        |    ${"$"}p = [Diagnostics.Process]::Start('msiexec.exe', ${arguments.quotePowerShell()})
        |    ${"$"}p.WaitForExit()
        |    ${"$"}code = ${"$"}p.ExitCode
        |    "msiexec exit code: ${"$"}code"
        |    if (${"$"}exe -eq '') { break }
        |    if (Test-Path -LiteralPath ${"$"}exe) {
        |      [IO.File]::WriteAllText(${resultLog.absolutePath.quotePowerShell()}, [string]${"$"}code)
        |      Start-Process -FilePath ${"$"}exe
        |      break
        |    }
        |    if (${"$"}code -eq 0 -or ${"$"}code -eq 3010) { break }
        |    Add-Type -AssemblyName System.Windows.Forms
        |    ${"$"}text = 'TaxFreePOS の更新が完了せず、アプリがインストールされていない状態です。' + [Environment]::NewLine + 'もう一度インストールしますか？' + [Environment]::NewLine + [Environment]::NewLine + '（エラーコード: ' + ${"$"}code + '）' + [Environment]::NewLine + ${installer.absolutePath.quotePowerShell()}
        |    ${"$"}answer = [Windows.Forms.MessageBox]::Show(${"$"}text, 'TaxFreePOS', [Windows.Forms.MessageBoxButtons]::YesNo, [Windows.Forms.MessageBoxIcon]::Warning, [Windows.Forms.MessageBoxDefaultButton]::Button1, [Windows.Forms.MessageBoxOptions]::DefaultDesktopOnly)
        |    if (${"$"}answer -ne [Windows.Forms.DialogResult]::Yes) { break }
        |  }
        |} catch {
        |  "update helper failed: " + ${"$"}_
        |  # msiexec never ran (or the helper broke): bring the POS back and let it say so.
        |  if (${"$"}exe -ne '' -and (Test-Path -LiteralPath ${"$"}exe)) {
        |    [IO.File]::WriteAllText(${resultLog.absolutePath.quotePowerShell()}, '-1')
        |    Start-Process -FilePath ${"$"}exe
        |  }
        |  exit 1
        |}
    """.trimMargin()
  }

  /**
   * Wraps the text in single quotes and doubles any embedded ones, so C:\a'b becomes 'C:\a''b' and
   * PowerShell expands nothing inside it.
   */
  private fun String.quotePowerShell(): String = "'${replace("'", "''")}'"
}
