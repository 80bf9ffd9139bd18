// Stand-in for the Play billing service's purchase and product records, read from their JSON.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, private val signature: String) {
    private val json = JSONObject(originalJson)
    val products: List<String> get() = listOf(json.getString("productId"))
    val purchaseToken: String get() = json.getString("purchaseToken")
    val purchaseState: Int get() = json.optInt("purchaseState")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")

    /**
     * Makes an acknowledged copy, which the real Purchase class has no method for.
     */
    internal fun acknowledged() = Purchase(JSONObject(originalJson).put("acknowledged", true).toString(), signature)

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(val productId: String, val productType: String)
