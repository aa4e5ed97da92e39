package app.phone.nativebridge

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Wire shape of one filter option. */
class DirectoryFilterRecord : Record {
  /**
   * Empty defaults remain when the incoming data leaves a field unset.
   */
  @Field var id: String = ""
  @Field var label: String = ""
}
