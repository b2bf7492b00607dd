/*
 * Two adapters that wrap the same function are equal and hash alike, so wrapping that function
 * again can locate an already registered observer.
 */
package ru.synelia

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

// Observer SAM adapter that forwards LiveData values to a Kotlin function.
internal class ObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) = function(value)

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * The other object must also be an Observer and a FunctionAdapter, and the delegates are
     * compared with their own equals.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
