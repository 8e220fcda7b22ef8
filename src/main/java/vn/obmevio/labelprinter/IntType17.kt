/*
 * Returns the reflected KType for Int whenever this object is called.
 */
package vn.obmevio.labelprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntType17 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
