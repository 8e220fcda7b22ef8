/*
 * Holds BLE write settings filled from a JavaScript object by Expo records; fields left unset keep
 * these defaults. The nested ack record's default mode "none" means no acknowledgement.
 */
package vn.obmevio.labelprinter

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class BleWriteOptionsRecord : Record {
  @Field val withResponse: Boolean = false
  @Field val delayMs: Int = 0
  @Field val rateBytesPerSec: Int = 0
  @Field val stallMs: Int = 3000
  @Field val ack: Ack = Ack()

  /** mode "write" or "read"; "read" reads the characteristic [service]/[uuid]. */
  class Ack : Record {
    @Field val mode: String = "none"
    @Field val service: String = ""
    @Field val uuid: String = ""
  }
}
