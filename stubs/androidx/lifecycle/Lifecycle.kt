/*
 * Stand-in for androidx.lifecycle (not served by Maven Central): a lifecycle state holder, its
 * owner, and the observer and live value that the camera's zoom state is read through.
 */
package androidx.lifecycle

import android.os.Handler
import android.os.Looper

class Lifecycle {
    enum class State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        fun isAtLeast(state: State) = compareTo(state) >= 0
    }

    var currentState = State.INITIALIZED
}

interface LifecycleOwner {
    val lifecycle: Lifecycle
}

fun interface Observer<T> {
    fun onChanged(value: T)
}

open class LiveData<T>(initial: T? = null) {
    private val observers = LinkedHashSet<Observer<in T>>()
    var value: T? = initial
        private set

    fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        observers.add(observer)
        value?.let(observer::onChanged)
    }

    fun removeObserver(observer: Observer<in T>) { observers.remove(observer) }

    fun postValue(next: T) { Handler(Looper.getMainLooper()).post { value = next; observers.toList().forEach { it.onChanged(next) } } }
}
