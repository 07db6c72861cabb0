package com.example.hanakori

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun ProfileScreen(
    viewModel: HanakoriViewModel,
    onSignIn: () -> Unit,
) {
    Text(stringResource(R.string.profile_title))
}
