/*
 * Grants access to the voice feature through a server-signed lease kept in private preferences,
 * and through an optional in-memory paid-subscription window. ensure is the entry point: it
 * answers at once from local state when it can, otherwise it requests a lease on a worker thread,
 * stores it with save and rechecks it with active, then reports on the main looper. A stored lease
 * counts only within the same boot, or the same process when there is no boot counter, and its
 * expiry is judged from elapsedRealtime added to the server time recorded at save.
 */
package ru.synelia.community

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import org.json.JSONObject
import ru.synelia.CommunityActivity

object VoiceLicense {
    /**
     * Set and cleared on the worker thread and read on the main thread; it exists only in memory
     * and is lost with the process.
     */
    @Volatile private var subscription: SubscriptionCheck? = null
    private var cachedToken: String? = null
    private var cachedAlias: String? = null
    private var cachedData: JSONObject? = null
    /**
     * Random for each process, so a lease saved by an earlier process never matches when the boot
     * count is unavailable.
     */
    private val processInstance = UUID.randomUUID().toString()

    private data class SubscriptionCheck(val account: String, val untilElapsed: Long)

    fun save(context: Context, lease: String) {
        // An invalid lease throws before anything is written.
        val data = verify(context, lease) ?: throw CommunityError(403, "Подпись доступа не прошла проверку")
        val prefs = context.getSharedPreferences("voice_access", Context.MODE_PRIVATE)
        // If the same lease is already stored for this boot, the stored time anchor is kept rather
        // than restarted.
        if (prefs.getString("lease", null) == lease && prefs.getInt("boot", -2) == boot(context)) return
        val clock = context.getSharedPreferences("community", Context.MODE_PRIVATE)
        // The Long.MAX_VALUE default makes the gap negative, which selects the wall clock; for
        // example, server_clock 5_000_000 saved at elapsed 10_000 and read at elapsed 70_000 gives
        // now = 5_060_000 ms.
        val elapsedGap = SystemClock.elapsedRealtime() - clock.getLong("server_clock_elapsed", Long.MAX_VALUE)
        val now = if (elapsedGap >= 0 && clock.getInt("server_clock_boot", -2) == boot(context)) {
            clock.getLong("server_clock", 0) + elapsedGap
        } else System.currentTimeMillis()
        // This value is in seconds and is never earlier than issued, so a clock running behind
        // still yields a time inside the lease.
        val time = maxOf(data.getLong("issued"), now / 1000)
        if (time >= data.getLong("expires")) {
            throw CommunityError(403, "Срок доступа к озвучке истёк")
        }
        // commit writes synchronously, so the active call that follows in ensure reads these
        // values.
        prefs.edit()
            .putString("lease", lease)
            .putLong("server_time", time)
            .putLong("elapsed", SystemClock.elapsedRealtime())
            .putInt("boot", boot(context))
            .putString("process", processInstance)
            .commit()
    }

    fun clear(context: Context) {
        subscription = null
        context.getSharedPreferences("voice_access", Context.MODE_PRIVATE).edit().clear().commit()
        synchronized(this) {
            cachedToken = null
            cachedAlias = null
            cachedData = null
        }
    }

    /**
     * Returns -1 when the setting is absent; the stored default of -2 therefore never equals it.
     */
    private fun boot(context: Context): Int = Settings.Global.getInt(
        context.contentResolver, Settings.Global.BOOT_COUNT, -1
    )

    // A lease is "payload.signature"; the payload must be signed by the bundled key
    // and bound to this package, device and signing certificate.
    private fun verify(context: Context, value: String): JSONObject? = runCatching {
        val parts = value.split('.')
        // Any failed require or parse becomes null through getOrNull.
        require(parts.size == 2)
        val payload = DeviceIdentity.decode(parts[0])
        val signature = DeviceIdentity.decode(parts[1])
        // Bounds the payload size before the payload is parsed.
        require(payload.size < 4096)
        // The public key is read from assets on every verification.
        val public = context.assets.open("license-public.der").use { it.readBytes() }
        val key = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(public)
        )
        require(Signature.getInstance("SHA256withECDSA").run {
            initVerify(key); update(payload); verify(signature)
        })
        val data = JSONObject(String(payload, Charsets.UTF_8))
        require(data.getInt("v") == 1 && data.getString("package") == context.packageName)
        require(data.getString("device") == DeviceIdentity(context).id())
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        )
        val signers = if (Build.VERSION.SDK_INT >= 28) info.signingInfo!!.apkContentsSigners else
            @Suppress("DEPRECATION") info.signatures!!
        // Passes when any current signer's hash equals the certificate named in the lease.
        require(signers.any { CommunityApi.sha(it.toByteArray()) == data.getString("certificate") })
        data
    }.getOrNull()

    fun active(context: Context): Boolean {
        val prefs = context.getSharedPreferences("voice_access", Context.MODE_PRIVATE)
        val token = prefs.getString("lease", null) ?: return false
        // The alias is part of the cache key, so a change of device identity forces a new
        // verification.
        val device = DeviceIdentity(context).alias
        val data = synchronized(this) {
            // A null result for a bad token is cached too, so the signature is not checked again
            // until the token or alias changes.
            if (cachedToken != token || cachedAlias != device) {
                cachedData = verify(context, token)
                cachedToken = token
                cachedAlias = device
            }
            cachedData
        } ?: return false
        // Without a boot counter the lease is tied to the current process instead.
        if (boot(context) >= 0) {
            if (prefs.getInt("boot", -2) != boot(context)) return false
        } else if (prefs.getString("process", null) != processInstance) {
            return false
        }
        // A missing anchor, or a smaller elapsedRealtime after a reboot, gives a negative value
        // and denies access.
        val elapsed = SystemClock.elapsedRealtime() - prefs.getLong("elapsed", Long.MAX_VALUE)
        if (elapsed < 0) return false
        // For example, server_time 1000 and 90_500 ms elapsed give 1090, which is valid only when
        // issued ≤ 1090 < expires.
        val now = prefs.getLong("server_time", 0) + elapsed / 1000
        return now < data.getLong("expires") && now >= data.getLong("issued")
    }

    fun showAccount(context: Context) {
        context.startActivity(
            Intent(context, CommunityActivity::class.java)
                .putExtra("subscription", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    internal fun paidSeconds(access: JSONObject?): Long {
        if (access == null) return 0L
        val serverTime = access.optLong("server_time")
        if (serverTime <= 0L || access.optBoolean("banned")) return 0L
        // The result is capped at 12 hours; for example, paid_until 60_000 with server_time 10_000
        // gives 43_200, not 50_000.
        return (access.optLong("paid_until") - serverTime).coerceIn(0L, 43_200L)
    }

    fun subscriptionActive(context: Context): Boolean {
        val value = subscription ?: return false
        // The window also needs a valid lease and the same signed-in account.
        if (value.untilElapsed <= SystemClock.elapsedRealtime() || !active(context)) return false
        val community = CommunityApi(context)
        return community.signedIn && community.accountId == value.account
    }

    fun ensure(
        context: Context,
        onGranted: () -> Unit,
        onDenied: (String) -> Unit = {},
        forceOnline: Boolean = false,
        requireSubscription: Boolean = false,
        openAccountOnDenied: Boolean = true
    ) {
        // forceOnline always skips the local shortcut and goes to the server.
        if (if (requireSubscription) !forceOnline && subscriptionActive(context)
            else !forceOnline && active(context)
        ) {
            onGranted()
            return
        }
        // The worker uses only the application context; the caller's context is used again only on
        // the main thread.
        val app = context.applicationContext
        Thread {
            val result = runCatching {
                val community = CommunityApi(app)
                if (!community.signedIn) {
                    throw CommunityError(
                        401,
                        if (requireSubscription) "Войдите на сайте Титрика"
                        else "Войдите: новым пользователям доступен пробный день"
                    )
                }
                val reply = community.request(
                    "/license/lease", "POST", JSONObject()
                )
                val paid = paidSeconds(reply.optJSONObject("access"))
                // The window is cleared before failing, so the next subscriptionActive call
                // returns false.
                if (requireSubscription && paid == 0L) {
                    subscription = null
                    throw CommunityError(403, "Нужна активная подписка Титрика")
                }
                // save throws for a bad or expired lease, and a failed require produces the
                // generic network message instead of a CommunityError text.
                val token = reply.getString("lease"); save(app, token)
                require(active(app))
                val account = community.accountId
                // The window starts at the current elapsedRealtime and lasts the paid seconds.
                subscription = if (paid > 0L && account.isNotBlank()) {
                    SubscriptionCheck(account, SystemClock.elapsedRealtime() + paid * 1000)
                } else null
            }
            Handler(Looper.getMainLooper()).post {
                val error = result.exceptionOrNull()
                if (error == null) {
                    onGranted()
                } else {
                    onDenied(
                        if (error is CommunityError) CommunityMessages.text(error.message)
                        else "Не удалось проверить вход. Проверь интернет и повтори."
                    )
                    // Contexts without a lifecycle are treated as visible; others must be at least
                    // RESUMED before the account screen opens.
                    val visible = context !is androidx.lifecycle.LifecycleOwner ||
                        context.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
                    if (openAccountOnDenied && visible && error is CommunityError &&
                        error.code in listOf(401, 403)
                    ) {
                        showAccount(context)
                    }
                }
            }
        }.apply { name = "Synelia-license"; isDaemon = true }.start()
    }
}
