package com.quarebex.myactivitypub

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.rules.ExternalResource
import java.net.ServerSocket

/** Runs stubs/mastodon/MastodonStub.java on a free port for one test. */
class StubServer : ExternalResource() {
    private lateinit var process: Process
    lateinit var instance: String
    private val client = OkHttpClient.Builder().followRedirects(false).build()

    override fun before() {
        val port = ServerSocket(0).use { it.localPort }
        process = ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "stubs/mastodon/MastodonStub.java", "$port", "target/server.p12"
        ).redirectErrorStream(true).start()
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.contains("listening") == true) { "the stub did not start: $line" }
        instance = "localhost:$port"
    }

    public override fun after() {
        process.destroy()
        process.waitFor()
    }

    /** The browser's part: the redirect that the authorize URL answers with. */
    fun authorize(url: String): String =
        client.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }

    /** A raw call with the app's token, as another client of the same account would make it. */
    fun call(token: String, path: String, form: Map<String, String>? = null): String {
        val request = Request.Builder().url("https://$instance/$path").header("Authorization", "Bearer $token")
        form?.let { request.post(FormBody.Builder().apply { it.forEach { (k, v) -> add(k, v) } }.build()) }
        return client.newCall(request.build()).execute().use { it.body!!.string() }
    }
}
