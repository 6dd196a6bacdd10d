/*
 * Groups several unrelated interface implementations in one class, with behaviour chosen by an
 * integer kind fixed at construction and shared instances for kinds 1 to 11 held in the companion.
 * The main path is the secure-store cipher. createSecretKeyEntry generates an AES-256 GCM key
 * under the name built by getKeyName from buildKeyAlias. encryptValue turns a UTF-8 string into a
 * JSON object holding Base64 ciphertext, IV and tag length, and decryptValue reverses this with
 * the same key entry. Both cipher paths pass the initialised Cipher through
 * AuthenticationLauncher.authenticate between init and doFinal. The other members cover
 * styled-attribute reading, flexible type creation, native library loading and profile-install
 * logging, and of these only getReturnType and convertValue read kind.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Rect
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import com.facebook.soloader.SoLoader

import expo.modules.securestore.SecureStoreOptions

import java.io.File
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.UnrecoverableEntryException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

/**
 * One instance serves every interface, and kind only changes the results of getReturnType and
 * convertValue, so most methods behave the same on every instance.
 */
class KeystoreCipher : ItemProvider, ReturnTypeProvider, FlexibleTypeFactory, BitmapRecycler, KeyNameProvider, ObjectConverter, ItemMapper, KeyEntryFactory, ProfileLogger, LibraryLoader, CipherProcessor {

    /**
     * The three nullable instances start as null and any caller can overwrite them; the vals are
     * fixed instances, one for each kind from 1 to 11.
     */
    companion object {
        @JvmField
        var fallbackInstance: KeystoreCipher? = null

        @JvmField
        var lastInstance: KeystoreCipher? = null

        @JvmField
        var primaryInstance: KeystoreCipher? = null

        @JvmField
        val KIND_TEN = KeystoreCipher(10)

        @JvmField
        val KIND_THREE = KeystoreCipher(3)

        @JvmField
        val STRING_KIND = KeystoreCipher(5)

        @JvmField
        val packageViewDescriptorFactory = ViewDescriptorFactory(
            "PackageViewDescriptorFactory", 1
        )

        @JvmField
        val KIND_SIX = KeystoreCipher(6)

        @JvmField
        val KIND_SEVEN = KeystoreCipher(7)

        @JvmField
        val KIND_TWO = KeystoreCipher(2)

        @JvmField
        val KIND_ONE = KeystoreCipher(1)

        @JvmField
        val KIND_ELEVEN = KeystoreCipher(11)

        @JvmField
        val ARRAY_BUFFER_KIND = KeystoreCipher(4)

        @JvmField
        val KIND_EIGHT = KeystoreCipher(8)

        @JvmField
        val KIND_NINE = KeystoreCipher(9)

        /**
         * Returns a new instance of kind 14; a styleResId of 0 fails the argument check before any
         * attribute is read.
         */
        @JvmStatic
        fun createCalendarItemStyle(context: Context, styleResId: Int): KeystoreCipher {
            Assertions.checkArgument("Cannot create a CalendarItemStyle with a styleResId of 0", styleResId != 0)
            val attributes: TypedArray = context.obtainStyledAttributes(
                styleResId, StyleAttrs.calendarItem
            )
            // Indices follow the StyleAttrs.calendarItem order, which is left 0, right 1, top 2
            // and bottom 3, so the Rect below receives them in left, top, right, bottom order.
            val insetLeft: Int = attributes.getDimensionPixelOffset(0, 0)
            val insetTop: Int = attributes.getDimensionPixelOffset(2, 0)
            val insetRight: Int = attributes.getDimensionPixelOffset(1, 0)
            val insetBottom: Int = attributes.getDimensionPixelOffset(3, 0)
            val rect = Rect(
                insetLeft, insetTop, insetRight, insetBottom
            )
            AttributeHelper.getColorStateList(
                context, attributes, 4
            )
            AttributeHelper.getColorStateList(
                context, attributes, 9
            )
            AttributeHelper.getColorStateList(
                context, attributes, 7
            )
            attributes.getDimensionPixelSize(8, 0)
            ShapeAppearanceBuilder.builder(
                context,
                attributes.getResourceId(5, 0),
                attributes.getResourceId(6, 0),
                AbsoluteCornerSize(0.0f)
            )
                .build()
            // Recycled only after every index has been read, because a TypedArray must not be read
            // once recycled.
            attributes.recycle()
            val result = KeystoreCipher(14)
            // Each inset must be zero or more; a top inset of -4 px fails here, after the result
            // has already been built.
            Assertions.checkNonNegative(rect.left)
            Assertions.checkNonNegative(rect.top)
            Assertions.checkNonNegative(rect.right)
            Assertions.checkNonNegative(rect.bottom)
            return result
        }

    }

    /**
     * Set once by a constructor. The values 4 and 5 have their own branches; 22 and 25 come from
     * the ComponentOwner and NameSource constructors, and 14 comes from createCalendarItemStyle.
     */
    val kind: Int

    constructor(source: NameSource) {
        this.kind = 25
    }

    constructor(kind: Int, o: Any?) {
        this.kind = kind
    }

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(owner: ComponentOwner) {
        this.kind = 22
    }

    /**
     * Returns an empty list whatever the owner is, and applyItems below does nothing with what it
     * is given.
     */
    override fun emptyItems(owner: DescriptorOwner): List<Any?> {
        return emptyList<Any>()
    }

    override fun applyItems(owner: DescriptorOwner, items: List<Any?>) {
    }

    /**
     * For a keychainService of "notes" this gives "AES/GCM/NoPadding:notes", which getKeyName then
     * extends with an authentication suffix.
     */
    override fun buildKeyAlias(options: SecureStoreOptions): String {
        return StringFormatter.concat("AES/GCM/NoPadding:", options.keychainService)
    }

    /**
     * Fails for null or for any value that is not a Bitmap.
     */
    override fun recycleBitmap(bitmap: Any?) {
        (bitmap as Bitmap).recycle()
    }

    /**
     * The dp-to-px scale factor; 2.0 means one dp covers two pixels.
     */
    override fun getDisplayDensity(activity: Activity): Float {
        return activity.getResources().getDisplayMetrics().density
    }

    /**
     * Returns everything decryptValue needs except the key. The requireAuthentication flag is
     * stored so that decryption builds the same prompt setting even if the options change later.
     */
    suspend fun encryptValue(
        plainText: String,
        entry: KeyStore.SecretKeyEntry,
        options: SecureStoreOptions,
        launcher: AuthenticationLauncher
    ): JSONObject {
        val secretKey: SecretKey = entry.getSecretKey()
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider picks a fresh one that
        // must be read back from the parameters below.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // Read after init, so it reflects the IV and tag length the provider chose for this single
        // encryption.
        val parameterSpec: GCMParameterSpec = cipher.getParameters()
            .getParameterSpec(GCMParameterSpec::class.java)
        // The keys "ct", "iv", "tlen" and "requireAuthentication" must match what decryptValue reads; values are encoded with
        // Base64.NO_WRAP, so no line breaks go into the JSON.
        return JSONObject()
            .put(
                "ct", Base64.encodeToString(
                    launcher.authenticate(
                        cipher,
                        AuthPromptConfig(
                            options.authenticationPrompt,
                            options.requireAuthentication,
                            options.requireConfirmation
                        )
                    ).doFinal(plainText.toByteArray(StandardCharsets.UTF_8)), Base64.NO_WRAP
                )
            )
            .put("iv", Base64.encodeToString(parameterSpec.iv, Base64.NO_WRAP))
            .put("tlen", parameterSpec.tLen)
            .put("requireAuthentication", options.requireAuthentication)
    }

    /**
     * Casts the item to DeclaredClass, fails for anything else, and returns its type constructor's
     * supertypes passed through supertypeMapper.
     */
    override fun mapItems(item: Any?): Iterable<*> {
        val declaration: TypedDeclaration = item as DeclaredClass
        val collection: Collection<*> = declaration.typeConstructor().supertypes()
        val sequence: MappedSequence = SequenceOps.mapSequence(
            IterableSequence(1, collection), MapperFunctions.supertypeMapper
        )
        return SequenceIterable(2, sequence)
    }

    /**
     * Returns the provider itself as the ReturnSource.
     */
    override fun adaptValue(provider: DefaultProvider): ReturnSource? {
        return provider
    }

    /**
     * Only kinds 4 and 5 report a concrete type; kind 10, for example, reports UNKNOWN.
     */
    override fun getReturnType(): ReturnKind? {
        when (this.kind) {
            4 -> return ReturnKind.ARRAY_BUFFER
            5 -> return ReturnKind.STRING
            else -> return ReturnKind.UNKNOWN
        }
    }

    /**
     * Only the name "kotlin.jvm.PlatformType" yields a flexible type. Any other name produces an
     * error type that carries the name and both bounds as text.
     */
    override fun createFlexibleType(
        factoryContext: TypeFactoryContext,
        name: String,
        lower: ClassType,
        upper: ClassType
    ): ResolvedType {
        if ("kotlin.jvm.PlatformType" != name) {
            return ErrorTypeFactory.createErrorType(
                ErrorKind.ERROR_FLEXIBLE_TYPE,
                name, lower.toString(),
                upper.toString()
            )
        } else {
            // With the feature flag set, a FlexibleType is built directly after checking lower
            // against upper; without it, TypeFactory builds the type.
            return if (factoryContext.hasFlag(FeatureFlags.flexibleFlag)) {
                val flexibleType = FlexibleType(lower, upper, 0)
                TypeChecker.DEFAULT.checkSubtype(lower, upper)
                flexibleType
            } else {
                TypeFactory.createFlexible(lower, upper)
            }
        }
    }

    /**
     * Needs the same key entry that encryptValue used and the JSON that it produced. A missing
     * "ct", "iv" or "tlen" key makes the JSONObject getters throw before any decryption starts.
     */
    suspend fun decryptValue(
        alias: String,
        json: JSONObject,
        entry: KeyStore.SecretKeyEntry,
        options: SecureStoreOptions,
        launcher: AuthenticationLauncher
    ): String {
        val ciphertext: String = json.getString("ct")
        val iv: String = json.getString("iv")
        val tagLength: Int = json.getInt("tlen")
        // Base64.DEFAULT decoding also accepts the NO_WRAP text that encryptValue writes.
        val ciphertextBytes: ByteArray = Base64.decode(ciphertext, Base64.DEFAULT)
        val ivBytes: ByteArray = Base64.decode(iv, Base64.DEFAULT)
        val gcmParameterSpec: GCMParameterSpec = GCMParameterSpec(tagLength, ivBytes)
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // optBoolean yields false when the key is absent, so stored values without the flag
        // decrypt with requireAuthentication false.
        val requireAuthentication: Boolean = json.optBoolean("requireAuthentication")
        // A tlen of 128 passes this check, while 64 throws KeyIntegrityException naming the alias
        // and keychain service; Base64 decoding has already run by this point.
        return if (tagLength < 96) {
            throw KeyIntegrityException(
                "Authentication tag length must be at least 96 bits long", alias,
                options.keychainService, null, 12
            )
        } else {
            // The IV and tag length must be the ones stored by
            // encryptValue, or doFinal fails the GCM tag check.
            cipher.init(Cipher.DECRYPT_MODE, entry.getSecretKey(), gcmParameterSpec)
            val plainBytes: ByteArray = launcher.authenticate(
                cipher, AuthPromptConfig(
                    options.authenticationPrompt,
                    requireAuthentication,
                    options.requireConfirmation
                )
            ).doFinal(ciphertextBytes)
            String(
                plainBytes,
                StandardCharsets.UTF_8
            )
        }
    }

    /**
     * The key name depends on options.requireAuthentication, so authenticated and unauthenticated
     * keys for one keychain service are stored under separate entries.
     */
    override fun createSecretKeyEntry(store: KeyStore, options: SecureStoreOptions): KeyStore.Entry {
        val keyName: String = getKeyName(options, options.requireAuthentication)
        // The AES-256 GCM NoPadding settings must
        // match the transformation used by encryptValue and decryptValue.
        val spec: KeyGenParameterSpec = KeyGenParameterSpec.Builder(
            keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes("GCM")
            .setEncryptionPaddings("NoPadding")
            .setUserAuthenticationRequired(options.requireAuthentication)
            .build()
        // Uses the given store's provider so the key is created inside that keystore. The
        // SecretKey that generateKey returns is discarded, and the entry is then read back by
        // name.
        val generator: KeyGenerator = KeyGenerator.getInstance("AES", store.provider)
        generator.init(spec)
        generator.generateKey()
        // No protection parameter is passed. A null result, or an entry that is not a secret key,
        // ends in UnrecoverableEntryException.
        val entry: KeyStore.Entry? = store.getEntry(keyName, null)
        return entry as? KeyStore.SecretKeyEntry
            ?: throw UnrecoverableEntryException("Could not retrieve the newly generated secret key entry")
    }

    /**
     * The registered callbacks are checked before and after System.load. The finally block runs
     * the second check even when the load throws, and an exception raised there replaces the
     * load's own.
     */
    fun loadLibrary(i: Int, path: String) {
        val loadCallbacks: Array<LoadCallback>? = LoaderHooks.callbacks.get()
        if (loadCallbacks != null && loadCallbacks.isNotEmpty()) {
            // any registered callback makes loading fail
            throw NullPointerException()
        }
        try {
            System.load(path)
        } finally {
            val callbacksAfterLoad: Array<LoadCallback>? = LoaderHooks.callbacks.get()
            if (callbacksAfterLoad != null && callbacksAfterLoad.isNotEmpty()) {
                throw NullPointerException()
            }
        }
    }

    /**
     * With requireAuthentication true and keychainService "notes", this gives
     * "AES/GCM/NoPadding:notes:keystoreAuthenticated".
     */
    override fun getKeyName(options: SecureStoreOptions, authenticated: Boolean): String {
        return StringFormatter.concatTriple(
            buildKeyAlias(options), ":", if (authenticated)
                "keystoreAuthenticated"
            else
                "keystoreUnauthenticated"
        )
    }

    /**
     * Passes flags 0 to SoLoader and returns its Boolean result unchanged.
     */
    override fun loadSoLibrary(libraryName: String): Boolean {
        return SoLoader.loadLibrary(libraryName, 0)
    }

    /**
     * Always logs at debug level under the ProfileInstaller tag.
     */
    override fun logDiagnosticProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Maps a result code to its name. Code 9, or any code not listed, leaves the message as an
     * empty string, which is still logged.
     */
    override fun logInstallResult(code: Int, obj: Any?) {
        var message: String = ""
        when (code) {
            1 -> message = "RESULT_INSTALL_SUCCESS"
            2 -> message = "RESULT_ALREADY_INSTALLED"
            3 -> message = "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> message = "RESULT_NOT_WRITABLE"
            5 -> message = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> message = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> message = "RESULT_IO_EXCEPTION"
            8 -> message = "RESULT_PARSE_EXCEPTION"
            10 -> message = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> message = "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }
        // obj is cast to Throwable only in this branch, so for codes 6, 7 and 8 it must be null or
        // a Throwable.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, obj as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }
    }

    /**
     * Kind 5 turns a File into its absolute path, and null stays null; every other kind, including
     * 4, returns the value unchanged.
     */
    override fun convertValue(value: Any?): Any? {
        return when (this.kind) {
            4 -> value
            5 -> {
                (value as File?)?.absolutePath
            }

            else -> value
        }
    }
}
