/*
 * Holds one directory entry as a record of mutable fields with defaults, so any key a caller
 * leaves out keeps its empty or false value.
 */
package app.phone.nativebridge

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class DirectoryRow : Record {
  @Field var id: String = ""
  @Field var name: String = ""
  @Field var detail: String = ""
  @Field var lineLabel: String? = null
  /**
   * DirectoryPalette.line maps this tone to a color, and any other value, or null, gets the
   * lineOther color.
   */
  @Field var lineTone: String? = null      // lineWork | linePersonal | linePublic | lineOther
  @Field var lineIcon: String? = null
  @Field var favorite: Boolean = false
  @Field var badge: String? = null
  @Field var hasFollowUp: Boolean = false
  @Field var groupIds: List<String> = emptyList()
  @Field var searchText: String = ""
}
