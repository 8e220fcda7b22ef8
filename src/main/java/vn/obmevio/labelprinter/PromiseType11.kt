/*
 * Returns the reflected KType for Promise whenever this object is called.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseType11 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
