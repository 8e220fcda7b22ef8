/*
 * Holds exchange settings filled from a JavaScript object by Expo records; fields left unset keep
 * these defaults.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class ExchangeOptions : Record {
  @Field val connectTimeoutMs: Int = 10000
  @Field val keepAliveMs: Int = 8000
  @Field val readTimeoutMs: Int = 2000
  @Field val maxBytes: Int = 256
}
