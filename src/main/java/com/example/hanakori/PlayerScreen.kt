package com.example.hanakori

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun PlayerScreen(
    episodeId: Int,
    viewModel: HanakoriViewModel,
    onBack: () -> Unit,
    onTitleClick: (String) -> Unit,
    onPlay: (Int) -> Unit,
) {
    Text(stringResource(R.string.player_title))
}
