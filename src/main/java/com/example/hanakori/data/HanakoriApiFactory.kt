/*
 * Wires the HTTP stack behind the API. create takes a cookie jar and a CSRF store from
 * buildHttpState and installs both in one OkHttp client. It returns them next to the API, so
 * callers share the state the requests use.
 */
package com.example.hanakori.data

import android.content.Context
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HanakoriApiFactory {
    /**
     * Maps camelCase properties to snake_case JSON keys, e.g. a property dubbingSlug reads the key
     * dubbing_slug.
     */
    private val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    fun create(context: Context, baseUrl: String): HanakoriApiClient {
        val (cookieJar, csrfStore) = buildHttpState(context)
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .cookieJar(cookieJar)
            .addInterceptor(CsrfTokenInterceptor(csrfStore))
            .addInterceptor(logging)
            .build()
        val api = Retrofit.Builder()
            .baseUrl(baseUrl.ensureTrailingSlash())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(HanakoriApi::class.java)
        return HanakoriApiClient(api = api, httpClient = client, cookieJar = cookieJar, csrfStore = csrfStore)
    }
}
