/*
 * Walks through the library end to end under Robolectric: it registers the in-memory key store
 * provider, derives the key name, creates the key entry, encrypts and decrypts two strings with a
 * launcher that approves without prompting, and then builds a calendar item style.
 */
package unnamed

import expo.modules.securestore.SecureStoreOptions

import java.security.KeyStore
import java.security.Security

import javax.crypto.Cipher

import kotlinx.coroutines.runBlocking

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import stubs.AndroidKeyStoreProvider

/** The example: does the app's part and uses the library. Run it with `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        // Must come before KeyStore.getInstance("AndroidKeyStore"), which throws KeyStoreException
        // when no provider offers that type.
        Security.addProvider(AndroidKeyStoreProvider())
        val launcher = object : AuthenticationLauncher {
            override suspend fun authenticate(cipher: Cipher, config: AuthPromptConfig): Cipher = cipher
        }
        val library = KeystoreCipher(1)
        val options = SecureStoreOptions("example")
        // requireAuthentication defaults to false, so this is the unauthenticated name, and it is
        // passed back as the alias to decryptValue.
        val alias: String = library.getKeyName(options, options.requireAuthentication)
        println("key name: $alias")
        // A KeyStore must be loaded before use; its other methods throw KeyStoreException until
        // load is called.
        val store: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val entry = library.createSecretKeyEntry(store, options) as KeyStore.SecretKeyEntry
        for (value in listOf("first secret", "second secret")) {
            val json = library.encryptValue(value, entry, options, launcher)
            println("encrypted: $json")
            println("decrypted: " + library.decryptValue(alias, json, entry, options, launcher))
        }
        val style = KeystoreCipher.createCalendarItemStyle(RuntimeEnvironment.getApplication(), R.style.CalendarItem)
        println("calendar item style kind: ${style.kind}")
    }
}
