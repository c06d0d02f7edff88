// Stand-in for the maker's network client: POSTs the request data as JSON to <base>/<urlId>, the
// base being the setting "net_base_url" of ConfigCenter; the reply is {retcode, message, data}
// and a retcode other than 0 throws APIException.
package com.mihoyo.combo.common

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.landaRen.support.http.APIException
import com.mihoyo.combo.config.ConfigCenter
import java.net.HttpURLConnection
import java.net.URL

class ComboNetClient private constructor() {

    fun requestWithUrlId(urlId: String): Request = Request(urlId)

    class Request(private val urlId: String) {
        private var requestData: Map<String, Any?> = emptyMap()

        fun setRequestData(data: Map<String, Any?>) {
            requestData = data
        }

        fun withRequestConfig(config: Request.() -> Unit): Request = apply(config)

        fun <T> newCall(type: Class<T>): Call<T> = Call(urlId, requestData, type)
    }

    class Call<T>(private val urlId: String, private val requestData: Map<String, Any?>, private val type: Class<T>) {
        fun execute(): T {
            val base = ConfigCenter.prodConfig().config[BASE_URL_KEY]
                ?: throw IllegalStateException("$BASE_URL_KEY is not set")
            val connection = URL("$base/$urlId").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(gson.toJson(requestData).toByteArray()) }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val reply = gson.fromJson(body, JsonObject::class.java)
                val retcode = reply.get("retcode").asInt
                if (retcode != 0) {
                    throw APIException(retcode, reply.get("message")?.asString)
                }
                return gson.fromJson(reply.get("data"), type)
            } finally {
                connection.disconnect()
            }
        }
    }

    companion object {
        const val BASE_URL_KEY = "net_base_url"
        private val gson = Gson()
        private val instance = ComboNetClient()

        @JvmStatic
        fun default(): ComboNetClient = instance
    }
}
