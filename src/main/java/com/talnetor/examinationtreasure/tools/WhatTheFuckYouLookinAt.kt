/*
 * Decrypts Base64 text or raw bytes with a symmetric cipher or a PKCS#8 private key, hashes text
 * to uppercase hex, and converts between bytes and Base64. Algorithm names and the IV come from
 * string resources read through MyApplication.sContext, so that context must be set before any
 * crypto call. Each crypto method catches every exception and returns a marker string instead of
 * throwing.
 */
package com.talnetor.examinationtreasure.tools

import android.util.Base64
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.wangluo.R
import java.io.InputStream
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 解密、摘要及 Base64 转换，算法名与 IV 取自字符串资源
 */
class WhatTheFuckYouLookinAt : Convert {

    /**
     * Base64.DEFAULT breaks long output into lines and ends it with a newline.
     */
    override fun byte2str(bytes: ByteArray)= Base64.encodeToString(bytes, Base64.DEFAULT)

    /**
     * Base64-decodes arg2 through str2byte, then decrypts with arg1 as the raw key and the bytes
     * of the pd resource as the IV. The plaintext is read in the platform default charset, and any
     * failure, including malformed Base64, yields "nil".
     */
    override fun dDd(arg1: ByteArray, arg2: String): String? {
        return try {
            val instance = MyApplication.sContext.resources
            val aesKey = SecretKeySpec(arg1, instance.getString(R.string.de1))
            val cipher = Cipher.getInstance(instance.getString(R.string.de2))
            cipher.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(instance.getString(R.string.pd).toByteArray()))
            val result = cipher.doFinal(str2byte(arg2))
            WeakReference(String(result)).get()
        } catch (e: Exception) {
            "nil"
        }
    }

    /**
     * Uses the same key and IV setup as the String overload, but takes the ciphertext bytes
     * directly and reads the plaintext as GBK.
     */
    override fun dDd(arg1: ByteArray, arg2: ByteArray): String {
        return try {
            val instance = MyApplication.sContext.resources
            val aesKey = SecretKeySpec(arg1, instance.getString(R.string.de1))
            val cipher = Cipher.getInstance(instance.getString(R.string.de2))
            cipher.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(instance.getString(R.string.pd).toByteArray()))
            val result = cipher.doFinal(arg2)
            String(result, Charset.forName("GBK"))
        } catch (e: Exception) {
            "nil"
        }
    }

    /**
     * Parses arg1 as PKCS#8 private-key bytes and decrypts Base64 text with that key. On failure
     * it returns "nil >> " followed by the exception text, so a plain comparison with "nil" does
     * not detect failure here.
     */
    override fun rDd(arg1: ByteArray, arg2: String): String {
        return try {
            val resources = MyApplication.sContext.resources
            val spec = PKCS8EncodedKeySpec(arg1)
            val factory = KeyFactory.getInstance(resources.getString(R.string.rs1))
            val priKey = factory.generatePrivate(spec)
            val instance = Cipher.getInstance(resources.getString(R.string.rs2))
            instance.init(Cipher.DECRYPT_MODE,priKey)
            val data = instance.doFinal(str2byte(arg2))
            String(data)
        } catch (e: Exception) {
            "nil >> $e"
        }
    }

    /**
     * Renders each digest byte as two uppercase hex digits, so a byte of -1 becomes "FF" and 10
     * becomes "0A", and the result is twice the digest length.
     */
    override fun sEd(arg1:String):String {
        return try {
            val instance = MyApplication.sContext.run {
                val messageDigest = MessageDigest.getInstance(resources.getString(R.string.sh))
                messageDigest.update(arg1.toByteArray())
                val stringBuilder = StringBuilder()
                messageDigest.digest().asIterable().forEach {
                    stringBuilder.append(String.format("%02X", it))
                }
                stringBuilder.toString()
            }
            instance
        } catch (e: Exception) {
            "nil"
        }
    }

    @Throws(java.io.IOException::class)
    override fun stream2byte(arg1: InputStream) :ByteArray = Base64.decode(arg1.readBytes(), Base64.DEFAULT)

    @Throws(java.io.IOException::class)
    override fun str2byte(str: String) :ByteArray? = WeakReference(Base64.decode(str, Base64.DEFAULT)).get()
}
