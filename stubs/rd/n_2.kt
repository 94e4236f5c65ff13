// A shrinker's name for Kotlin's `KClass<*>` (PROJECT.md): the fragments that name it compile unchanged.
package rd

typealias n_2 = kotlin.reflect.KClass<*>
