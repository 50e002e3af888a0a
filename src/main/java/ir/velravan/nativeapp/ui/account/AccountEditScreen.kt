/*
 * Edits the user's profile. On entry it asks the controller to load the profile, copies its fields
 * into local editable state, and sends them back through saveProfile when save is tapped. A picked
 * image is read into bytes and passed with its MIME type to uploadAvatar. Loading, saving, upload
 * progress and errors all come from controller state, so the screen itself keeps only the unsaved
 * field values.
 */
package ir.velravan.nativeapp.ui.account

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.ui.components.NetworkImage
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

@Composable
fun AccountEditScreen(controller: AppController) {
    // Runs once per entry into composition; recompositions do not reload.
    LaunchedEffect(Unit) { controller.loadProfile() }
    val profile = controller.profile
    // The fields are filled once the profile arrives; edits are kept until saved.
    var firstName by remember(profile?.id) { mutableStateOf(profile?.firstName.orEmpty()) }
    // Keyed on the profile id. A profile that reloads with the same id leaves typed edits alone,
    // while a change of id, such as from null to a loaded id, refills every field.
    var name by remember(profile?.id) { mutableStateOf(profile?.name.orEmpty()) }
    var city by remember(profile?.id) { mutableStateOf(profile?.city.orEmpty()) }
    // sex stays null when the profile has none, and then neither choice button is highlighted.
    var sex by remember(profile?.id) { mutableStateOf(profile?.sex) }
    var birth by remember(profile?.id) { mutableStateOf(profile?.birth.orEmpty()) }
    val context = LocalContext.current
    // The system picker chooses the picture; its bytes go to the controller's upload.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The whole file is read into memory; if the resolver cannot open the URI, bytes is
            // null and no upload starts.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            // When the resolver reports no type, the upload is labelled image/jpeg.
            if (bytes != null) controller.uploadAvatar(bytes, context.contentResolver.getType(uri) ?: "image/jpeg")
        }
    }
    Column(Modifier.fillMaxSize().background(primary)) {
        ScreenTopBar("ویرایش پروفایل", { controller.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the avatar or the text below it launches the same picker, limited to
                // image MIME types.
                Box(Modifier.size(96.dp).clip(CircleShape).tvClickable(CircleShape) { picker.launch("image/*") }, contentAlignment = Alignment.Center) {
                    // A non-null pendingAvatarUrl wins over the profile's avatarUrl.
                    NetworkImage(controller.pendingAvatarUrl ?: profile?.avatarUrl, "تصویر پروفایل", Modifier.size(96.dp), 48.dp, profile?.id ?: "")
                    // The spinner is drawn over the image inside the same circle while
                    // avatarUploading is true.
                    if (controller.avatarUploading) CircularProgressIndicator(color = secondary, strokeWidth = 2.dp)
                }
                Text("تغییر تصویر", color = secondary, fontSize = 12.sp, modifier = Modifier.tvClickable { picker.launch("image/*") })
            }
            if (controller.profileError != null) Text(controller.profileError.orEmpty(), color = Color(0xFFFCA5A5), fontSize = 12.sp)
            ProfileField("نام کاربری", firstName) { firstName = it }
            ProfileField("نام و نام خانوادگی", name) { name = it }
            ProfileField("شهر", city) { city = it }
            ProfileField("تاریخ تولد (yyyy-MM-dd)", birth) { birth = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair holds the value stored in sex and its label; tapping sets sex to that
                // value, and nothing here sets it back to null.
                listOf("male" to "مرد", "female" to "زن").forEach { (value, label) ->
                    Text(
                        label,
                        color = if (sex == value) Color.White else textMain.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp))
                            .background(if (sex == value) secondary else Color.White.copy(alpha = 0.06f))
                            .tvClickable { sex = value }.padding(horizontal = 18.dp, vertical = 8.dp)
                    )
                }
            }
            // Clicks are disabled while profileSaving is true, so a second save cannot start
            // mid-save. birth is sent as null when blank, so "  " becomes null, while the other
            // texts go as typed, empty ones included.
            Box(
                Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp)).background(secondary)
                    .tvClickable(enabled = !controller.profileSaving) { controller.saveProfile(firstName, name, city, sex, birth.ifBlank { null }) },
                contentAlignment = Alignment.Center
            ) {
                // The spinner replaces the label for as long as the save runs.
                if (controller.profileSaving) CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                else Text("ذخیره تغییرات", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Box(Modifier.height(110.dp))
        }
    }
}

/**
 * Stateless single-line field: the caller owns the text and updates it from onChange, so nothing
 * is kept here between recompositions.
 */
@Composable
private fun ProfileField(label: String, value: String, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = textMain.copy(alpha = 0.6f), fontSize = 12.sp)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = textMain, fontSize = 14.sp),
            cursorBrush = SolidColor(secondary),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.06f))
                .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(12.dp)).padding(12.dp)
        )
    }
}
