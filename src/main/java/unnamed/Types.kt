/*
 * Models a small type system: declared classes with their direct supertypes, class types wrapping
 * them, flexible types spanning a lower and an upper bound, and error types that carry only a
 * message. TypeChecker walks supertypes recursively to decide subtyping, and TypeFactory collapses
 * equal bounds into one type. Sequence adapters and a mapper from class types to their
 * declarations let supertype lists be mapped lazily.
 */
package unnamed

interface ResolvedType

interface TypedDeclaration {
    fun typeConstructor(): DeclaredClass
}

/** A class and the types it directly extends. */
class DeclaredClass(val name: String, private vararg val supertypes: ClassType) : TypedDeclaration {
    override fun typeConstructor(): DeclaredClass = this

    /**
     * toList builds a new list on each call, so callers cannot change the stored supertypes.
     */
    fun supertypes(): Collection<ClassType> = supertypes.toList()
}

/**
 * As a data class, equality compares the declaration, and DeclaredClass uses identity, so two
 * ClassType values over the same DeclaredClass instance are equal.
 */
data class ClassType(val declaration: DeclaredClass) : ResolvedType {
    override fun toString(): String = declaration.name
}

class FlexibleType(val lower: ClassType, val upper: ClassType, val flags: Int) : ResolvedType

enum class ErrorKind(val message: String) {
    ERROR_FLEXIBLE_TYPE("Flexible type %s cannot be built from %s..%s")
}

object ErrorTypeFactory {
    fun createErrorType(kind: ErrorKind, vararg args: String): ResolvedType {
        // The arguments fill the placeholders in order: ("Other", "String", "Any") gives "Flexible
        // type Other cannot be built from String..Any".
        val message: String = kind.message.format(*args)
        return object : ResolvedType {
            override fun toString(): String = message
        }
    }
}

interface TypeFactoryContext {
    fun hasFlag(flag: Int): Boolean
}

object FeatureFlags {
    const val flexibleFlag: Int = 1
}

class TypeChecker {
    fun checkSubtype(sub: ClassType, sup: ClassType) {
        check(isSubtype(sub, sup)) { "$sub is not a subtype of $sup" }
    }

    private fun isSubtype(sub: ClassType, sup: ClassType): Boolean {
        // Searches depth first through the supertypes: for String extending CharSequence extending
        // Any, String reaches Any through CharSequence.
        return sub == sup || sub.declaration.supertypes().any { isSubtype(it, sup) }
    }

    companion object {
        val DEFAULT: TypeChecker = TypeChecker()
    }
}

object TypeFactory {
    fun createFlexible(lower: ClassType, upper: ClassType): ResolvedType {
        // Equal bounds return the lower type itself; otherwise the flags are always 0.
        return if (lower == upper) lower else FlexibleType(lower, upper, 0)
    }
}

typealias MappedSequence = Sequence<Any?>

class IterableSequence(val kind: Int, collection: Collection<*>) : Sequence<Any?> by collection.asSequence()

class SequenceIterable(val kind: Int, sequence: Sequence<Any?>) : Iterable<Any?> by sequence.asIterable()

object SequenceOps {
    fun mapSequence(sequence: Sequence<Any?>, mapper: (Any?) -> Any?): MappedSequence = sequence.map(mapper)
}

object MapperFunctions {
    val supertypeMapper: (Any?) -> Any? = { (it as ClassType).declaration }
}

interface ReturnSource

class DefaultProvider : ReturnSource

enum class ReturnKind {
    ARRAY_BUFFER,
    STRING,
    UNKNOWN
}
