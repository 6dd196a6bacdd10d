/*
 * Holds small helpers and value types for the rest of the program: argument checks, a styleable
 * array and attribute reader, a shape builder that only records its inputs, string joining, the
 * authentication hook with its prompt settings, the exception for key integrity failures, and a
 * shared slot for load callbacks.
 */
package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray

import java.util.concurrent.atomic.AtomicReference

import javax.crypto.Cipher

class ViewDescriptorFactory(val name: String, val flags: Int)

class NameSource

class ComponentOwner

class DescriptorOwner

object Assertions {
    fun checkArgument(message: String, condition: Boolean) {
        // A false condition throws IllegalArgumentException whose message is exactly the given
        // text.
        require(condition) { message }
    }

    fun checkNonNegative(value: Int) {
        require(value >= 0) { "Value must be zero or more: $value" }
    }
}

object StyleAttrs {
    val calendarItem: IntArray = R.styleable.CalendarItem
}

object AttributeHelper {
    fun getColorStateList(context: Context, attributes: TypedArray, index: Int): ColorStateList? {
        // The context is not read; TypedArray gives null when the attribute at the index is not
        // defined.
        return attributes.getColorStateList(index)
    }
}

class AbsoluteCornerSize(val size: Float)

class ShapeAppearanceBuilder(val shapeResId: Int, val overlayResId: Int, val cornerSize: AbsoluteCornerSize) {
    /**
     * Returns the same instance, so builder(...).build() is just the object builder made.
     */
    fun build(): ShapeAppearanceBuilder = this

    companion object {
        fun builder(context: Context, shapeResId: Int, overlayResId: Int, cornerSize: AbsoluteCornerSize): ShapeAppearanceBuilder {
            return ShapeAppearanceBuilder(shapeResId, overlayResId, cornerSize)
        }
    }
}

object StringFormatter {
    fun concat(a: String, b: String): String = a + b

    fun concatTriple(a: String, b: String, c: String): String = a + b + c
}

/** The caller's app shows its prompt here and hands back the cipher to use. */
interface AuthenticationLauncher {
    suspend fun authenticate(cipher: Cipher, config: AuthPromptConfig): Cipher
}

class AuthPromptConfig(val prompt: String, val requireAuthentication: Boolean, val requireConfirmation: Boolean)

/**
 * Carries the alias and keychain service of the failing key and a numeric code; the tests expect
 * code 12 when a stored tag length is refused.
 */
class KeyIntegrityException(
    message: String,
    val alias: String,
    val keychainService: String,
    cause: Throwable?,
    val code: Int
) : Exception(message, cause)

interface LoadCallback

object LoaderHooks {
    /**
     * Null means no callbacks are registered; the tests set an array here to change how libraries
     * load, then reset it to null.
     */
    val callbacks: AtomicReference<Array<LoadCallback>?> = AtomicReference(null)
}
