package ir.velravan.nativeapp.ui.components

/**
 * Each constant carries its Persian label; ordinals follow declaration order.
 */
enum class ArtistSongFilter(val label: String) {
    All("همه اهنگ ها"),
    Original("اهنگ های اصلی"),
    Remix("ریمیکس ها"),
}
