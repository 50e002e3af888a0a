/*
 * Fetches one page of trend rows, 100 per page, for the period's apiValue, runs inside
 * requestWithReconnect, and passes no auth token.
 */
package ir.velravan.nativeapp

import org.json.JSONArray

internal suspend fun AppController.requestTrendRows(period: TrendPeriod, nextPage: Int): JSONArray = requestWithReconnect {
    api.trendReport(
        range = period.apiValue,
        pageIndex = nextPage,
        limit = 100
    )
}
