package unnamed

import android.app.Activity

import expo.modules.securestore.SecureStoreOptions

import java.security.KeyStore

interface ItemProvider {
    fun emptyItems(owner: DescriptorOwner): List<Any?>

    fun applyItems(owner: DescriptorOwner, items: List<Any?>)
}

interface ReturnTypeProvider {
    fun adaptValue(m: DefaultProvider): ReturnSource?

    fun getReturnType(): ReturnKind?
}

interface FlexibleTypeFactory {
    fun createFlexibleType(factoryContext: TypeFactoryContext, name: String, lower: ClassType, upper: ClassType): ResolvedType
}

interface BitmapRecycler {
    fun recycleBitmap(o: Any?)

    fun getDisplayDensity(activity: Activity): Float
}

interface KeyNameProvider {
    fun buildKeyAlias(options: SecureStoreOptions): String

    fun getKeyName(options: SecureStoreOptions, authenticated: Boolean): String
}

interface ObjectConverter {
    fun convertValue(o: Any?): Any?
}

interface ItemMapper {
    fun mapItems(o: Any?): Iterable<*>
}

interface KeyEntryFactory {
    fun createSecretKeyEntry(store: KeyStore, options: SecureStoreOptions): KeyStore.Entry
}

interface ProfileLogger {
    fun logDiagnosticProfile()

    fun logInstallResult(i: Int, obj: Any?)
}

interface LibraryLoader {
    fun loadSoLibrary(str: String): Boolean
}

interface CipherProcessor
