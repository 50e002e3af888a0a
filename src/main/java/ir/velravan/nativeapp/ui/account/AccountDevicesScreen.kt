/*
 * Shows the account's device sessions in a scrolling list under a top bar. On first composition it
 * asks the controller to load devices. On each recomposition it reads devices, devicesLoading and
 * devicesError from the controller. Each row revokes its own session, and a trailing button
 * revokes all the others. Both only call the controller, so the list changes only when controller
 * state changes.
 */
package ir.velravan.nativeapp.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.CircularProgressIndicator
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
import ir.velravan.nativeapp.data.DeviceSession
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

@Composable
fun AccountDevicesScreen(controller: AppController) {
    // Keyed on Unit, so loading starts once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { controller.loadDevices() }
    val devices = controller.devices
    Column(Modifier.fillMaxSize().background(primary)) {
        ScreenTopBar("دستگاه‌های فعال", { controller.back() })
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The spinner shows only while loading with nothing listed yet; a reload over an
            // existing list keeps the rows and shows no spinner.
            if (controller.devicesLoading && devices.isEmpty()) item {
                CircularProgressIndicator(color = secondary, strokeWidth = 2.dp, modifier = Modifier.padding(24.dp))
            }
            // The error line sits above any rows, so a failed load can appear together with rows
            // already held.
            if (controller.devicesError != null) item {
                Text(controller.devicesError.orEmpty(), color = Color(0xFFFCA5A5), fontSize = 12.sp)
            }
            // Rows are keyed by device id, so ids must be unique within the list; each row's
            // revoke passes its own id.
            items(devices, key = { it.id }) { device ->
                DeviceRow(device) { controller.revokeDevice(device.id) }
            }
            // Shown only if some session is not the current one; with an empty list or only the
            // current device, any returns false and the button is hidden.
            if (devices.any { !it.isCurrent }) item {
                Text(
                    "خروج از همه دستگاه‌های دیگر",
                    color = Color(0xFFF87171),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFFF87171).copy(alpha = 0.1f))
                        .tvClickable { controller.revokeOtherDevices() }.padding(14.dp)
                )
            }
        }
    }
}

/**
 * One session card: title, optional subtitle and meta line, then either the current-device label
 * or a revoke button wired to onRevoke.
 */
@Composable
private fun DeviceRow(device: DeviceSession, onRevoke: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.05f)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(Icons.Filled.PhoneAndroid, null, Modifier.size(22.dp), tint = secondary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(device.title, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (device.subtitle.isNotBlank()) Text(device.subtitle, color = textMain.copy(alpha = 0.5f), fontSize = 11.sp)
            // Blank parts are dropped before joining. With both values the line reads "ip ·
            // label", with one it is that value alone, and with neither it is empty and skipped.
            val meta = listOf(device.ipAddress, device.lastUseLabel).filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotEmpty()) Text(meta, color = textMain.copy(alpha = 0.4f), fontSize = 10.sp)
        }
        // The current session gets a label instead of a revoke button, so it cannot be revoked
        // from its own row.
        if (device.isCurrent) {
            Text("این دستگاه", color = secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        } else {
            Text(
                "خروج",
                color = Color(0xFFF87171),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).tvClickable(onClick = onRevoke).padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}
