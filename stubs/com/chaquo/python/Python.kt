/*
 * Stand-in for Chaquopy (com.chaquo.python, not served by Maven Central): the host of an embedded
 * Python interpreter, which can't be had here. Starting works; getModule finds no module, so the
 * callers' own failure paths run.
 */
package com.chaquo.python

import android.content.Context

class PyException(message: String) : RuntimeException(message)

class PyObject private constructor() {
    fun callAttr(name: String, vararg args: Any?): PyObject = throw PyException("AttributeError: $name")
}

class Python private constructor() {
    fun getModule(name: String): PyObject = throw PyException("ModuleNotFoundError: No module named '$name'")

    companion object {
        private var instance: Python? = null

        @JvmStatic
        fun isStarted() = instance != null

        @JvmStatic
        fun start(platform: Platform) { instance = Python() }

        @JvmStatic
        fun getInstance() = instance ?: throw IllegalStateException("Python is not started")
    }

    open class Platform
}
