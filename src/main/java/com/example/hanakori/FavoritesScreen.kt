package com.example.hanakori

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun FavoritesScreen(
    viewModel: HanakoriViewModel,
    onTitleClick: (String) -> Unit,
    onBrowse: () -> Unit,
) {
    Text(stringResource(R.string.favorites_title))
}
