/*
 * Defines three song filter choices, each holding the text shown for it.
 */
package ir.velravan.nativeapp.ui.detail

enum class AlbumSongFilter(val label: String) {
    Songs("اهنگ ها"),
    Newest("جدیدترین"),
    Popular("محبوب ترین ها")
}
