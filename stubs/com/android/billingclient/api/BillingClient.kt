// Stand-in for the Play billing service, which can't be had here: it keeps the purchases in memory,
// answers unpaid, and lets nobody pay. Only test code may hold a purchase in it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    var isReady = false
        private set

    /**
     * Setup finishes at once on the calling thread and always with OK, whereas the real client
     * reports the result asynchronously and can fail.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Answers on the calling thread from heldPurchases instead of asking the store.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val purchases = heldPurchases[params.productType].orEmpty().toMutableList()
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases)
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val productDetailsList = params.productList.map { ProductDetails(it.productId, it.productType) }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), productDetailsList)
    }

    // The payment sheet opens, and the buyer closes it: nobody pays here.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Handler(Looper.getMainLooper()).post {
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        for (purchases in heldPurchases.values) {
            val index = purchases.indexOfFirst { it.purchaseToken == params.purchaseToken }
            if (index >= 0) {
                purchases[index] = purchases[index].acknowledged()
                return listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
            }
        }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED))
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        /**
         * Builds even without a listener or an enablePendingPurchases call, where the real builder
         * throws IllegalArgumentException.
         */
        fun build() = BillingClient(listener)
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    annotation class BillingResponseCode {
        companion object {
            const val SERVICE_DISCONNECTED = -1
            const val FEATURE_NOT_SUPPORTED = -2
            const val OK = 0
            const val USER_CANCELED = 1
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
            const val ITEM_NOT_OWNED = 8
        }
    }

    companion object {
        // What the store holds, by product type; empty unless a test puts a purchase there.
        val heldPurchases = mutableMapOf<String, MutableList<Purchase>>()

        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
