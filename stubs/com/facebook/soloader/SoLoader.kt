// Stand-in for SoLoader, whose published archive lacks the member called here: loads a native library by name.
package com.facebook.soloader

object SoLoader {
    @JvmStatic
    fun l(flags: Int, name: String): Boolean {
        System.loadLibrary(name)
        return true
    }
}
