package app.phone.nativebridge

/** Rows paired with the receipt they belong to. */
internal data class DirectoryOwnedRows(
  val receipt: DirectoryRowReceipt,
  val rows: List<DirectoryContactValue>,
)
