/*
 * Mutable Expo record whose @Field properties are filled from a JS object, so any key the object
 * omits keeps its Kotlin default; displayReady and ready therefore start true.
 */
package app.phone.nativebridge

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Directory-screen control state received from the JS side.
 */
internal class DirectoryControls : Record {
    @Field
    var contactCount: Int = 0

    @Field
    var duplicateCount: Int = 0

    @Field
    var favoritesError: String? = null

    @Field
    var importAvailable: Boolean = false

    @Field
    var importing: Boolean = false

    @Field
    var shared: Boolean = false

    /**
     * Unlike the other fields, scope has no matching property in DirectoryControlValue.
     */
    @Field
    var scope: String = ""

    @Field
    var displayReady: Boolean = true

    @Field
    var ready: Boolean = true

    @Field
    var emptyMessage: String = ""

    @Field
    var consentText: String = ""

    @Field
    var legacyNames: List<String> = emptyList()

    @Field
    var filters: List<DirectoryFilterRecord> = emptyList()
}
