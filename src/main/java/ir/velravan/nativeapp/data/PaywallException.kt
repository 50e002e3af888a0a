package ir.velravan.nativeapp.data

/** The server asked for a subscription (`buy_subscription`) before it serves the action. */
class PaywallException(message: String) : Exception(message)
