/*
 * Tracks whether the one in-app product "premium_package" is owned and starts its purchase through
 * the Play Billing client. On construction it connects and queries owned in-app purchases.
 * startPurchase connects, queries that product's details and then launches the purchase flow. Both
 * the purchase listener and the ownership query pass purchases to handlePurchase, which reports
 * premium state through the callback, or first acknowledges an unacknowledged purchase and reports
 * once the acknowledgement returns. The shared client is built lazily and cleared by disconnect,
 * so a later call builds a new one, and every failed step ends in a toast.
 */
package app.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * The callback can fire several times for one query, once per purchase handled, and the context is
 * used both to build the client and to show toasts.
 */
class BillingManager(
    private val context: Context,
    private val onPremiumStateChanged: (Boolean) -> Unit,
) {
    /**
     * Every use goes through a safe call, so a request made while this is null, for example after
     * disconnect, is silently skipped.
     */
    private var client: BillingClient? = null

    /**
     * One listener instance is given to the builder, so results of every launched purchase flow
     * arrive in onPurchasesUpdated.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        onPurchasesUpdated(billingResult, purchases)
    }

    init {
        // Querying at construction gives the callback an initial premium state without any user
        // action.
        ensureConnected { queryInAppPurchases() }
    }

    /**
     * Builds the client if absent, with pending purchases enabled for one-time products, then runs
     * onReady at once when ready or defers it until a connection attempt succeeds; if no attempt
     * succeeds, onReady never runs.
     */
    private fun ensureConnected(onReady: () -> Unit) {
        if (client == null) {
            client = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build()
                )
                .build()
        }

        // A client that exists but has lost its connection is not ready, so it reconnects on the
        // same instance.
        if (client?.isReady == true) {
            onReady()
        } else {
            connectWithRetry(0, onReady)
        }
    }

    /**
     * The weak reference keeps the activity from being held while the asynchronous queries run; if
     * it is gone by then, no flow is launched.
     */
    fun startPurchase(weakActivity: WeakReference<Activity>) {
        ensureConnected { queryProductDetails(weakActivity) }
    }

    private fun queryProductDetails(weakActivity: WeakReference<Activity>) {
        val productList: List<QueryProductDetailsParams.Product> = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("premium_package")
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        // The details arrive asynchronously and are handed straight on to launchBillingFlow.
        client?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            launchBillingFlow(weakActivity, billingResult, productDetailsList)
        }
    }

    /**
     * On a successful query every returned product detail goes into one flow; an OK launch only
     * means the purchase screen opened, and its outcome arrives later in onPurchasesUpdated.
     */
    private fun launchBillingFlow(weakActivity: WeakReference<Activity>, billingResult: BillingResult, productDetailsList: List<ProductDetails>) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val productDetailsParamsList = productDetailsList.map { productDetails ->
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            }
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            weakActivity.get()?.let { activity ->
                val launchBillingResult = client?.launchBillingFlow(activity, billingFlowParams)
                // When the client is null the result is null too, so the condition holds but no
                // toast is shown.
                if (launchBillingResult?.responseCode != BillingClient.BillingResponseCode.OK) {
                    launchBillingResult?.responseCode?.let { showBillingError(it) }
                }
            }
        } else {
            showBillingError(billingResult.responseCode)
        }
    }

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d("Mp3TagLogger", "billingResult: $billingResult, purchases: $purchases")
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only the first purchase is handled; a null or empty list on OK does nothing.
                purchases?.firstOrNull()?.let { purchase -> handlePurchase(purchase) }
            }
            else -> showBillingError(billingResult.responseCode)
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // This raw JSON state is used only for logging, with -1 marking a missing key and falling
        // back to purchaseState.
        val state = JSONObject(purchase.originalJson).optInt("purchaseState", -1)
        Log.d("Mp3TagLogger", "purchaseState: ${if (state != -1) state else purchase.purchaseState}")
        // Pending or any other non-purchased state reports false.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (purchase.isAcknowledged) {
                onPremiumStateChanged(true)
            } else {
                // Premium is reported from onAcknowledged, after the acknowledgement returns.
                acknowledgePurchase(purchase)
            }
        } else {
            onPremiumStateChanged(false)
        }
    }

    private fun queryInAppPurchases() {
        val queryPurchaseParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        client?.queryPurchasesAsync(queryPurchaseParams) { billingResult, purchases ->
            onPurchasesQueried(billingResult, purchases)
        }
    }

    /**
     * Each purchase is reported in turn, so the last one handled decides the final state; for
     * example a pending purchase followed by an acknowledged one reports false, then true.
     */
    private fun onPurchasesQueried(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
                // No owned purchases at all is reported as not premium.
                if (purchases.isEmpty()) {
                    onPremiumStateChanged(false)
                }
            }
            else -> {
                onPremiumStateChanged(false)
                showBillingError(billingResult.responseCode)
            }
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        client?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            onAcknowledged(purchase, billingResult)
        }
    }

    /**
     * OK and ITEM_ALREADY_OWNED both count as success, but true is reported only when the first
     * product id contains "premium_package" as a substring; otherwise no callback is made.
     */
    private fun onAcknowledged(purchase: Purchase, billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                if (purchase.products.first().contains("premium_package")) onPremiumStateChanged(true)
            }
            else -> {
                onPremiumStateChanged(false)
                showBillingError(billingResult.responseCode)
            }
        }
    }

    // Gives up after three connection attempts.
    private fun connectWithRetry(attempt: Int, onReady: () -> Unit) {
        // attempt starts at 0, so attempts 0, 1 and 2 connect, and at 3 onReady is dropped without
        // notice.
        if (attempt < 3) {
            // A new listener per attempt carries the attempt number forward.
            client?.startConnection(BillingSetupListener(onReady, this, attempt))
        }
    }

    /**
     * Clearing the client makes the next ensureConnected build a fresh one.
     */
    fun disconnect() {
        client?.endConnection()
        client = null
    }

    private fun showBillingError(@BillingClient.BillingResponseCode responseCode: Int) {
        // Codes not listed here fall to the generic message.
        val message = when (responseCode) {
            // an item is not owned
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "You do not own this item."
            // an item is not available for the device
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "This item is not available for purchase."
            // the play store service disconnects or errors
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "Billing service has been disconnected. Please try again later."
            // user has canceled the billing flow
            BillingClient.BillingResponseCode.USER_CANCELED -> "The purchase has been canceled."
            // service is temporarily unavailable
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "Billing service is currently unavailable. Please try again later."
            // the requested feature is not supported on this device
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "This feature is not supported on your device."
            // invalid arguments were passed to the API
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "An error occurred while processing the request. Please try again later."
            else -> "An unknown error occurred."
        }
        // In TagEditViewModel this context is the Application.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Holds the manager so it can call the private connectWithRetry with the next attempt
         * number.
         */
        class BillingSetupListener(
            private val onReady: () -> Unit,
            private val billingManager: BillingManager,
            private val attempt: Int,
        ) : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("Mp3TagLogger", "onBillingSetupFinished: OK")
                    // The BillingClient is ready, run the pending request.
                    onReady()
                } else {
                    // A failed setup retries with the next attempt number, up to the limit.
                    billingManager.connectWithRetry(attempt + 1, onReady)
                }
            }

            override fun onBillingServiceDisconnected() {
                // After a later reconnect onReady runs again, so the original request (the
                // ownership query or purchase flow) repeats; a drop that follows a success on
                // attempt 2 ends the retries.
                Log.d("Mp3TagLogger", "onBillingServiceDisconnected")
                // Retry the connection right away.
                billingManager.connectWithRetry(attempt + 1, onReady)
            }
        }
    }
}
