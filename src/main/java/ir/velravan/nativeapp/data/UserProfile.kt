package ir.velravan.nativeapp.data

/**
 * Every field has a default, so a blank profile can be built. isComplete never checks id, mobile,
 * lastName or email, and displayName ignores id and mobile.
 */
data class UserProfile(
    val id: String = "", val mobile: String = "", val firstName: String? = null, val lastName: String? = null,
    val name: String? = null, val email: String? = null, val avatarUrl: String? = null, val avatarMediaId: String? = null,
    val city: String? = null, val sex: String? = null, val birth: String? = null, val subscription: SubscriptionInfo? = null
) {
    // Falls back to first and last name, then to a generic "user" label
    val displayName: String get() = name?.takeIf { it.isNotBlank() }
        ?: listOfNotNull(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "کاربر" }
    // Either sex or birth is enough alongside the other required fields
    fun isComplete(): Boolean = !firstName.isNullOrBlank() && !name.isNullOrBlank() && !avatarUrl.isNullOrBlank() && !city.isNullOrBlank() &&
        (!sex.isNullOrBlank() || !birth.isNullOrBlank())
}
