/*
 * Names the player settings panels: the root menu, quality and speed.
 */
package com.example.hanakori

internal enum class PlayerSettingsPanel { Root, Quality, Speed }
