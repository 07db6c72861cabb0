/*
 * Four constants whose ordinals follow declaration order, from Back at 0 to Play at 3.
 */
package com.example.hanakori

internal enum class TvPlayerRevealTarget {
    Back,
    Settings,
    Progress,
    Play,
}
