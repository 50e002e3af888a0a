/*
 * Records connectivity; on reconnecting from the offline screen, returns to a freshly loaded home
 * tab.
 */
package ir.velravan.nativeapp

suspend fun AppController.applyOnlineState(connected: Boolean) {
    isOnline = connected
    if (connected && screen == AppScreen.Offline) {
        screen = AppScreen.Home; mainTab = MainTab.Home; showIntro = false
        api.prepareBaseUrl(prefs.apiBaseUrl); loadHome()
    }
}
