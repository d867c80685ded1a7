/*
 * Exception with an integer status, default 0, writable only inside this class.
 */
package jp.dorlatro.core.http.exception

class StatusException : Exception() {
    var status: Int = 0 // デフォルト値
        private set
}
