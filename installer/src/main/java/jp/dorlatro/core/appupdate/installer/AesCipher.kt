package jp.dorlatro.core.appupdate.installer

import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128-CBC (`PKCS5Padding`) decryption for the update feed.
 *
 * The wire contract:
 *   ciphertext: MIME Base64
 *   key:        32 HEX chars, used as **both** the AES-128 key *and* the CBC IV
 */
internal object AesCipher {

    /** Decrypts [ciphertext] with the given [keyHex] and returns its UTF-8 plaintext. */
    fun decrypt(ciphertext: String, keyHex: String): String {
        val keyBytes = keyHex.hexToBytes()
        // Fail fast with a clear message rather than letting Cipher.init throw an opaque
        // InvalidKeyException.
        require(keyBytes.size == 16) {
            "app-update AES key must be 32 hex characters (16 bytes), was ${keyBytes.size} bytes"
        }

        val encrypted = Base64.getMimeDecoder().decode(ciphertext)

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val keySpec = SecretKeySpec(keyBytes, "AES")
        val ivSpec = IvParameterSpec(keyBytes) // the same key bytes double as the IV
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

        val plainBytes = cipher.doFinal(encrypted) // throws BadPaddingException on a wrong key or corrupt data
        return plainBytes.decodeToString()
    }

    /** Strict hex decode: throws [IllegalArgumentException] on any invalid character. */
    private fun String.hexToBytes(): ByteArray {
        require(length % 2 == 0) { "app-update AES key must have an even number of hex digits" }
        return ByteArray(length / 2) { i ->
            val pair = substring(i * 2, i * 2 + 2)
            requireNotNull(pair.toIntOrNull(16)) { "app-update AES key is not valid hex" }.toByte()
        }
    }
}
