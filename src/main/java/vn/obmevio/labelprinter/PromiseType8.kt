/*
 * Supplies the reflected KType of Promise each time it is invoked.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseType8 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
