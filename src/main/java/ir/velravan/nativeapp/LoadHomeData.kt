package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.HomeData
import ir.velravan.nativeapp.data.HomeRepository

/** داده‌های خانه را با `mainPage` می‌خواند و با `parseHome` به HomeData تبدیل می‌کند. */
suspend fun AppController.loadHomeData(): HomeData =
    HomeRepository.parseHome(api.mainPage(prefs.authToken))
