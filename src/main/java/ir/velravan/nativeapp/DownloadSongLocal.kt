package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.Song

import kotlinx.coroutines.launch

// Progress is only updated while the song still has a progress entry.
suspend fun AppController.downloadSongLocal(song: Song, url: String): Song? =
    downloads.download(song, url) { p -> scope.launch { if (downloadProgress[song.id] != null) downloadProgress[song.id] = p } }
