/*
 * Stand-in for the Expo runtime's records: an option object that the host fills from a
 * JavaScript object, one @Field property per key.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field
