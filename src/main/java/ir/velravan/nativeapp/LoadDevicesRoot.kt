package ir.velravan.nativeapp

import org.json.JSONObject

/** فهرست دستگاه‌ها (نشست‌های) کاربر را از سرور می‌خواند. */
suspend fun AppController.loadDevicesRoot(): JSONObject = api.sessions(prefs.authToken)
