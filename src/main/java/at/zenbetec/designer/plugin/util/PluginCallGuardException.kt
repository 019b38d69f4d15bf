package at.zenbetec.designer.plugin.util

/**
 * Reported when a plugin method ends without answering its call.
 */
class PluginCallGuardException : Exception("A plugin method finished without finishing its call")
