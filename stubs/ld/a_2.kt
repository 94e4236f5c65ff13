// A shrinker's name for Kotlin's `() -> Any` (PROJECT.md): the fragments that name it compile unchanged.
package ld

typealias a_2 = () -> Any
