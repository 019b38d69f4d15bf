package vicinity

/**
 * The texts of the scan notification.
 */
interface TranslationStrings {
    fun channelName(): String
    fun title(): String
    fun message(): String
}
