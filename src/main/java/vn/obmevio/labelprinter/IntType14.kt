/*
 * Supplies the reflected KType of Int each time it is invoked.
 */
package vn.obmevio.labelprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntType14 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
