/*
 * Holds BLE exchange settings filled from a JavaScript object by Expo records; fields left unset
 * keep these defaults.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class BleExchangeOptionsRecord : Record {
  @Field val withResponse: Boolean = false
  @Field val readTimeoutMs: Int = 2000
  @Field val maxBytes: Int = 256
}
