/*
 * Holds send settings filled from a JavaScript object by Expo records; fields left unset keep
 * these defaults.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class SendOptions : Record {
  @Field val connectTimeoutMs: Int = 10000
  @Field val chunkSize: Int = 1024
  @Field val chunkDelayMs: Int = 0
  @Field val keepAliveMs: Int = 8000
}
