/*
 * Stand-in for the update server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * serves a folder of APK files named NAME-VERSIONCODE-VERSIONNAME.apk (e.g. braleria-3-1.0.3.apk).
 * GET /latest answers {"versionCode", "versionName", "url"} for the highest versionCode present;
 * GET /apk/FILE serves that file's bytes. Point the app at it with -Dupdate.url=<updateUrl>.
 * Run: java -cp … ru.braleria.stubs.UpdateServerKt FOLDER [PORT] (see README).
 */
package ru.braleria.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(private val folder: File, port: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val updateUrl: String get() = "http://127.0.0.1:${server.address.port}/latest"

    init {
        server.createContext("/latest") { ex ->
            val newest = folder.listFiles().orEmpty().mapNotNull { f -> APK.matchEntire(f.name)?.let { f to it } }
                .maxByOrNull { it.second.groupValues[1].toLong() }
            if (newest == null) {
                send(ex, 404, "no APK in ${folder.name}".toByteArray(), "text/plain")
            } else {
                val (file, m) = newest
                val json = """{"versionCode": ${m.groupValues[1]}, "versionName": "${m.groupValues[2]}", "url": "/apk/${file.name}"}"""
                send(ex, 200, json.toByteArray(), "application/json")
            }
        }
        server.createContext("/apk/") { ex ->
            val file = File(folder, ex.requestURI.path.removePrefix("/apk/"))
            if (file.parentFile == folder && file.isFile) {
                send(ex, 200, file.readBytes(), "application/vnd.android.package-archive")
            } else {
                send(ex, 404, "not found".toByteArray(), "text/plain")
            }
        }
        server.start()
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    private companion object {
        val APK = Regex("""^.+?-(\d+)-(.+)\.apk$""")
    }
}

fun main(args: Array<String>) {
    val server = UpdateServer(File(args[0]).absoluteFile, args.getOrNull(1)?.toInt() ?: 0)
    println("update.url=${server.updateUrl}")
    Thread.currentThread().join()
}
