package com.example.hanakori

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun CatalogScreen(
    viewModel: HanakoriViewModel,
    onTitleClick: (String) -> Unit,
) {
    Text(stringResource(R.string.catalog_title))
}
