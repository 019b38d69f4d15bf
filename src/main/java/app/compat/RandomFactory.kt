package app.compat

/**
 * Holds the app's SuppressionHelper.
 */
object RandomFactory {
    @JvmField
    val instance: SuppressionHelper = object : SuppressionHelper() {}
}
