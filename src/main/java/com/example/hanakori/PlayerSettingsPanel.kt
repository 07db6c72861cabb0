package com.example.hanakori

/**
 * Player settings panels; only one is shown at a time.
 */
private enum class PlayerSettingsPanel { Root, Quality, Speed }
