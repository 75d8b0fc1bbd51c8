package unnamed

import java.io.File

/** Hands a list of files on; true when they were taken. */
interface FileSubmitter {
    /**
     * JvmSuppressWildcards keeps the Java signature as List<File>, not List<? extends File>.
     */
    fun submit(files: List<@JvmSuppressWildcards File>): Boolean
}

/** Uploads a list of files; true when the upload succeeded. */
interface FileUploader {
    fun upload(files: List<File>): Boolean
}
