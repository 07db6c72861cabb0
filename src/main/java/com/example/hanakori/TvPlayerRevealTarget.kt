package com.example.hanakori

/**
 * Declaration order fixes each entry's ordinal and the order of entries.
 */
private enum class TvPlayerRevealTarget {
    Back,
    Settings,
    Progress,
    Play,
}
