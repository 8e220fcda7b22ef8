/*
 * Supplies the reflected KType of String each time it is invoked.
 */
package vn.obmevio.labelprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringType16 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
