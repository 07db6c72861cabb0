/*
 * Runs sign-in in one of two modes chosen by rememberIsTelevision. On a TV it asks the view model
 * to start a pairing session and shows the returned pairing URL as a QR code. On other devices it
 * opens an auth URL from the view model in an outside app or browser. In both modes the screen
 * never marks the user signed in itself: it watches viewModel.viewerSession.authenticated and
 * calls onDone once that is true. Leaving the TV screen cancels pairing, and a failed manual phone
 * launch is reported through a snackbar.
 */
package com.example.hanakori

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.hanakori.data.TvAuthStartResponse
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.launch

/**
 * Hosts both modes. onBack comes only from the top bar button. onDone fires from the session
 * effect below, and can fire on first composition if the session is already authenticated.
 */
@Composable
fun AuthScreen(
    viewModel: HanakoriViewModel,
    onDone: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val isTelevision = rememberIsTelevision()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The URL is built only off-TV and rebuilt only when baseUrl or the mode changes; on a TV it
    // stays an empty string that nothing parses.
    val authUrl = remember(viewModel.baseUrl, isTelevision) {
        if (isTelevision) "" else viewModel.createMobileAuthStartUrl()
    }
    val authenticated = viewModel.viewerSession.authenticated

    // Keyed on the value read during composition, so the effect restarts each time it flips;
    // reading the session again inside means onDone runs only when it is true at launch.
    LaunchedEffect(authenticated) {
        if (viewModel.viewerSession.authenticated) {
            onDone()
        }
    }

    // Runs on entry and again whenever the mode or URL changes, and only while signed out: on a TV
    // it starts pairing, on a phone it opens external sign-in at once without waiting for a tap.
    // The Boolean result is ignored here, so a failed automatic launch shows nothing; only the
    // button reports failure.
    LaunchedEffect(isTelevision, authUrl) {
        if (!viewModel.viewerSession.authenticated) {
            if (isTelevision) {
                RemoteCrashReporter.breadcrumb("tv_auth_pairing_start")
                viewModel.startTvAuthPairing()
            } else {
                RemoteCrashReporter.breadcrumb("phone_auth_external_launch")
                launchExternalVkAuth(context, authUrl)
            }
        }
    }

    // onDispose captures the mode of its own run, so leaving the screen or a change of mode
    // cancels pairing started on a TV; on a phone it does nothing.
    DisposableEffect(isTelevision) {
        onDispose {
            if (isTelevision) {
                viewModel.cancelTvAuthPairing()
            }
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = stringResource(
                            if (isTelevision) R.string.auth_tv_title else R.string.auth_web_title
                        )
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.tvFocusHighlight(CircleShape)
                    ) {
                        authBackIcon()
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (isTelevision) {
            // Retry reuses startTvAuthPairing, so it requests a fresh pairing and, through
            // tvAuthState, a new QR code.
            TvAuthContent(
                state = viewModel.tvAuthState,
                onRetry = viewModel::startTvAuthPairing,
                modifier = Modifier.padding(padding)
            )
        } else {
            // showSnackbar suspends until the snackbar is dismissed, so it runs in the screen's
            // coroutine scope; the message is read from context because this callback runs outside
            // composition.
            PhoneAuthContent(
                authUrl = authUrl,
                onLaunchFailed = {
                    scope.launch {
                        snackbarHostState.showSnackbar(
                            context.getString(R.string.auth_open_vk_error)
                        )
                    }
                },
                modifier = Modifier.padding(padding)
            )
        }
    }
}

/**
 * Renders one layout per tvAuthState value: Idle and Loading share the spinner, Data shows the QR
 * code beside instructions, and Error shows the message text, each of the last two with a button
 * that calls onRetry.
 */
@Composable
private fun TvAuthContent(
    state: AsyncState<TvAuthStartResponse>,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 48.dp, vertical = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(44.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        when (state) {
            AsyncState.Idle, AsyncState.Loading -> {
                CircularProgressIndicator(modifier = Modifier.size(56.dp))
                Text(
                    text = stringResource(R.string.auth_tv_loading),
                    style = MaterialTheme.typography.headlineSmall
                )
            }

            is AsyncState.Data -> {
                // Encodes pairingUrl as given; a new URL from a retry changes the remember key in
                // QrCode and rebuilds the bitmap.
                QrCode(state.value.pairingUrl)
                Column(
                    modifier = Modifier.widthIn(max = 520.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    Text(
                        text = stringResource(R.string.auth_tv_scan_title),
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Text(
                        text = stringResource(R.string.auth_tv_scan_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        text = stringResource(R.string.auth_tv_waiting),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Lets the user request a new pairing while a code is still on screen.
                    Button(
                        onClick = onRetry,
                        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp))
                    ) {
                        authPairingRetryButtonText()
                    }
                }
            }

            is AsyncState.Error -> {
                Column(
                    modifier = Modifier.widthIn(max = 520.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    Text(
                        text = state.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Button(
                        onClick = onRetry,
                        modifier = Modifier.tvFocusHighlight(RoundedCornerShape(20.dp))
                    ) {
                        authRetryButtonText()
                    }
                }
            }
        }
    }
}

/**
 * Draws the code on a white surface so the dark modules keep contrast whatever the theme colours
 * are; the 320 dp box less 14 dp padding per side leaves 292 dp for the image.
 */
@Composable
private fun QrCode(value: String) {
    // Encoding and filling 768 by 768 pixels is costly, so the bitmap is kept across
    // recompositions and rebuilt only when value changes.
    val bitmap = remember(value) { createQrBitmap(value) }
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Color.White
    ) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = stringResource(R.string.auth_tv_scan_title),
            modifier = Modifier
                .size(320.dp)
                .padding(14.dp)
        )
    }
}

/**
 * Unlike the automatic launch in AuthScreen, this button passes a false result from
 * launchExternalVkAuth to onLaunchFailed, so a tap that opens nothing shows a message.
 */
@Composable
private fun PhoneAuthContent(
    authUrl: String,
    onLaunchFailed: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = stringResource(R.string.auth_web_hint),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge
        )

        Text(
            text = stringResource(R.string.auth_open_vk_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        Button(
            onClick = {
                val launched = launchExternalVkAuth(context, authUrl)
                if (!launched) {
                    onLaunchFailed()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .tvFocusHighlight(RoundedCornerShape(20.dp))
        ) {
            authOpenVkButtonText()
        }
    }
}

/**
 * Encodes value as a square 768-pixel QR matrix and copies it into an ARGB bitmap, one pixel per
 * matrix cell; an exception thrown by the encoder is not caught here and reaches the caller.
 */
private fun createQrBitmap(value: String): Bitmap {
    RemoteCrashReporter.breadcrumb("tv_auth_qr_create")
    // MARGIN 1 asks the encoder for a quiet zone one module wide around the code.
    val matrix = QRCodeWriter().encode(
        value,
        BarcodeFormat.QR_CODE,
        768,
        768,
        mapOf(EncodeHintType.MARGIN to 1)
    )
    // Row-major buffer: pixel (x, y) sits at y * 768 + x, so (5, 2) lands at index 1541.
    val pixels = IntArray(768 * 768)
    for (y in 0 until 768) {
        val offset = y * 768
        for (x in 0 until 768) {
            // A set cell becomes opaque black and an unset one opaque white.
            pixels[offset + x] = if (matrix.get(x, y)) Color.Black.toArgb() else Color.White.toArgb()
        }
    }
    // setPixels uses stride 768, the buffer's row length, from offset 0 over the whole 768 by 768
    // area.
    return Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, 768, 0, 0, 768, 768)
    }
}

// Tries the VK apps first, then falls back to any browsable handler.
private fun launchExternalVkAuth(context: Context, authUrl: String): Boolean {
    // Every intent below shares this parsed URI, first limited to one package, then unrestricted.
    val uri = Uri.parse(authUrl)
    val vkPackages = listOf(
        "com.vkontakte.android",
        "com.vk.id"
    )

    // Packages are tried in list order. The first that resolves and starts returns true and ends
    // the function. A package that is missing or fails to start moves on to the next.
    vkPackages.forEach { packageName ->
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            `package` = packageName
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        // resolveActivity returns null when no activity in that package takes the intent, which
        // skips the start attempt for that package.
        if (intent.resolveActivity(context.packageManager) != null && tryStartActivity(context, intent)) {
            return true
        }
    }

    // The fallback has no package and no resolve check, so any browsable handler may take it; if
    // none exists, tryStartActivity catches the failure and the function returns false.
    val genericIntent = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    return tryStartActivity(context, genericIntent)
}

/**
 * Turns a launch failure into false: any RuntimeException, such as ActivityNotFoundException when
 * nothing handles the intent, is caught, while other throwables still propagate.
 */
private fun tryStartActivity(context: Context, intent: Intent): Boolean {
    return try {
        context.startActivity(intent)
        true
    } catch (_: RuntimeException) {
        false
    }
}
