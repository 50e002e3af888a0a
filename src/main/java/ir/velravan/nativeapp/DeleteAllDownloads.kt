/*
 * Deletes all downloads by delegating to the controller's downloads object.
 */
package ir.velravan.nativeapp

suspend fun AppController.deleteAllDownloads() = downloads.clearAll()
