/*
 * Supplies the reflected KType of ExchangeOptions each time it is invoked.
 */
package vn.obmevio.labelprinter

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ExchangeOptionsType10 : () -> KType {
  override fun invoke(): KType = typeOf<ExchangeOptions>()
}
