/*
 * Supplies current headers plus a suspend reload that TokenPlugin calls after a 401.
 */
package jp.dorlatro.core.http.provider

/**
 * ヘッダー提供者
 */
interface HeaderProvider {
    val headers: List<Pair<String, String>>
    suspend fun loadHeaders(): List<Pair<String, String>>
}
