package com.example.hanakori

/**
 * The two levels a player adjustment can change.
 */
private enum class PlayerAdjustmentTarget { Brightness, Volume }
