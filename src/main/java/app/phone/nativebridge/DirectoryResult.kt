package app.phone.nativebridge

/** One computed directory result for a work token: the ordered contacts, their sections and the
 *  number of matching contacts. */
internal data class DirectoryResult(
  val token: DirectoryWorkToken,
  val ordered: List<DirectoryContactValue>,
  val sections: List<DirectorySectionValue>,
  val matchingCount: Int,
)
