/*
 * Gson type token capturing Map<String, PlaybackProgress> so deserialization keeps its generic
 * value types.
 */
package com.example.hanakori

import com.example.hanakori.data.PlaybackProgress
import com.google.gson.reflect.TypeToken

internal class ProgressMapType : TypeToken<Map<String, PlaybackProgress>>()
