/*
 * Names the two player values an adjustment can target: brightness or volume.
 */
package com.example.hanakori

internal enum class PlayerAdjustmentTarget { Brightness, Volume }
