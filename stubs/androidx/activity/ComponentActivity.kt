/*
 * Stand-in for androidx.activity (not served by Maven Central): an Activity that owns a lifecycle,
 * hands out activity-result launchers and a back-press dispatcher. Only the members the app calls.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

open class ComponentActivity : Activity(), LifecycleOwner {
    override val lifecycle = Lifecycle()
    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }
    private val results = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: (O) -> Unit): ActivityResultLauncher<I> {
        // Registers at any time, unlike androidx, which throws once the lifecycle is STARTED;
        // request codes here start at 0x100 and follow the order of registration.
        val code = 0x100 + results.size
        results[code] = { resultCode, data -> callback(contract.parseResult(resultCode, data)) }
        return ActivityResultLauncher { input -> startActivityForResult(contract.createIntent(this, input), code) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        results[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); lifecycle.currentState = Lifecycle.State.CREATED }
    override fun onStart() { super.onStart(); lifecycle.currentState = Lifecycle.State.STARTED }
    override fun onResume() { super.onResume(); lifecycle.currentState = Lifecycle.State.RESUMED }
    override fun onPause() { lifecycle.currentState = Lifecycle.State.STARTED; super.onPause() }
    override fun onStop() { lifecycle.currentState = Lifecycle.State.CREATED; super.onStop() }
    override fun onDestroy() { lifecycle.currentState = Lifecycle.State.DESTROYED; super.onDestroy() }
}

abstract class OnBackPressedCallback(var isEnabled: Boolean) {
    internal var dispatcher: OnBackPressedDispatcher? = null
    abstract fun handleOnBackPressed()
    fun remove() { dispatcher?.callbacks?.remove(this) }
}

class OnBackPressedDispatcher(private val fallback: () -> Unit) {
    internal val callbacks = ArrayList<OnBackPressedCallback>()

    /**
     * The owner is ignored here; androidx ties the callback to the owner's lifecycle and removes
     * it when the owner is destroyed.
     */
    fun addCallback(owner: LifecycleOwner, callback: OnBackPressedCallback) {
        callback.dispatcher = this
        callbacks.add(callback)
    }

    fun onBackPressed() = callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback()
}
