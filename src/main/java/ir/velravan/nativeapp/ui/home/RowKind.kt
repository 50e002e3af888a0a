package ir.velravan.nativeapp.ui.home

/** What a [GroupedRow] holds, and so which of its lists the row shows. */
enum class RowKind { Songs, Artists, Playlists }
