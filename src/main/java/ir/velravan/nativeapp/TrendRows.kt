/*
 * Fetches the first 100 trend report rows for the chosen period, sending its apiValue as the
 * range.
 */
package ir.velravan.nativeapp

import org.json.JSONArray

internal suspend fun AppController.trendRows(period: TrendPeriod): JSONArray {
    return requestWithReconnect { api.trendReport(range = period.apiValue, pageIndex = 0, limit = 100) }
}
