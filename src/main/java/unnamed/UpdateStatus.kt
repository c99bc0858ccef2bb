package unnamed

/** The app update's last message for the screen (a failed download or install), or null. */
object UpdateStatus {
    /**
     * Shared by the whole process, so tests reset it to null.
     */
    @JvmField
    val flow = ObservableValue<String?>(null)
}
