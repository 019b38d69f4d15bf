/*
 * Plain Exception subclass that carries only a caller-supplied message.
 */
package at.zenbetec.designer.plugin.upload

class FetchUploadUrlException(message: String) : Exception(message)
