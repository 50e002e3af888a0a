package ir.velravan.nativeapp.data

/** A podcast category of the podcast page. */
data class PodcastCategory(val id: String, val title: String)
