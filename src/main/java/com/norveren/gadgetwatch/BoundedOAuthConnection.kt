/*
 * Forwards each call it overrides to the wrapped connection, so timeouts and redirect settings
 * made on that connection before wrapping stay in force. Its body streams pass through a counting
 * filter that throws an IOException once the bytes read go past 64 KiB. Calls not overridden here
 * are not forwarded to the wrapped connection.
 */
package com.norveren.gadgetwatch

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * The connection McpOAuth's AppAuth connection builder hands out: it keeps the wrapped connection's
 * time bounds and no-redirect setting, and lets AppAuth read at most 64 KiB of a response body.
 */
internal class BoundedOAuthConnection(private val inner: HttpURLConnection) : HttpURLConnection(inner.url) {
    override fun connect() = inner.connect()
    override fun disconnect() = inner.disconnect()
    override fun usingProxy() = inner.usingProxy()
    override fun setRequestMethod(method: String) { inner.requestMethod = method }
    override fun setRequestProperty(key: String, value: String?) = inner.setRequestProperty(key, value)
    override fun getRequestProperty(key: String): String? = inner.getRequestProperty(key)
    override fun setDoOutput(value: Boolean) { inner.doOutput = value }
    override fun getOutputStream() = inner.outputStream
    override fun getResponseCode() = inner.responseCode
    override fun getInputStream(): InputStream = bounded(inner.inputStream)!!
    override fun getErrorStream(): InputStream? = bounded(inner.errorStream)

    /**
     * Both body streams share this wrapper, and each stream keeps its own count; a null error
     * stream stays null.
     */
    private fun bounded(stream: InputStream?): InputStream? = stream?.let {
        object : FilterInputStream(it) {
            private var total = 0L
            /**
             * Only positive counts are added, so end-of-stream (-1) never lowers the total;
             * exactly 65,536 bytes pass, and reads of 40,000 then 30,000 bytes throw on the second
             * read.
             */
            private fun count(n: Int): Int { if (n > 0) total += n; if (total > 64 * 1024) throw IOException("OAuth response exceeds 64 KiB."); return n }
            /**
             * The single-byte read adds one per byte and nothing at end of stream.
             */
            override fun read(): Int = super.read().also { b -> if (b >= 0) count(1) }
            override fun read(b: ByteArray, off: Int, len: Int): Int = count(super.read(b, off, len))
        }
    }
}
