/*
 * Builds the account tab as one lazy list: a header, a menu of actions and an accent color picker.
 * The menu is rebuilt on each recomposition from isAuthenticated, so signed-out users see only the
 * entries that need no account. The header switches between the profile card and a sign-in prompt.
 * Every row only calls a controller method, and the profile is requested on entry whatever the
 * sign-in state.
 */
package ir.velravan.nativeapp.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.AccentIndex
import ir.velravan.nativeapp.ui.theme.AccentPalette
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

@Composable
fun AccountScreen(controller: AppController, compactMobile: Boolean = true) {
    // Keyed on Unit, so the load runs once per entry, not on recomposition.
    LaunchedEffect(Unit) { controller.loadProfile() }
    val loggedIn = controller.isAuthenticated
    // Order here is display order. Signed out, four entries remain: downloads, support,
    // subscription and replaying the intro. Signed in, the list has thirteen: four account
    // entries, downloads, four library entries, the three shared ones and logout last.
    val menu = buildList {
        if (loggedIn) {
            add(AccountMenuItemData("ویرایش پروفایل", Icons.Filled.Edit) { controller.openAccountEdit() })
            add(AccountMenuItemData("دستگاه‌های فعال", Icons.Filled.Devices) { controller.openAccountDevices() })
            add(AccountMenuItemData("آهنگ‌های پسندیده", Icons.Filled.Favorite) { controller.openAccountSongs(true) })
            add(AccountMenuItemData("آهنگ‌های ذخیره‌شده", Icons.Filled.Bookmark) { controller.openAccountSongs(false) })
        }
        add(AccountMenuItemData("دانلودها", Icons.Filled.Download) { controller.openDownloadedSongs() })
        if (loggedIn) {
            add(AccountMenuItemData("اخیراً شنیده‌شده", Icons.Filled.History) { controller.openRecentSongs() })
            add(AccountMenuItemData("پلی‌لیست‌های من", Icons.AutoMirrored.Filled.QueueMusic) { controller.openMyPlaylists() })
            add(AccountMenuItemData("پلی‌لیست‌های دنبال‌شده", Icons.Filled.LibraryMusic) { controller.openFollowedPlaylists() })
            add(AccountMenuItemData("هنرمندان دنبال‌شده", Icons.Filled.Mic) { controller.openFollowedArtists() })
        }
        add(AccountMenuItemData("پشتیبانی", Icons.Filled.SupportAgent) { controller.openSupportChat() })
        add(AccountMenuItemData("اشتراک پلاس", Icons.Filled.WorkspacePremium) { controller.openSubscription() })
        add(AccountMenuItemData("مشاهده دوباره معرفی", Icons.Filled.AutoAwesome) { controller.replayIntro() })
        // Only logout is marked danger, which turns its icon and title red in AccountMenuRow.
        if (loggedIn) add(AccountMenuItemData("خروج از حساب", Icons.Filled.PowerSettingsNew, danger = true) { controller.logout() })
    }
    // Side padding is 16dp in compact mobile mode and 48dp otherwise; vertical padding stays 16dp.
    LazyColumn(
        Modifier.fillMaxSize().background(primary),
        contentPadding = PaddingValues(horizontal = if (compactMobile) 16.dp else 48.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            // Signed in shows the profile card; signed out shows the sign-in prompt that calls
            // goToLogin.
            if (loggedIn) ProfileHeader(controller) else LoginEntry { controller.goToLogin() }
        }
        // Rows are keyed by title, so titles must stay unique; each title is used once in the menu
        // above.
        items(menu, key = { it.title }) { AccountMenuRow(it) }
        // The picker passes the tapped palette index straight to selectAccent.
        item { AccentPicker { controller.selectAccent(it) } }
        item { Box(Modifier.size(110.dp)) }
    }
}

/**
 * Reads profile and pendingAvatarUrl from the controller, so the card shows placeholder text until
 * the profile has loaded.
 */
@Composable
private fun ProfileHeader(controller: AppController) {
    val profile = controller.profile
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White.copy(alpha = 0.05f)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // A pending avatar URL takes precedence over the profile's own URL.
        NetworkImage(controller.pendingAvatarUrl ?: profile?.avatarUrl, "تصویر پروفایل", Modifier.size(64.dp).clip(CircleShape), 32.dp, profile?.id ?: "")
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Before the profile loads, or if displayName is null, an ellipsis is shown.
            Text(profile?.displayName ?: "…", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The !! runs only after the check finds mobile non-blank, which also means profile is
            // non-null.
            if (!profile?.mobile.isNullOrBlank()) Text(profile!!.mobile, color = textMain.copy(alpha = 0.5f), fontSize = 12.sp)
            // Both text and color follow hasActiveSubscription; the active state uses the
            // secondary color.
            Text(
                if (controller.hasActiveSubscription) "اشتراک پلاس فعال" else "بدون اشتراک",
                color = if (controller.hasActiveSubscription) secondary else textMain.copy(alpha = 0.45f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Shown when signed out; only the button text is clickable, and it calls onLogin.
 */
@Composable
private fun LoginEntry(onLogin: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White.copy(alpha = 0.05f)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("به حساب کاربری وارد نشده‌اید", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("برای دسترسی به آهنگ‌های پسندیده، پلی‌لیست‌ها و اشتراک وارد شوید.", color = textMain.copy(alpha = 0.55f), fontSize = 12.sp)
        Text(
            "ورود / ثبت‌نام",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(secondary).tvClickable(onClick = onLogin)
                .padding(horizontal = 18.dp, vertical = 9.dp)
        )
    }
}

@Composable
private fun AccountMenuRow(item: AccountMenuItemData) {
    // Danger rows use a fixed red for icon and title; other rows tint only the icon with secondary
    // and keep textMain for the title.
    val tint = if (item.danger) Color(0xFFF87171) else secondary
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.04f))
            .tvClickable(onClick = item.onClick).padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(item.icon, null, Modifier.size(20.dp), tint = tint)
        Text(item.title, color = if (item.danger) tint else textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Draws one circle per palette entry; the entry whose index equals AccentIndex gets a white
 * border, the others a transparent one.
 */
@Composable
private fun AccentPicker(onSelect: (Int) -> Unit) {
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("رنگ برنامه", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Iterates by index rather than by item, so the index can be compared with AccentIndex
            // and handed to onSelect.
            items(AccentPalette.size) { index ->
                val option = AccentPalette[index]
                Box(
                    Modifier.size(34.dp).clip(CircleShape).background(option.color)
                        .border(2.dp, if (index == AccentIndex) Color.White else Color.Transparent, CircleShape)
                        .tvClickable(CircleShape) { onSelect(index) }
                )
            }
        }
    }
}
