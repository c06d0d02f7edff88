// Stand-in for the game platform's pay server: a small HTTP server on 127.0.0.1 (a free port),
// started in-process by the example and the tests. It answers listAppPayPlat, createOrder and
// finishGoogleOrder from the stand-in shop data as {retcode, message, data}, and keeps its orders.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.landaRen.support.http.APIException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class PayServer private constructor(private val server: HttpServer) {

    class Order(
        val orderNo: String,
        val uid: String,
        val goodsId: String,
        val payPlat: String,
        val currency: String,
        val amount: Int,
        val cluster: String?,
        val jwt: String,
    ) {
        @Volatile
        var paid = false

        @Volatile
        var purchaseToken: String? = null

        override fun toString() =
            "Order(orderNo=$orderNo, goods=$goodsId, payPlat=$payPlat, $amount $currency, cluster=$cluster, paid=$paid)"
    }

    private class Refused(val retcode: Int, message: String) : RuntimeException(message)

    private val gson = Gson()
    private val shop = ShopData.load()
    private val orders = ConcurrentHashMap<String, Order>()
    private val nextOrder = AtomicLong(System.currentTimeMillis())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun order(orderNo: String?): Order? = orders[orderNo]

    fun orders(): List<Order> = orders.values.sortedBy { it.orderNo }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange, answer: (JsonObject) -> Any) {
        val reply = JsonObject()
        try {
            val request = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
            reply.addProperty("retcode", 0)
            reply.addProperty("message", "OK")
            reply.add("data", gson.toJsonTree(answer(request)))
        } catch (refused: Refused) {
            reply.addProperty("retcode", refused.retcode)
            reply.addProperty("message", refused.message)
        }
        val body = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun JsonObject.text(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private fun checkToken(request: JsonObject) {
        if (request.text("token").isEmpty()) throw Refused(APIException.TOKEN_INVALID, "Login expired, please log in again")
    }

    private fun listAppPayPlat(request: JsonObject): Any {
        checkToken(request)
        val storeCurrency = request.text("store_currency")
        val plats = shop.product(request.text("goods_id"))?.payPlats.orEmpty().map { plat ->
            mapOf(
                "name" to plat.name,
                "price_tier" to plat.priceTiers.firstOrNull { it.currency == storeCurrency },
            )
        }
        return mapOf("pay_plats" to plats)
    }

    private fun createOrder(request: JsonObject): Any {
        checkToken(request)
        val product = shop.product(request.text("goods_id")) ?: throw Refused(UNKNOWN, "Unknown goods")
        val order = Order(
            orderNo = nextOrder.incrementAndGet().toString(),
            uid = request.text("uid"),
            goodsId = product.goodsId,
            payPlat = request.text("pay_plat"),
            currency = request.text("currency"),
            amount = request.get("amount")?.asInt ?: 0,
            cluster = request.text("cluster").ifEmpty { null },
            jwt = UUID.randomUUID().toString(),
        )
        orders[order.orderNo] = order
        return mapOf(
            "order_no" to order.orderNo,
            "currency" to order.currency,
            "goods_id" to order.goodsId,
            "jwt" to order.jwt,
        )
    }

    private fun finishGoogleOrder(request: JsonObject): Any {
        val order = orders[request.text("order_no")] ?: throw Refused(UNKNOWN, "Unknown order")
        if (order.goodsId != request.text("goods_id")) throw Refused(UNKNOWN, "Goods do not match the order")
        if (request.text("purchase_token").isEmpty()) throw Refused(UNKNOWN, "No purchase token")
        order.purchaseToken = request.text("purchase_token")
        order.paid = true
        return mapOf("order_no" to order.orderNo)
    }

    companion object {
        const val UNKNOWN = -1

        @JvmStatic
        fun start(): PayServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val payServer = PayServer(http)
            http.createContext("/listAppPayPlat") { payServer.handle(it, payServer::listAppPayPlat) }
            http.createContext("/createOrder") { payServer.handle(it, payServer::createOrder) }
            http.createContext("/finishGoogleOrder") { payServer.handle(it, payServer::finishGoogleOrder) }
            http.start()
            return payServer
        }
    }
}
