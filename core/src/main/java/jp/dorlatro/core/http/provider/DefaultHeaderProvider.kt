/*
 * Supplies fixed headers that CommonHeaderPlugin adds to every request; defaults to none.
 */
package jp.dorlatro.core.http.provider

interface DefaultHeaderProvider {
    val headers: List<Pair<String, String>>
        get() = emptyList()
}
