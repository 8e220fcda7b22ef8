/*
 * Returns the reflected KType for String whenever this object is called.
 */
package vn.obmevio.labelprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringType12 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
