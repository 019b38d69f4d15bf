package at.zenbetec.designer.plugin.upload

/** The backend answered 401. Unchecked, so callers need not declare it. */
class UnauthenticatedException : RuntimeException("Unable to authenticate")

/** The backend already holds this resource. */
class FileAlreadyUploadedException : Exception("File was already uploaded")

/** The image is larger than the backend accepts. */
class FileTooLargeException : Exception("File is too large")
