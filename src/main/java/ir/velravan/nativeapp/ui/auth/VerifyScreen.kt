/*
 * Shows the one-time-code entry screen, or a device-limit picker in its place whenever the
 * controller reports active sessions, and passes the user's input back to AppController.
 * VerifyScreen keeps the code as one single-character string per box, moves focus between boxes,
 * counts down the resend delay and submits once every box is filled. OtpBox handles a single box
 * and reports deletions and backspace presses upward so the parent can move focus back.
 * SessionLimitScreen collects the device ids to sign out and calls verifyOtp with an empty code
 * and that list.
 */
package ir.velravan.nativeapp.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.R
import ir.velravan.nativeapp.data.SessionLimitDevice
import ir.velravan.nativeapp.ui.components.LocalTvMode
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.neutral500
import ir.velravan.nativeapp.ui.theme.neutral700
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.secondaryDark
import ir.velravan.nativeapp.ui.theme.textMain
import ir.velravan.nativeapp.ui.theme.yekan
import kotlinx.coroutines.delay

/**
 * The back gesture is registered before the early return, so it calls editMobile from both the
 * code form and the session-limit picker.
 */
@Composable
fun VerifyScreen(controller: AppController) {
    val sessionDevices = controller.activeSessions
    BackHandler { controller.editMobile() }

    // A non-null session list replaces the whole form, and none of the code state below is created
    // while it is shown.
    if (sessionDevices != null) {
        SessionLimitScreen(controller, sessionDevices)
        return
    }

    // Holds one digit or an empty string per box; it is remembered but not saved, so typed digits
    // are lost when the activity is recreated, while the countdown survives.
    val otp = remember { mutableStateListOf("", "", "", "", "") }
    // The countdown is in seconds and uses rememberSaveable so a rotation does not restart the
    // resend delay.
    var timer by rememberSaveable { mutableIntStateOf(AppController.OTP_RESEND_SECONDS) }
    // Holds one focus requester per box, indexed the same way as otp, so a box's index selects
    // both its value and its focus target.
    val requesters = remember { List(AppController.OTP_LENGTH) { FocusRequester() } }
    val isTv = LocalTvMode.current
    // True only when no box is blank; this gates the submit button and the automatic submission
    // below.
    val isComplete = otp.all { it.isNotBlank() }
    // Formats seconds as minutes and zero-padded seconds, for example 75 gives "1:15" and 5 gives
    // "0:05".
    val timerText = "${timer / 60}:" + (timer % 60).toString().padStart(2, '0')

    // Focuses the first box once, on the first composition.
    LaunchedEffect(Unit) { requesters.first().requestFocus() }
    // Each decrement changes the key and restarts this effect, which forms a once-per-second
    // countdown that stops at zero; setting timer again on resend starts the chain over.
    LaunchedEffect(timer) {
        if (timer > 0) {
            delay(1_000)
            timer--
        }
    }
    // Runs each time completeness flips, so it submits once when the last box is filled and again
    // only after a box is cleared and refilled. The session check avoids submitting while the
    // limit picker is active.
    LaunchedEffect(isComplete) {
        if (isComplete && controller.activeSessions == null) controller.verifyOtp(otp.joinToString(""))
    }

    // On TV the column is centred and capped at 620dp with no artwork; on other devices it starts
    // at the top-left and is capped at 1080dp.
    Box(Modifier.fillMaxSize().background(primary), contentAlignment = if (isTv) Alignment.Center else Alignment.TopStart) {
        Column(
            Modifier.fillMaxHeight()
                .widthIn(max = if (isTv) 620.dp else 1080.dp)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
        ) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (!isTv) {
                    Image(
                        painter = painterResource(R.drawable.login_art),
                        contentDescription = "otp visual",
                        modifier = Modifier.fillMaxWidth().height(215.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                Text("کد تایید به شماره موبایل زیر ارسال شد", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Text(controller.pendingMobile ?: "---", color = neutral700, fontSize = 16.sp)
                Row(Modifier.tvClickable { controller.editMobile() }, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Edit, null, modifier = Modifier.size(15.dp), tint = neutral700)
                    Text("ویرایش شماره", color = neutral700, fontSize = 16.sp)
                }

                // Forces left-to-right order so the first digit stays in the leftmost box even
                // though the surrounding text is right-to-left.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                        repeat(AppController.OTP_LENGTH) { index ->
                            OtpBox(
                                value = otp[index],
                                requester = requesters[index],
                                onValueChange = { raw ->
                                    val digits = raw.filter(Char::isDigit)
                                    if (digits.isEmpty()) otp[index] = "" else {
                                        // Keeps only the newest digit, so typing "7" into a box
                                        // holding "3" gives raw "37" and stores "7"; a pasted
                                        // "12345" also leaves just "5" in this box. Non-digit
                                        // input filters to empty and clears the box.
                                        otp[index] = digits.last().toString()
                                        // Focus moves forward only from indices 0 to 3, so a digit
                                        // entered in the last box leaves focus in place.
                                        if (index < 4) requesters[index + 1].requestFocus()
                                    }
                                },
                                onBackspace = { if (index > 0) requesters[index - 1].requestFocus() },
                            )
                        }
                    }
                }

                // While time remains only the countdown text is shown; the clickable resend link
                // appears once timer reaches zero and is disabled while the controller is loading.
                if (timer > 0) Text("ارسال مجدد کد ($timerText)", color = neutral700, fontSize = 14.sp) else Text(
                    "ارسال مجدد کد تایید",
                    modifier = Modifier.tvClickable(enabled = !controller.isLoading) {
                        // Clears every box before resending, which also makes isComplete false so
                        // the next full code can submit automatically again.
                        otp.indices.forEach { otp[it] = "" }
                        timer = AppController.OTP_RESEND_SECONDS
                        controller.resendOtp()
                        requesters.first().requestFocus()
                    },
                    color = secondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            Spacer(Modifier.height(86.dp))
            // Manual submit is enabled only with every box filled and no request in flight; while
            // loading, a spinner replaces the label.
            Box(
                Modifier.fillMaxWidth().height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isComplete) secondary else secondaryDark)
                    .tvClickable(enabled = isComplete && !controller.isLoading) { controller.verifyOtp(otp.joinToString("")) },
                contentAlignment = Alignment.Center,
            ) {
                if (controller.isLoading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("تایید", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Draws one 50dp box that turns filled once it holds a non-blank value, and turns edits and
 * backspace presses into the two callbacks the parent uses for storage and focus.
 */
@Composable
private fun OtpBox(value: String, requester: FocusRequester, onValueChange: (String) -> Unit, onBackspace: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier.size(50.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (value.isNotBlank()) secondary else Color.Transparent)
            .border(1.dp, secondary, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // If the field had text and now reports an empty string, the deletion clears the value and
        // also moves focus back; any other text goes to the parent unchanged for digit filtering.
        BasicTextField(
            value = value,
            onValueChange = { raw ->
                if (raw.isEmpty() && value.isNotEmpty()) { onValueChange(""); onBackspace() } else onValueChange(raw)
            },
            // An empty box reports no value change, so its backspace key is forwarded from here.
            modifier = Modifier.fillMaxWidth().focusRequester(requester)
                .onPreviewKeyEvent { if (it.key == Key.Backspace && it.type == KeyEventType.KeyDown && value.isEmpty()) onBackspace(); false },
            textStyle = TextStyle(color = if (value.isNotBlank()) primary else textMain, fontSize = 32.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, fontFamily = yekan),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(secondary),
            interactionSource = source,
        )
    }
}

/**
 * The user must choose all but one of the listed sessions before continuing, and can instead go
 * back to edit the number.
 */
@Composable
private fun SessionLimitScreen(controller: AppController, list: List<SessionLimitDevice>) {
    // Needs the list size minus one, clamped at zero: three devices need two picks, while one or
    // zero devices give zero, which leaves the confirm button permanently disabled.
    val maxToLogout = maxOf(0, list.size - 1)
    // Holds selected device ids; because entries are matched by id, devices that share an id are
    // checked and unchecked together.
    val selected = remember { mutableStateListOf<String>() }
    Box(Modifier.fillMaxSize().background(primary), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).windowInsetsPadding(WindowInsets.navigationBars).padding(horizontal = 20.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("محدودیت تعداد دستگاه", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The count in the sentence falls back to the singular wording whenever
                // maxToLogout is 0 or 1.
                Text("حداکثر ۲ دستگاه می‌توانند همزمان وارد حساب شوند. برای ورود از این دستگاه، ${if (maxToLogout <= 1) "۱ نشست" else "$maxToLogout نشست"} را برای خروج انتخاب کنید.", color = neutral500, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 24.sp)
                Text("انتخاب‌شده: ${selected.size} از $maxToLogout", color = neutral500, fontSize = 12.sp)
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                list.forEach { device ->
                    val checked = device.id in selected
                    // Once the quota is reached, unchecked rows are disabled so the user can only
                    // uncheck; checked rows stay clickable at all times.
                    val disabled = !checked && selected.size >= maxToLogout
                    // The click handler checks the size limit again before adding, so a selection
                    // can never exceed maxToLogout even if the enabled flag is stale.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = if (checked) .09f else .05f)).border(1.dp, if (checked) secondary.copy(alpha = .55f) else Color.White.copy(alpha = .1f), RoundedCornerShape(16.dp)).tvClickable(enabled = !disabled) { if (checked) selected.remove(device.id) else if (selected.size < maxToLogout) selected.add(device.id) }.padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.PhoneAndroid, null, modifier = Modifier.size(24.dp), tint = secondary)
                        Column(Modifier.weight(1f)) {
                            Text(device.title, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(device.subtitle, color = textMain.copy(alpha = .45f), fontSize = 11.sp)
                        }
                        Box(Modifier.size(22.dp).clip(CircleShape).background(if (checked) secondary else Color.Transparent).border(1.dp, if (checked) secondary else Color.White.copy(alpha = .25f), CircleShape))
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Confirm is enabled only when exactly maxToLogout ids are chosen, that count is
                // positive and nothing is loading; it passes an empty code with a copy of the
                // selected ids.
                Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp)).background(if (selected.size == maxToLogout && maxToLogout > 0) secondary else secondaryDark).tvClickable(enabled = selected.size == maxToLogout && maxToLogout > 0 && !controller.isLoading) { controller.verifyOtp("", selected.toList()) }, contentAlignment = Alignment.Center) {
                    Text("خروج از نشست‌های انتخاب‌شده و ادامه ورود", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // Returns to number entry by calling editMobile, the same call the back handler
                // makes.
                Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = .05f)).border(1.dp, Color.White.copy(alpha = .12f), RoundedCornerShape(12.dp)).tvClickable { controller.editMobile() }, contentAlignment = Alignment.Center) {
                    Text("بازگشت و ویرایش شماره", color = textMain.copy(alpha = .7f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
