package com.example.hanakori

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun TitleScreen(
    slug: String,
    viewModel: HanakoriViewModel,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onWatch: () -> Unit,
    onPlay: (Int) -> Unit,
) {
    Text(stringResource(R.string.title_screen_title))
}
