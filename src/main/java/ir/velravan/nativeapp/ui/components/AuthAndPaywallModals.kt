/*
 * Two modal bottom sheets share the same dark container and open at full height: one invites the
 * user to sign in, the other puts listening or downloading behind a subscription. Each sheet only
 * draws its content and reports taps upward. The filled button calls onLogin or onSubscribe, and
 * the secondary text link calls onDismiss, as does the sheet's own dismiss request. Neither sheet
 * keeps any state beyond the remembered sheet state, so the caller decides when a sheet is
 * composed and reacts to onDismiss. PaywallBenefit is a private row helper used only by the
 * paywall's benefit list.
 */
package ir.velravan.nativeapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.LoginPromptInfo
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain

/**
 * Shows a sign-in prompt whose heading and body come from info.title and info.description, with a
 * fixed circular person badge above them. The bottom text link and the sheet's own dismiss request
 * both go to onDismiss, so the caller cannot tell a deliberate guest choice from a swipe away.
 * Only the filled button reaches onLogin.
 */
@Composable
fun LoginPromptSheet(
    info: LoginPromptInfo,
    onDismiss: () -> Unit,
    onLogin: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF181818)
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .padding(bottom = 34.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(secondary.copy(.14f))
                    .border(1.dp, secondary.copy(.35f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Person,
                    null,
                    Modifier.size(28.dp),
                    tint = secondary
                )
            }

            Text(
                info.title,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Text(
                info.description,
                color = Color.White.copy(.66f),
                fontSize = 13.sp,
                lineHeight = 23.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(4.dp))

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(secondary)
                    .tvClickable(onClick = onLogin),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "ورود یا ثبت نام",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Text(
                "فعلا ادامه به عنوان مهمان",
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .tvClickable(onClick = onDismiss)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White.copy(.55f),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * forDownload only switches the title, description, button label and dismiss label. The lock icon and
 * benefit list stay the same in both modes.
 */
@Composable
fun SubscriptionPaywallSheet(
    onDismiss: () -> Unit,
    onSubscribe: () -> Unit,
    forDownload: Boolean = false,
    canSubscribe: Boolean = true,
) {
    // When canSubscribe is false, the subscribe button is replaced by a plain notice with no click
    // handler, so onSubscribe cannot fire from this sheet. Dismissing still works through both the
    // link and the sheet gesture.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF181818)
    ) {
        // This outer column has no arrangement spacing. Its gaps come only from the explicit 16,
        // 18 and 8 dp Spacers.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                secondary.copy(.24f),
                                Color(0xFF202020)
                            )
                        )
                    )
                    .border(1.dp, secondary.copy(.30f), RoundedCornerShape(22.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(secondary.copy(.18f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Lock,
                        null,
                        Modifier.size(26.dp),
                        tint = secondary
                    )
                }

                Text(
                    if (forDownload) "دانلود فقط با اشتراک پلاس" else "سقف گوش دادن رایگان تمام شد!",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )

                Text(
                    if (forDownload) {
                        "برای دانلود آهنگ‌ها و گوش دادن بدون اینترنت، اشتراک پلاس تهیه کنید. دانلودها در بخش «آهنگ‌های دانلود شده» ذخیره می‌شوند."
                    } else {
                        "برای ادامه پخش نامحدود، دانلود آهنگ‌ها و دسترسی به همه امکانات، اشتراک پلاس تهیه کنید."
                    },
                    color = Color.White.copy(.68f),
                    fontSize = 12.sp,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(16.dp))

            // The benefit rows are fixed and do not depend on forDownload or canSubscribe.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PaywallBenefit("پخش نامحدود آهنگ و پادکست")
                PaywallBenefit("دانلود و پخش آفلاین")
                PaywallBenefit("دسترسی به حالت رانندگی و تایمر خواب")
                PaywallBenefit("کیفیت بالاتر و تجربه بدون محدودیت")
            }

            Spacer(Modifier.height(18.dp))

            // Only this branch references onSubscribe.
            if (canSubscribe) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(secondary)
                        .tvClickable(onClick = onSubscribe),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The 20.dp icon and the 8.dp row gap sit before the label, and the whole
                        // row is centred inside the 52.dp button.
                        Icon(
                            Icons.Filled.WorkspacePremium,
                            null,
                            Modifier.size(20.dp),
                            tint = Color.White
                        )
                        Text(
                            if (forDownload) "مشاهده اشتراک پلاس" else "خرید اشتراک پلاس",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            } else {
                // This notice text is fixed whatever the value of forDownload. Its background and
                // border use secondary at 8% and 22% alpha.
                Text(
                    "برای خرید اشتراک، نسخه موبایل ملودی باکس را نصب کنید.",
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(secondary.copy(.08f))
                        .border(1.dp, secondary.copy(.22f), RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    color = Color.White.copy(.72f),
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(8.dp))

            // The dismiss link fills the full width and carries 10.dp of vertical padding inside
            // tvClickable, so the whole strip is tappable and calls the same onDismiss as the
            // sheet's dismiss request.
            Text(
                if (forDownload) "فعلاً بعداً" else "فعلاً همین‌قدر کافیه",
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .tvClickable(onClick = onDismiss)
                    .padding(vertical = 10.dp),
                color = Color.White.copy(.50f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Draws one check-marked row on a 4% alpha white background with 12.dp rounded corners. Its text
 * uses the theme's textMain colour, unlike the plain white used elsewhere in these sheets.
 */
@Composable
private fun PaywallBenefit(text: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(.04f))
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            Icons.Filled.Check,
            null,
            Modifier.size(17.dp),
            tint = secondary
        )
        // No maxLines is set, so a long label wraps inside the row after the 17.dp icon and the
        // 8.dp gap instead of being cut off.
        Text(
            text,
            color = textMain,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
