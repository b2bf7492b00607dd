/*
 * This phone's key for the community server: an EC key pair per alias, kept in the app's private
 * preferences. The device id is the hash of the public key; enrolment signs the server's challenge,
 * and each request carries a signed proof of its method, path, body and token.
 */
package ru.synelia.community

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

class DeviceIdentity(context: Context) {
    class Enrollment(val alias: String, val proof: JSONObject)

    private val prefs = context.applicationContext.getSharedPreferences("device_identity", Context.MODE_PRIVATE)

    val alias: String? get() = prefs.getString("alias", null)
    val attestedAt: Long get() = prefs.getLong("attested_at", 0L)

    fun id(alias: String? = this.alias): String? =
        alias?.let { prefs.getString("public:$it", null) }?.let { CommunityApi.sha(decode(it)) }

    fun enroll(challenge: String, binding: String): Enrollment {
        val alias = UUID.randomUUID().toString()
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        prefs.edit().putString("public:$alias", encode(pair.public.encoded))
            .putString("private:$alias", encode(pair.private.encoded)).apply()
        val proof = JSONObject().put("public_key", encode(pair.public.encoded))
            .put("signature", sign(alias, "$challenge:$binding".toByteArray()))
        return Enrollment(alias, proof)
    }

    fun activate(alias: String) {
        val old = this.alias
        prefs.edit().putString("alias", alias).putLong("attested_at", System.currentTimeMillis()).apply()
        if (old != null && old != alias) discard(old)
    }

    /** Drops an abandoned key; the active key stays, as a finished sign-in clears its flow after activating it. */
    fun discard(alias: String) {
        if (alias != this.alias) prefs.edit().remove("public:$alias").remove("private:$alias").apply()
    }

    fun clear() = prefs.edit().clear().apply()

    fun headers(endpoint: String, method: String, path: String, body: ByteArray, token: String): Map<String, String>? {
        val alias = alias ?: return null
        val time = System.currentTimeMillis().toString()
        val nonce = UUID.randomUUID().toString()
        val message = listOf(endpoint, method, path, CommunityApi.sha(body), CommunityApi.sha(token.toByteArray()), time, nonce)
            .joinToString("\n").toByteArray()
        return mapOf(
            "X-Synelia-Device" to id(alias).orEmpty(),
            "X-Synelia-Time" to time,
            "X-Synelia-Nonce" to nonce,
            "X-Synelia-Proof" to sign(alias, message),
        )
    }

    private fun sign(alias: String, message: ByteArray): String {
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(decode(prefs.getString("private:$alias", null)!!)))
        return encode(Signature.getInstance("SHA256withECDSA").run { initSign(key); update(message); sign() })
    }

    companion object {
        fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        fun decode(text: String): ByteArray = Base64.decode(text, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
