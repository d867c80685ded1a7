/*
 * Immutable record of one offered update: where its artifact is, its version identifiers and
 * display text.
 */
package jp.dorlatro.core.appupdate

data class AppUpdateInfo(
    val artifactUrl: String,
    val artifactName: String,
    val versionCode: Int,
    val versionName: String,
    val sizeText: String,
    val description: String
)
