/*
 * Three filter choices, each paired with the Persian text label shown for it.
 */
package ir.velravan.nativeapp.ui.playlist

enum class SongFilter(val label: String) {
	Songs("اهنگ ها"),
	Newest("جدیدترین"),
	Popular("محبوب ترین ها")
}
