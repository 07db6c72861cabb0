/*
 * Renders the profile tab as a vertical list: a title header, then either a card for the signed-in
 * user or a sign-in hint with a button. Session, favourite and progress data are read from
 * HanakoriViewModel. Starting sign-in is left to the caller through onSignIn. Which branch is
 * shown depends on the session being authenticated and also having a user.
 */
package com.example.hanakori

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.hanakori.ui.theme.ColorTokens

@Composable
fun ProfileScreen(
    viewModel: HanakoriViewModel,
    onSignIn: () -> Unit,
) {
    // The session and its user are read once per composition, so the branch choice and the card
    // both use the same snapshot of the viewer.
    val session = viewModel.viewerSession
    val user = session.user
    // Root tabs draw on the app backdrop, not on a Surface, so the content colour is set here.
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
        // Every item is given a fixed key, so the list can tell the header, user card, hint and
        // button apart when the branch flips between signed-in and signed-out.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item(key = "header") {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = stringResource(R.string.profile_title),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = stringResource(R.string.profile_subtitle),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Both checks must pass for the user card to appear; an authenticated session whose
            // user is null still falls through to the sign-in hint and button, which also lets
            // user be used as non-null inside the card.
            if (session.authenticated && user != null) {
                item(key = "user") {
                    SettingsPanelSurface {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A blank avatar string is turned into null rather than passed as an
                            // empty model, so the surfaceLift-coloured circle behind the clipped
                            // image stays as the visible backdrop.
                            AsyncImage(
                                model = user.avatar.ifBlank { null },
                                contentDescription = user.nickname,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(CircleShape)
                                    .background(ColorTokens.surfaceLift, CircleShape),
                            )
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(
                                    text = user.nickname,
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // The two counts are plain collection sizes: with 3 favourite
                                // slugs and 5 progress entries, the string resource receives 3 and
                                // 5 as its format arguments.
                                Text(
                                    text = stringResource(
                                        R.string.state_favorites_progress,
                                        viewModel.favoriteSlugs.size,
                                        viewModel.progressMap.size,
                                    ),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            } else {
                // The hint's content is passed in as an existing composable lambda instead of an
                // inline block.
                item(key = "hint", content = signInHintItem)
                item(key = "sign_in") {
                    // The button only forwards the tap to onSignIn; the TV focus highlight uses a
                    // 20dp rounded shape across the full width.
                    Button(
                        onClick = onSignIn,
                        modifier = Modifier
                            .fillMaxWidth()
                            .tvFocusHighlight(RoundedCornerShape(20.dp)),
                    ) {
                        Text(stringResource(R.string.settings_login))
                    }
                }
            }
        }
    }
}
