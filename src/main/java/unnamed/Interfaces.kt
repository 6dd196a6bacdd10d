/*
 * Declares the capability contracts used across the program: item lists for descriptor owners,
 * return-kind reporting and value conversion, flexible-type creation, bitmap recycling and display
 * density, secure-store key naming and key-entry creation, profile-install logging, and native
 * library loading.
 */
package unnamed

import android.app.Activity

import expo.modules.securestore.SecureStoreOptions

import java.security.KeyStore

interface ItemProvider {
    fun emptyItems(owner: DescriptorOwner): List<Any?>

    fun applyItems(owner: DescriptorOwner, items: List<Any?>)
}

interface ReturnTypeProvider {
    fun adaptValue(provider: DefaultProvider): ReturnSource?

    fun getReturnType(): ReturnKind?
}

interface FlexibleTypeFactory {
    fun createFlexibleType(factoryContext: TypeFactoryContext, name: String, lower: ClassType, upper: ClassType): ResolvedType
}

interface BitmapRecycler {
    fun recycleBitmap(bitmap: Any?)

    fun getDisplayDensity(activity: Activity): Float
}

/**
 * Implementations turn the options' keychain service into key store aliases; the flag on
 * getKeyName picks one of two names for the same service, so authenticated and unauthenticated
 * keys are kept apart.
 */
interface KeyNameProvider {
    fun buildKeyAlias(options: SecureStoreOptions): String

    fun getKeyName(options: SecureStoreOptions, authenticated: Boolean): String
}

interface ObjectConverter {
    fun convertValue(value: Any?): Any?
}

interface ItemMapper {
    fun mapItems(item: Any?): Iterable<*>
}

interface KeyEntryFactory {
    fun createSecretKeyEntry(store: KeyStore, options: SecureStoreOptions): KeyStore.Entry
}

interface ProfileLogger {
    fun logDiagnosticProfile()

    fun logInstallResult(code: Int, obj: Any?)
}

interface LibraryLoader {
    fun loadSoLibrary(libraryName: String): Boolean
}

interface CipherProcessor
