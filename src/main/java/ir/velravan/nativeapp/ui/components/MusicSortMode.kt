package ir.velravan.nativeapp.ui.components

/**
 * Each mode pairs a Persian title with a Persian description; reordering constants changes their
 * ordinals and the default-first position of Velravan.
 */
enum class MusicSortMode(val title: String, val description: String) {
    Velravan("پیشنهادی ملودی باکس", "به ترتیب پیشنهادی ملودی باکس گوش دهید"),
    Newest("اخیرا افزوده شده", "جدیدترین آهنگ های این فهرست را بشنوید"),
    Oldest("قدیمی ترین ها", "قدیمی ترین آهنگ ها را اول ببینید"),
    RecentPopular("محبوب های اخیر (ترندها)", "آهنگ هایی که اخیرا بیشتر شنیده شده اند"),
    MyMostPlayed("بیشتر شنیده شده های من", "به ترتیب آهنگ هایی که بیشتر شنیده اید"),
    Popular("محبوب ترین ها", "به ترتیب محبوب ترین آهنگ های کاربران ملودی باکس"),
    MostLiked("بیشترین لایک", "به ترتیب بیشترین لایک در ملودی باکس"),
}
