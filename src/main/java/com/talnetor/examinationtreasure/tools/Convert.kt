/*
 * Declares conversions between strings, byte arrays and streams, plus keyed operations; the two
 * `dDd` overloads take the key as a `String` (nullable result) or as raw bytes.
 */
package com.talnetor.examinationtreasure.tools

import java.io.IOException
import java.io.InputStream

interface Convert {
    @Throws(IOException::class)
    fun str2byte(str: String): ByteArray?

    fun byte2str(bytes: ByteArray): String

    @Throws(IOException::class)
    fun stream2byte(inputStream: InputStream): ByteArray

    fun rDd(data: ByteArray, key: String): String

    fun dDd(data: ByteArray, keyString: String): String?

    fun dDd(data: ByteArray, key: ByteArray): String

    fun sEd(s: String): String
}
