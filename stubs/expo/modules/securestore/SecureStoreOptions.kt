// Stand-in for the secure-store module's options, which no Maven registry serves: the fields that the library reads.
package expo.modules.securestore

class SecureStoreOptions(
    var keychainService: String,
    var authenticationPrompt: String = "",
    var requireAuthentication: Boolean = false,
    var requireConfirmation: Boolean = false
)
