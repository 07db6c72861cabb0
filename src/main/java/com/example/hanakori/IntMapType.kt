/*
 * Gson type token capturing Map<String, Int> so deserialization keeps its generic types.
 */
package com.example.hanakori

import com.google.gson.reflect.TypeToken

internal class IntMapType : TypeToken<Map<String, Int>>()
