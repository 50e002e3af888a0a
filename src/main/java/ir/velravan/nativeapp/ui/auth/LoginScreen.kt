/*
 * Runs the first step of sign-in: the user types a phone number, and either the Continue box or
 * the keyboard's Done key passes it to controller.requestOtp. A separate link calls
 * continueAsGuest instead. The only controller state read back is isLoading, which blocks all
 * three actions and swaps the Continue label for a spinner. LocalTvMode decides the layout: on TV
 * the column is centred and narrower, and the illustration is dropped.
 */
package ir.velravan.nativeapp.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.R
import ir.velravan.nativeapp.ui.components.LocalTvMode
import ir.velravan.nativeapp.ui.components.tvClickable
import ir.velravan.nativeapp.ui.theme.neutral700
import ir.velravan.nativeapp.ui.theme.primary
import ir.velravan.nativeapp.ui.theme.secondary
import ir.velravan.nativeapp.ui.theme.textMain
import ir.velravan.nativeapp.ui.theme.yekan

/**
 * Number entry step of login. Continue hands the raw text to the controller, which checks it and
 * sends the code; the guest link enters the app without an account.
 */
@Composable
fun LoginScreen(controller: AppController) {
    // rememberSaveable keeps the typed number across configuration changes such as rotation. It
    // starts empty, which shows the placeholder.
    var mobile by rememberSaveable { mutableStateOf("") }
    val isTv = LocalTvMode.current
    // On TV the content is centred and limited to a narrower width, as on the code step.
    Box(Modifier.fillMaxSize().background(primary), contentAlignment = if (isTv) Alignment.Center else Alignment.TopStart) {
        // widthIn comes before fillMaxWidth, so the column fills the width only up to the cap. For
        // example, on a 1920dp-wide TV it is 620dp wide and the Box centres it. The inset and
        // imePadding modifiers come before verticalScroll, so the keyboard shrinks the scroll area
        // and the field and button can be scrolled into view above it.
        Column(
            Modifier.fillMaxHeight()
                .widthIn(max = if (isTv) 620.dp else 1080.dp)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.logo), "logo", Modifier.height(44.dp), contentScale = ContentScale.Fit)
            // Leaving out the 215dp illustration on TV keeps the field and button within the
            // shorter, centred layout.
            if (!isTv) {
                Image(
                    painter = painterResource(R.drawable.login_art),
                    contentDescription = "login visual",
                    modifier = Modifier.fillMaxWidth().height(215.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            Text("ورود یا ثبت نام", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("شماره موبایل خود را وارد کنید تا کد تایید برایتان ارسال شود.", color = neutral700, fontSize = 14.sp, textAlign = TextAlign.Center)
            // onValueChange keeps at most 14 characters; pasted text longer than that keeps its
            // first 14. Only the length is limited here, so the text reaches requestOtp as typed.
            // The Done action checks isLoading itself, because keyboard actions are not covered by
            // the button's enabled flag.
            BasicTextField(
                value = mobile,
                onValueChange = { mobile = it.take(14) },
                modifier = Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(12.dp))
                    .border(1.dp, secondary, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 12.dp),
                textStyle = TextStyle(color = textMain, fontSize = 18.sp, textAlign = TextAlign.Center, fontFamily = yekan),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (!controller.isLoading) controller.requestOtp(mobile) }),
                singleLine = true,
                cursorBrush = SolidColor(secondary),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.Center) {
                        // The placeholder is drawn behind the field only while the text is empty.
                        // inner() must still be called, or the editable text and cursor are not
                        // drawn.
                        if (mobile.isEmpty()) Text("09xxxxxxxxx", color = Color.White.copy(alpha = 0.3f), fontSize = 18.sp)
                        inner()
                    }
                },
            )
            // enabled = !isLoading stops a second request from starting while one is pending.
            Box(
                Modifier.fillMaxWidth().height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(secondary)
                    .tvClickable(enabled = !controller.isLoading) { controller.requestOtp(mobile) },
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the label inside the same fixed 48dp box, so the layout
                // does not shift while loading.
                if (controller.isLoading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("ادامه", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            // The guest link is disabled under the same isLoading flag, so it cannot be used while
            // an OTP request is pending.
            Text(
                "ادامه به عنوان مهمان",
                Modifier.clip(RoundedCornerShape(12.dp)).tvClickable(enabled = !controller.isLoading) { controller.continueAsGuest() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = neutral700, fontSize = 14.sp,
            )
        }
    }
}
