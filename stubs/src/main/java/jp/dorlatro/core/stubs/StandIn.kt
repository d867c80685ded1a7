/*
 * Stand-in for the servers the library talks to, which can't be had here: the app's update server
 * (the encrypted feed and the artifact it offers, served with Range support), the app's API (one
 * endpoint that wants a refreshed token, one that answers an error body) and Sentry's envelope
 * ingest, which prints what arrives. Settings are system properties: stub.port, update.key (32 hex
 * characters, the AES key that doubles as the IV) and update.versionCode (default 2).
 */
package jp.dorlatro.core.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun main() {
    val port = System.getProperty("stub.port")?.toInt() ?: error("set -Dstub.port=<port>")
    val key = System.getProperty("update.key") ?: error("set -Dupdate.key=<32 hex characters>")
    val versionCode = System.getProperty("update.versionCode", "2").toInt()
    val base = "http://127.0.0.1:$port"
    val artifactName = "app-$versionCode.msi"
    val artifact = ByteArray(300_000) { (it % 251).toByte() }

    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/update/feed") { exchange ->
        val payload = buildJsonObject {
            put("apkUrl", "$base/update/$artifactName")
            put("apkName", artifactName)
            put("apkVersionCode", versionCode)
            put("apkVersionName", "$versionCode.0")
            put("apkSize", "${artifact.size} bytes")
            put("apkDescription", "Stand-in update")
        }
        exchange.send(200, buildJsonObject { put("info", encrypt(payload.toString(), key)) }.toString())
    }
    server.createContext("/update/$artifactName") { exchange -> exchange.sendRange(artifact) }
    server.createContext("/app/profile") { exchange ->
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer refreshed") {
            exchange.send(401, "")
        } else {
            exchange.send(200, """{"success":true,"code":"OK","data":{"name":"Stand-in user"},"message":null}""")
        }
    }
    server.createContext("/app/error") { exchange ->
        exchange.send(400, """{"message":"The stand-in refuses this request","code":"E_STAND_IN"}""")
    }
    server.createContext("/api/") { exchange ->
        val body = exchange.requestBody.let {
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
        }.readBytes().decodeToString()
        printEnvelope(exchange.requestURI.path, body)
        exchange.send(200, "{}")
    }
    server.start()
    println("stand-in listening on $base")
}

private fun HttpExchange.send(status: Int, body: String) {
    val bytes = body.toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** Serves [bytes], or from the offset that a `Range: bytes=N-` header asks for with a 206. */
private fun HttpExchange.sendRange(bytes: ByteArray) {
    val from = requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
    val status = if (from == null) 200 else 206
    if (from != null) responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
    val part = bytes.copyOfRange(from ?: 0, bytes.size)
    sendResponseHeaders(status, if (part.isEmpty()) -1 else part.size.toLong())
    responseBody.use { it.write(part) }
}

/** AES-128-CBC with PKCS#5 padding, the key doubling as the IV, as Base64. */
private fun encrypt(plain: String, keyHex: String): String {
    val keyBytes = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(keyBytes))
    return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()))
}

/** Prints each item of an envelope: its type, and an event's message or exception. */
private fun printEnvelope(path: String, body: String) {
    val lines = body.lines()
    for (i in 1 until lines.size - 1 step 2) {
        val type = Json.parseToJsonElement(lines[i]).jsonObject["type"]?.jsonPrimitive?.content
        val item = if (type == "event") Json.parseToJsonElement(lines[i + 1]).jsonObject else JsonObject(emptyMap())
        val exception = item["exception"]?.jsonObject?.get("values")?.jsonArray?.firstOrNull()?.jsonObject
        val text = when {
            exception != null -> "exception ${exception["type"]?.jsonPrimitive?.content}: ${exception["value"]?.jsonPrimitive?.content}"
            item["message"] != null -> "message ${item["message"]?.jsonObject?.get("formatted")?.jsonPrimitive?.content}"
            else -> ""
        }
        println("sentry $path: $type $text")
    }
}
