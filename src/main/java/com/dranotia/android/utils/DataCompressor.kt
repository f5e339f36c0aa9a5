/*
 * Turns a string into a GZIP-compressed byte payload. The payload starts with a flag byte of 1 and
 * drops the GZIP header. Compression goes through a private helper that writes to an in-memory
 * stream. Any encoding or I/O failure yields an empty array, not an exception.
 */
package com.dranotia.android.utils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.zip.GZIPOutputStream

internal object DataCompressor {

    fun getCompressedStream(uncompressedString: String): ByteArray {
        var finalStream = byteArrayOf()

        val uncompressedData = try {
            uncompressedString.toByteArray(charset("UTF-8"))
        } catch (exception: UnsupportedEncodingException) {
            null
        }
        if (uncompressedData != null) {
            // The leading 1 marks the payload as compressed for whoever reads it.
            val compressionEnabledByte = byteArrayOf(0x01.toByte())
            val compressedData = try {
                compress(uncompressedData)
            } catch (error: IOException) {
                null
            }

            if (compressedData != null) {
                // Strip the 10-byte GZIP header and prefix a compression flag byte
                val trimmedGZipData = compressedData.copyOfRange(10, compressedData.size)
                // The result is one byte longer than the trimmed data. For example, a 33-byte GZIP
                // output loses 10 header bytes and gains the flag, giving 24 bytes.
                finalStream = ByteArray(trimmedGZipData.size + 1)
                System.arraycopy(compressionEnabledByte, 0, finalStream, 0, 1)
                System.arraycopy(trimmedGZipData, 0, finalStream, 1, trimmedGZipData.size)
            }
        }
        // Empty when either encoding or compression failed, so callers must handle a zero-length
        // result.
        return finalStream
    }

    @Throws(IOException::class)
    private fun compress(uncompressedBytes: ByteArray): ByteArray {
        val stream = ByteArrayOutputStream(uncompressedBytes.size)
        val os = GZIPOutputStream(stream)
        os.write(uncompressedBytes)
        // Closing before toByteArray is needed so the deflate data and the GZIP trailer are
        // flushed into the buffer.
        os.close()
        val gzipBytes = stream.toByteArray()
        stream.close()
        return gzipBytes
    }
}
