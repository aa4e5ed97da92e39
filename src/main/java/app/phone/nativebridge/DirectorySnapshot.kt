package app.phone.nativebridge

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Directory rows delivered for one scope. */
class DirectorySnapshot : Record {
    /**
     * Filled from the JavaScript object by Expo's record conversion.
     */
    @Field
    var scope: String = ""

    @Field
    var rows: List<DirectoryRow> = emptyList()
}
