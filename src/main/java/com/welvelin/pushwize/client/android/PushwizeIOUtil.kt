package com.welvelin.pushwize.client.android

import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Utils class for HTTP request and zip unpacking.
 */
internal object PushwizeIOUtil {

    /**
     * Converts InputStream into ByteArray.
     * @param input The input stream.
     * @return The byte array.
     */
    @Throws(IOException::class)
    fun getBytesFromStream(input: InputStream): ByteArray {
        // Grows until the stream reports end (-1), so the whole response is held in memory; a
        // stream that never ends never returns.
        ByteArrayOutputStream().use { bufferStream ->
            val buffer = ByteArray(4096)
            var bytesRead: Int
            // A read may return fewer than 4096 bytes, so only bytesRead bytes are copied each
            // time.
            while (input.read(buffer, 0, 4096).also { bytesRead = it } != -1) {
                bufferStream.write(buffer, 0, bytesRead)
            }
            bufferStream.flush()
            return bufferStream.toByteArray()
        }
    }

    /**
     * Creates an InputStream from URL string.
     * @param urlString The URL to open the stream.
     * @return The InputStream.
     */
    @Throws(IOException::class)
    fun getInputStream(urlString: String): InputStream {
        val url = URL(urlString)
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.doInput = true
        connection.connect()
        return connection.inputStream
    }

    /**
     * Writes an InputStream object to a file object destination.
     * @param inputStream The input stream.
     * @param destination The file object with target path.
     * @throws IOException Thrown when writing the file or closing the streams failed.
     */
    @Throws(IOException::class)
    fun writeToFile(inputStream: InputStream, destination: File) {
        // write the inputStream to a FileOutputStream
        FileOutputStream(destination).use { outputStream ->
            var read: Int
            val bytes = ByteArray(4096)
            // Reads from the current position until -1; for a ZipInputStream that is the end of
            // the current entry, not of the archive.
            while (inputStream.read(bytes).also { read = it } != -1) {
                outputStream.write(bytes, 0, read)
            }
        }
    }

    /**
     * Unpack a zip file from a remote URL to a target directory path.
     * @param requestId requestId for temporary file.
     * @param connection The HttpURLConnection for the Zip file.
     * @param directory The target directory path for zip file content.
     * @throws IOException If the unpacking is failed.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun unpackZip(requestId: Long, connection: HttpURLConnection, directory: String) {
        val destinationDir: File = createDirectory(directory)
        val zipFile = File(destinationDir, "tempZip_${requestId}.zip")
        PushwizeLog.debug("Save response to: ${zipFile.canonicalPath}")

        // The response is saved to a temporary file before unpacking, so the zip is read from disk
        // rather than from the network connection.
        val inputStream: InputStream = BufferedInputStream(connection.inputStream)
        writeToFile(inputStream, zipFile)

        PushwizeLog.debug("Unpacking zip content to: $directory")
        // getNextEntry returns null after the last entry, which ends the sequence.
        ZipInputStream(FileInputStream(zipFile)).use { zipInputStream ->
            generateSequence(zipInputStream::getNextEntry).forEach { zipEntry ->
                val createdFile = createNewFileProtectedAgainstZipSlip(destinationDir, zipEntry)
                // Every entry goes through the zip slip check first, so nothing is created outside
                // destinationDir.
                when (zipEntry.isDirectory) {
                    true -> {
                        // An existing directory is accepted; mkdirs is only an error when the path
                        // is still not a directory.
                        if (!createdFile.isDirectory && !createdFile.mkdirs()) {
                            throw IOException("Failed to create directory $createdFile")
                        }
                    }
                    false -> {
                        // Archives may list files without separate directory entries, so parents
                        // are created on demand.
                        val parentDir: File = createdFile.parentFile
                            ?: throw IOException("Failed to create directory $createdFile. Parent directory is not available.")
                        if (!parentDir.isDirectory && !parentDir.mkdirs()) {
                            throw IOException("Failed to create directory $parentDir for $createdFile")
                        }
                        writeToFile(zipInputStream, createdFile)
                    }
                }
            }
            zipInputStream.closeEntry()
        }
        // The temporary zip is deleted only when unpacking succeeds; an exception leaves it in
        // place.
        PushwizeLog.debug("Temporary zip file deleted: ${zipFile.delete()}")
    }

    /**
     * Checks that all created zip extracted files will be only in required directory level.
     * Avoids vulnerabilities from Zip Slip Path Traversal Vulnerability.
     * @param destinationDir The directory root to extract zip content.
     * @param zipEntry The zip entry.
     * @return Full path URL for the extracted file.
     * @throws IOException If the path is outside the required directory level or I/O error occurred.
     */
    @Throws(IOException::class)
    private fun createNewFileProtectedAgainstZipSlip(destinationDir: File, zipEntry: ZipEntry): File {
        // Entry names such as "../x" or absolute paths are resolved here, before any file is
        // written.
        val destFile = File(destinationDir, zipEntry.name)
        val destDirPath = destinationDir.canonicalPath
        val destFilePath = destFile.canonicalPath
        // The separator is appended so that a sibling like "dir-evil" cannot pass a prefix check
        // against "dir"; the root itself also fails.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw IOException("Entry is outside of the target directory: ${zipEntry.name}")
        }
        return destFile
    }

    /**
     * Creates a directory in the passed path if it is not already present.
     * Directories will be created recursively if the parent directories are not existed yet.
     * @param path The path of the directory.
     * @return The created directory will be returned as a file object.
     * @throws IOException Thrown when directory creation is failed.
     */
    @Throws(IOException::class)
    private fun createDirectory(path: String): File {
        val file = File(path)
        // An existing path is returned as is, even when it is a file rather than a directory.
        if (file.exists()) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "Directory already exists with path: $path")
            }
        } else {
            if (!file.mkdirs()) {
                throw IOException("Failed to create directory: $file")
            }
            if (PushwizeLog.LOG_ENABLED) {
                Log.d("Pushwize", "Directory created with path: $path")
            }
        }
        return file
    }
}
