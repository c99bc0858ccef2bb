// Stand-in for the UI toolkit's text helpers (see README, "Stand-ins").
package unnamed

object Texts {
    @JvmStatic
    fun trim(text: CharSequence): CharSequence = text.trim()
}
