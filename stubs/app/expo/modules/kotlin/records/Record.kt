// Stand-in for expo-modules-core (see README): a class that the host fills from a JavaScript object.
package expo.modules.kotlin.records

/** A type whose [Field] properties are set from the object's keys of the same name. */
interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
