/*
 * Stand-in for Chaquopy's AndroidPlatform (not served by Maven Central): the platform handed to
 * Python.start.
 */
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

class AndroidPlatform(val context: Context) : Python.Platform()
