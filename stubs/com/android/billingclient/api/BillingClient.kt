// Stand-in for the Google Play Billing library (not served by the registries): only the classes
// and members the SDK calls, in the library's shapes. Products come from the stand-in shop data.
// Every purchase answers unpaid (user canceled) unless a test's own call to allowNextPurchase()
// lets the next one go through; a paid purchase gets a generated order id and token, and consume
// accepts only a token it handed out and has not consumed yet. Results arrive on the main Looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import standin.ShopData
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient = BillingClient(listener ?: throw IllegalArgumentException("listener is required"))
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var isReady = false
        private set

    /**
     * This always reports OK on the main Looper without connecting to anything. The library binds
     * to the Play Store's billing service and can report failures such as SERVICE_UNAVAILABLE. Its
     * state listener also has onBillingServiceDisconnected for a dropped link, which this listener
     * type lacks.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        mainHandler.post {
            isReady = true
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""))
        }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
        val found = params.productList.mapNotNull { query ->
            shop.product(query.productId)?.let { ProductDetails(it, query.productType) }
        }
        mainHandler.post { responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found) }
    }

    /**
     * isReady is never checked here, whereas the library answers SERVICE_DISCONNECTED when the
     * client is not connected. No purchase screen is shown either; the activity only supplies the
     * package name.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.productDetailsParamsList.firstOrNull()?.productDetails
            ?: return result(BillingResponseCode.DEVELOPER_ERROR, "no product details")
        val paid = consumeAllowance()
        mainHandler.post {
            if (paid) {
                val token = UUID.randomUUID().toString()
                synchronized(ownedTokens) { ownedTokens.add(token) }
                val json = JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID().toString().take(18))
                    .put("packageName", activity.packageName)
                    .put("productIds", JSONArray().put(details.productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", token)
                // The signature is left empty. The library passes a signature over originalJson
                // that can be verified with the app's public license key.
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), listOf(Purchase(json.toString(), "")))
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null)
            }
        }
        return result(BillingResponseCode.OK, "")
    }

    fun consumeAsync(params: ConsumeParams, consumeListener: ConsumeResponseListener) {
        val owned = synchronized(ownedTokens) { ownedTokens.remove(params.purchaseToken) }
        val code = if (owned) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        mainHandler.post { consumeListener.onConsumeResponse(result(code, ""), params.purchaseToken) }
    }

    companion object {
        private val shop by lazy { ShopData.load() }
        private val ownedTokens = HashSet<String>()
        private var purchasesAllowed = 0

        /**
         * The context is ignored here, whereas the library's builder keeps it to bind to Google
         * Play's billing service.
         */
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()

        /** Lets the next purchase go through; only a test calls this. */
        @JvmStatic
        @Synchronized
        fun allowNextPurchase() {
            purchasesAllowed++
        }

        @Synchronized
        private fun consumeAllowance(): Boolean = (purchasesAllowed > 0).also { if (it) purchasesAllowed-- }

        private fun result(code: Int, message: String) =
            BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()
    }
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var responseCode = 0
        private var debugMessage = ""

        fun setResponseCode(code: Int): Builder = apply { responseCode = code }

        fun setDebugMessage(message: String): Builder = apply { debugMessage = message }

        fun build() = BillingResult(responseCode, debugMessage)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class ProductDetails internal constructor(product: ShopData.Product, val productType: String) {
    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long, val priceCurrencyCode: String)

    val productId: String = product.goodsId
    val title: String = product.title
    val description: String = product.description
    /**
     * This is always set, even for a SUBS product. The library gives null there, and subscriptions
     * carry their prices in subscriptionOfferDetails instead.
     */
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        OneTimePurchaseOfferDetails(product.priceMicros, product.currency)
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""

            fun setProductId(id: String): Builder = apply { productId = id }

            fun setProductType(type: String): Builder = apply { productType = type }

            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList: List<Product> = emptyList()

        fun setProductList(list: List<Product>): Builder = apply { productList = list }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(details: ProductDetails): Builder = apply { productDetails = details }

            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list: List<ProductDetailsParams> = emptyList()

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>): Builder = apply { this.list = list }

        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""

        fun setPurchaseToken(token: String): Builder = apply { this.token = token }

        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val orderId: String? get() = json.optString("orderId").ifEmpty { null }
    val purchaseToken: String get() = json.optString("purchaseToken")
    val skus: ArrayList<String>
        get() = json.optJSONArray("productIds")?.let { ids -> ArrayList((0 until ids.length()).map { ids.getString(it) }) }
            ?: ArrayList()
}
