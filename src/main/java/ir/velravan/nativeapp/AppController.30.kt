package ir.velravan.nativeapp

import ir.velravan.nativeapp.data.SubscriptionCycle
import ir.velravan.nativeapp.data.SubscriptionPlan
import ir.velravan.nativeapp.data.arrayOrNull
import ir.velravan.nativeapp.data.doubleOrNull
import ir.velravan.nativeapp.data.intOrNull
import ir.velravan.nativeapp.data.objects
import ir.velravan.nativeapp.data.stringOrNull
import ir.velravan.nativeapp.data.toPersianDigits
import ir.velravan.nativeapp.data.unwrapData
import org.json.JSONObject

// This file shows part of the AppController class: parsing and merging of subscription
// plans, their price and cycle labels, and plan selection. The listed members are declared
// in other parts of the class:
//   val subscriptionPlans: List<SubscriptionPlan>
//   var selectedSubscriptionPlanId: String? (private set)
//   var subscriptionGift: Boolean (private set)
//   var subscriptionRecipient: String (private set)
//   var subscriptionDiscountInput: String (private set)
class AppController {
    private fun parseRemotePlans(json: JSONObject): List<SubscriptionPlan> {
        val items = json.unwrapData().arrayOrNull("items") ?: return emptyList()
        return items.objects().mapNotNull { item ->
            // Plans without any id are skipped
            val remoteId = item.stringOrNull("id") ?: item.stringOrNull("_id") ?: return@mapNotNull null
            val cycle = cycleFromProduct(item.intOrNull("period") ?: 0, item.stringOrNull("name") ?: "")
            val price = item.doubleOrNull("price") ?: 0.0
            val cost = item.doubleOrNull("cost") ?: 0.0
            val secondaryPrice = item.doubleOrNull("secondaryPrice")
            SubscriptionPlan(
                "remote-$remoteId",
                remoteId,
                cycle,
                cycleTitle(cycle),
                hezarLabel(price),
                if (cost > price) hezarLabel(cost) else null,
                secondaryPrice?.let { hezarLabel(it) },
                perMonthLabel(cycle, price),
            )
        }
    }

    private fun cycleFromProduct(period: Int, name: String): SubscriptionCycle {
        // A period of 1..24 is read as months and turned into days (12 → 360); other values are
        // taken as days.
        val days = if (period in 1..24) period * 30 else period
        // Checks run from longest cycle down, so a match on an earlier branch wins; period 0 with
        // no keyword in the name falls to Monthly.
        return when {
            days in 330..390 || name.contains("سال") -> SubscriptionCycle.Annual
            days in 150..210 || name.contains("شش") -> SubscriptionCycle.SixMonth
            days in 60..120 || name.contains("سه") -> SubscriptionCycle.Quarterly
            else -> SubscriptionCycle.Monthly
        }
    }

    private fun cycleTitle(cycle: SubscriptionCycle): String = when (cycle) {
        SubscriptionCycle.Annual -> "یک ساله"
        SubscriptionCycle.SixMonth -> "شش ماهه"
        SubscriptionCycle.Quarterly -> "سه ماهه"
        SubscriptionCycle.Monthly -> "یک ماهه"
    }

    private fun mergePlans(base: List<SubscriptionPlan>, remote: List<SubscriptionPlan>): List<SubscriptionPlan> {
        // With no remote plans, base is returned without sorting.
        if (remote.isEmpty()) return base
        // Only cycles present in base survive; remote plans with other cycles are dropped, and the
        // first remote plan per cycle wins.
        return base.map { plan ->
            remote.firstOrNull { it.cycle == plan.cycle }?.let { remotePlan ->
                plan.copy(
                    id = remotePlan.id,
                    productId = remotePlan.productId,
                    priceLabel = remotePlan.priceLabel,
                    originalPriceLabel = if (plan.cycle == SubscriptionCycle.Annual) null else remotePlan.originalPriceLabel,
                    secondaryPriceLabel = remotePlan.secondaryPriceLabel,
                    perMonthLabel = remotePlan.perMonthLabel ?: plan.perMonthLabel,
                )
            } ?: plan
        }.sortedBy { cyclePriority(it.cycle) }
    }

    private fun cyclePriority(cycle: SubscriptionCycle): Int = when (cycle) {
        SubscriptionCycle.Annual -> 0
        SubscriptionCycle.SixMonth -> 1
        SubscriptionCycle.Quarterly -> 2
        SubscriptionCycle.Monthly -> 3
    }

    private fun hezarLabel(rialAmount: Double): String {
        if (rialAmount <= 0) return "—"
        // Amounts of 100,000 or more are treated as rial and divided by 10 into toman; smaller
        // ones are taken as toman already. Example: 1,990,000 → 199,000 toman → rounded to 199
        // thousand.
        val amountInToman = if (rialAmount >= 100_000.0) rialAmount / 10.0 else rialAmount
        val thousandToman = Math.round(amountInToman / 1_000.0)
        return "${thousandToman.toString().toPersianDigits()} هزار تومان"
    }

    private fun perMonthLabel(cycle: SubscriptionCycle, rialPrice: Double): String? {
        val months = when (cycle) {
            SubscriptionCycle.Annual -> 12
            SubscriptionCycle.SixMonth -> 6
            SubscriptionCycle.Quarterly -> 3
            SubscriptionCycle.Monthly -> 1
        }
        // Monthly plans get no per-month label.
        if (months <= 1) return null
        val amountInToman = if (rialPrice >= 100_000.0) rialPrice / 10.0 else rialPrice
        // Example: an annual price of 1,200,000 → 120,000 toman / 12 = 10,000 → 10 thousand per
        // month.
        val thousandToman = Math.round(amountInToman / months / 1_000.0)
        return "معادل ماهی ${thousandToman.toString().toPersianDigits()} هزار تومان"
    }

    fun selectSubscriptionPlan(planId: String) {
        selectedSubscriptionPlanId = planId
    }

    fun toggleSubscriptionGift(value: Boolean) {
        subscriptionGift = value
        if (value) {
            // Enabling gift selects the annual plan, or clears the selection if none exists;
            // disabling leaves it unchanged.
            selectedSubscriptionPlanId = subscriptionPlans
                .firstOrNull { it.cycle == SubscriptionCycle.Annual }
                ?.id
        }
    }

    fun updateSubscriptionRecipient(value: String) {
        subscriptionRecipient = value
    }

    fun updateSubscriptionDiscountInput(value: String) {
        // Stored upper-cased.
        subscriptionDiscountInput = value.uppercase()
    }

    val selectedSubscriptionPlan: SubscriptionPlan?
        get() = subscriptionPlans.firstOrNull { it.id == selectedSubscriptionPlanId }

    val displaySubscriptionPlans: List<SubscriptionPlan>
        get() = if (subscriptionGift) {
            // Gift mode shows only annual plans with fixed price labels.
            subscriptionPlans
                .filter { it.cycle == SubscriptionCycle.Annual }
                .map { plan ->
                    plan.copy(
                        priceLabel = "۷۹۹ هزار تومان",
                        originalPriceLabel = plan.originalPriceLabel ?: plan.priceLabel,
                        perMonthLabel = "معادل ماهی ۶۷ هزار تومان",
                        discountLabel = "۲۰٪ تخفیف",
                    )
                }
        } else {
            subscriptionPlans
        }
}
