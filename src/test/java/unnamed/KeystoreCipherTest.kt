/*
 * Checks the KeystoreCipher library under Robolectric one behaviour at a time: key naming and AES
 * key creation through the in-memory key store, the AES-GCM encryption output and its prompts, and
 * decryption with its refusal of short tags and changed ciphertext. It also covers the bitmap,
 * density, type, return-kind, native-loading and logging helpers. JUnit makes a new instance for
 * each test, so the options and prompt list start fresh, while the provider's key map is static
 * and shared by all tests.
 */
package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log

import expo.modules.securestore.SecureStoreOptions

import java.io.File
import java.security.KeyStore
import java.security.Security

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher

import kotlinx.coroutines.runBlocking

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class KeystoreCipherTest {
    private val library = KeystoreCipher(1)
    private val options = SecureStoreOptions("svc")
    /**
     * Records every config the launcher receives, so tests can count prompts and read their flags.
     */
    private val prompts = mutableListOf<AuthPromptConfig>()
    private val launcher = object : AuthenticationLauncher {
        override suspend fun authenticate(cipher: Cipher, config: AuthPromptConfig): Cipher = cipher.also { prompts.add(config) }
    }

    /**
     * Adding a provider that is already installed makes Security.addProvider return -1 without
     * error, so calling this in every test is harmless.
     */
    private fun entry(): KeyStore.SecretKeyEntry {
        Security.addProvider(AndroidKeyStoreProvider())
        val store: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return library.createSecretKeyEntry(store, options) as KeyStore.SecretKeyEntry
    }

    @Test
    fun calendarItemStyleReadsTheStyleAndRefusesIdZero() {
        val context = RuntimeEnvironment.getApplication()
        // The CalendarItem style resource yields kind 14, while resource id 0 is refused with this
        // exact IllegalArgumentException message.
        assertEquals(14, KeystoreCipher.createCalendarItemStyle(context, R.style.CalendarItem).kind)
        val error = assertThrows(IllegalArgumentException::class.java) { KeystoreCipher.createCalendarItemStyle(context, 0) }
        assertEquals("Cannot create a CalendarItemStyle with a styleResId of 0", error.message)
    }

    @Test
    fun keyNamesCarryTheServiceAndDifferByAuthentication() {
        // The alias is the transformation, a colon and the service; the key name adds
        // ":keystoreAuthenticated" or ":keystoreUnauthenticated" after that.
        assertEquals("AES/GCM/NoPadding:svc", library.buildKeyAlias(options))
        assertEquals("AES/GCM/NoPadding:svc:keystoreAuthenticated", library.getKeyName(options, true))
        assertEquals("AES/GCM/NoPadding:svc:keystoreUnauthenticated", library.getKeyName(options, false))
    }

    @Test
    fun createsAnAes256KeyUnderTheKeyName() {
        val key = entry().secretKey
        assertEquals("AES", key.algorithm)
        // 32 bytes is a 256-bit key; the assertSame shows that it is stored under the
        // unauthenticated name, because the options default to requireAuthentication false.
        assertEquals(32, key.encoded.size)
        assertSame(key, AndroidKeyStoreProvider.keys[library.getKeyName(options, false)])
    }

    @Test
    fun encryptGivesCiphertextIvAndTagLength() = runBlocking {
        // Set before encryption, so the JSON records true and the single prompt asks for
        // authentication.
        options.requireAuthentication = true
        val json = library.encryptValue("secret", entry(), options, launcher)
        // "secret" is 6 UTF-8 bytes, and GCM with a 128-bit tag appends 16 tag bytes, giving 22;
        // the IV is 12 bytes and tlen is given in bits.
        assertEquals(6 + 16, Base64.decode(json.getString("ct"), 0).size)
        assertEquals(12, Base64.decode(json.getString("iv"), 0).size)
        assertEquals(128, json.getInt("tlen"))
        assertTrue(json.getBoolean("requireAuthentication"))
        assertTrue(prompts.single().requireAuthentication)
    }

    @Test
    fun decryptGivesTheTextBackAndRefusesBadTagsAndChangedText() = runBlocking<Unit> {
        val entry = entry()
        val json = library.encryptValue("secret", entry, options, launcher)
        // Flipped only after encryption; the decrypt prompt still reports false, so decryption
        // takes the flag from the stored JSON and not from the options.
        options.requireAuthentication = true
        assertEquals("secret", library.decryptValue("a", json, entry, options, launcher))
        assertEquals(false, prompts.last().requireAuthentication)
        // A tag length of 95 bits is refused with code 12, and the prompt count stays at 2 (one
        // encryption plus one successful decryption), so the refusal happens before any prompt.
        val short = JSONObject(json.toString()).put("tlen", 95)
        val error = assertThrows(KeyIntegrityException::class.java) { runBlocking { library.decryptValue("a", short, entry, options, launcher) } }
        assertEquals(12, error.code)
        assertEquals(2, prompts.size)
        // Four Base64 characters encode 3 bytes, so this overwrites the start of the ciphertext;
        // GCM's tag check then fails with AEADBadTagException rather than KeyIntegrityException.
        val changed = JSONObject(json.toString()).put("ct", "AAAA" + json.getString("ct").substring(4))
        assertThrows(AEADBadTagException::class.java) { runBlocking { library.decryptValue("a", changed, entry, options, launcher) } }
    }

    @Test
    fun recyclesABitmap() {
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        library.recycleBitmap(bitmap)
        assertTrue(bitmap.isRecycled)
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun readsTheDisplayDensity() {
        // The hdpi qualifier means 240 dpi, which is 1.5 times the 160 dpi baseline.
        assertEquals(1.5f, library.getDisplayDensity(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }

    @Test
    fun mapsSupertypesToTheirDeclarations() {
        val base = DeclaredClass("Base")
        val face = DeclaredClass("Face")
        // The declarations of the direct supertypes come back in their declared order.
        assertEquals(listOf(base, face), library.mapItems(DeclaredClass("Item", ClassType(base), ClassType(face))).toList())
    }

    @Test
    fun flexibleTypesFollowTheNameTheFlagAndTheSubtypeCheck() {
        val any = ClassType(DeclaredClass("Any"))
        val string = ClassType(DeclaredClass("String", ClassType(DeclaredClass("CharSequence", any))))
        // This context reports only flexibleFlag as set; plain reports none.
        val flagged = object : TypeFactoryContext { override fun hasFlag(flag: Int) = flag == FeatureFlags.flexibleFlag }
        val plain = object : TypeFactoryContext { override fun hasFlag(flag: Int) = false }
        // A name other than kotlin.jvm.PlatformType gives an error type whose text names the type
        // and both bounds.
        val error = library.createFlexibleType(flagged, "Other", string, any).toString()
        assertTrue(error, error.contains("Other") && error.contains("String") && error.contains("Any"))
        val flexible = library.createFlexibleType(flagged, "kotlin.jvm.PlatformType", string, any) as FlexibleType
        assertEquals(listOf(string, any), listOf(flexible.lower, flexible.upper))
        // With the flag set, bounds where the lower is not a subtype of the upper are refused with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { library.createFlexibleType(flagged, "kotlin.jvm.PlatformType", any, string) }
        // Without the flag, equal bounds collapse to the lower type itself, and reversed bounds
        // still give a FlexibleType with no subtype check.
        assertSame(any, library.createFlexibleType(plain, "kotlin.jvm.PlatformType", any, ClassType(any.declaration)))
        assertTrue(library.createFlexibleType(plain, "kotlin.jvm.PlatformType", any, string) is FlexibleType)
    }

    @Test
    fun returnKindFollowsTheKind() {
        assertEquals(ReturnKind.ARRAY_BUFFER, KeystoreCipher.ARRAY_BUFFER_KIND.getReturnType())
        assertEquals(ReturnKind.STRING, KeystoreCipher.STRING_KIND.getReturnType())
        // Any other kind, KIND_ONE here, maps to UNKNOWN.
        assertEquals(ReturnKind.UNKNOWN, KeystoreCipher.KIND_ONE.getReturnType())
    }

    @Test
    fun stringKindConvertsAFileToItsPath() {
        val file = File("a/b")
        // STRING_KIND turns a File into its absolute path and leaves null as null, while
        // ARRAY_BUFFER_KIND returns the value unchanged.
        assertEquals(file.absolutePath, KeystoreCipher.STRING_KIND.convertValue(file))
        assertNull(KeystoreCipher.STRING_KIND.convertValue(null))
        assertSame(file, KeystoreCipher.ARRAY_BUFFER_KIND.convertValue(file))
    }

    @Test
    fun loadsNativeLibrariesUnlessACallbackIsRegistered() {
        // Points at the JDK's own j2gss native library, with the file name built by mapLibraryName
        // so that it matches the platform.
        val path = File(System.getProperty("java.home"), "lib/" + System.mapLibraryName("j2gss")).path
        // While a callback is registered, loadLibrary throws NullPointerException; the finally
        // resets the slot so later loads and later tests see null.
        LoaderHooks.callbacks.set(arrayOf(object : LoadCallback {}))
        try {
            assertThrows(NullPointerException::class.java) { library.loadLibrary(0, path) }
        } finally {
            LoaderHooks.callbacks.set(null)
        }
        // A path with no file behind it gives UnsatisfiedLinkError, and the same call on a real
        // file succeeds.
        assertThrows(UnsatisfiedLinkError::class.java) { library.loadLibrary(0, "/nonexistent/libnone.so") }
        library.loadLibrary(0, path)
        // Loads by short name and reports true on success.
        assertTrue(library.loadSoLibrary("j2gss"))
    }

    @Test
    fun logsInstallResultsAtTheirLevels() {
        val failure = Exception("io")
        library.logDiagnosticProfile()
        // Codes 6 to 8 log at ERROR with the throwable attached, code 1 logs
        // RESULT_INSTALL_SUCCESS at DEBUG, and code 9 logs an empty message at DEBUG.
        for (code in 6..8) library.logInstallResult(code, failure)
        library.logInstallResult(1, null)
        library.logInstallResult(9, null)
        val logs = ShadowLog.getLogsForTag("ProfileInstaller").map { listOf(it.type, it.msg, it.throwable) }
        assertEquals(listOf(
            listOf(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null),
            listOf(Log.ERROR, "RESULT_BASELINE_PROFILE_NOT_FOUND", failure),
            listOf(Log.ERROR, "RESULT_IO_EXCEPTION", failure),
            listOf(Log.ERROR, "RESULT_PARSE_EXCEPTION", failure),
            listOf(Log.DEBUG, "RESULT_INSTALL_SUCCESS", null),
            listOf(Log.DEBUG, "", null)
        ), logs)
    }
}
