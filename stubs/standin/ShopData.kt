// Stand-in data: the shop of the stand-ins (Play Billing and the pay server), read from shop.json.
package standin

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class ShopData {
    class PriceTier(val currency: String, val price: String, val cluster: String, val country: String)

    class Plat(val name: String, @SerializedName("price_tiers") val priceTiers: List<PriceTier>)

    class Product(
        @SerializedName("goods_id") val goodsId: String,
        val title: String,
        val description: String,
        val currency: String,
        @SerializedName("price_micros") val priceMicros: Long,
        @SerializedName("pay_plats") val payPlats: List<Plat>,
    )

    val products: List<Product> = emptyList()

    fun product(goodsId: String?): Product? = products.firstOrNull { it.goodsId == goodsId }

    companion object {
        @JvmStatic
        fun load(): ShopData = ShopData::class.java.getResourceAsStream("/shop.json")!!
            .reader().use { Gson().fromJson(it, ShopData::class.java) }
    }
}
