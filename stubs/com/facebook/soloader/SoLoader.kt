// Stand-in for SoLoader, which Maven Central serves only as an Android archive that a Maven build can't compile
// against: loads a native library by name.
package com.facebook.soloader

object SoLoader {
    @JvmStatic
    fun loadLibrary(shortName: String, loadFlags: Int): Boolean {
        // Ignores loadFlags.
        System.loadLibrary(shortName)
        return true
    }
}
