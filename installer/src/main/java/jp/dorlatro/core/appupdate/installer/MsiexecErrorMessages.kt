package jp.dorlatro.core.appupdate.installer

/**
 * Maps msiexec's Windows Installer exit codes to a human-readable reason:
 *
 * - `-1` — the update helper could not launch msiexec at all.
 * - `1638` — a *different version* of this product is already installed: the
 *   new MSI's `ProductVersion` is not strictly greater than the installed one.
 *
 * Unknown codes fall back to a generic "see the log".
 */
internal fun describeExitCode(code: Int): String = when (code) {
    -1 -> "the update helper could not run msiexec " +
        "(see update-helper.log next to the log)"
    1602 -> "the user cancelled the installation"
    1603 -> "fatal error during installation"
    1618 -> "another installation is already in progress"
    1619, 1620 -> "the installer package could not be opened (truncated or corrupt download)"
    1625 -> "the installation was not allowed (UAC prompt declined, or blocked by system policy)"
    1638 -> "another version of this product is already installed — " +
        "the new MSI's ProductVersion is not strictly greater than the installed one"
    1639 -> "invalid msiexec command line"
    1925 -> "insufficient privileges to install for all users (per-machine install needs admin)"
    else -> "see the log for the failing action"
}
