/*
 * Gson type token capturing Map<String, String> for generic map deserialization.
 */
package com.example.hanakori

import com.google.gson.reflect.TypeToken

internal class StringMapType : TypeToken<Map<String, String>>()
