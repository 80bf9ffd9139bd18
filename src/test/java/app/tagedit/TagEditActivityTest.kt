/*
 * Robolectric tests start TagEditActivity and check its view model: premium state from the billing
 * stub, the toast after a canceled purchase, edit state kept across recreation, cover bitmaps
 * saved to files, temp-file clean-up, display names from a provider and size formatting. The
 * billing stub's held purchases live in a companion map that outlives each test, so holdPremium
 * fills it before start and emptyStore clears it afterwards. Results posted to the main looper
 * only run once the test idles that looper, so tests idle it before asserting on them.
 */
package app.tagedit

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.OpenableColumns
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TagEditActivityTest {
    /**
     * setup() drives a new activity through create, start and resume, so each call gives a view
     * model with its own store.
     */
    private fun start() = Robolectric.buildActivity(TagEditActivity::class.java).setup()

    private fun holdPremium(purchaseState: Int) {
        // No acknowledged key is written, so the stub reports the purchase as unacknowledged until
        // something acknowledges it.
        val json = """{"productId":"premium_package","purchaseToken":"token","purchaseState":$purchaseState}"""
        // The list is replaced rather than appended to, so a second call leaves exactly one held
        // purchase.
        BillingClient.heldPurchases[BillingClient.ProductType.INAPP] = mutableListOf(Purchase(json, ""))
    }

    @After
    fun emptyStore() = BillingClient.heldPurchases.clear()

    @Test
    fun startConnectsBillingAndIsNotPremium() {
        // Comparing against false also fails when isPremium still holds null.
        assertEquals(false, start().get().viewModel.isPremium.value)
    }

    @Test
    fun ownedPremiumIsAcknowledgedAndRestoredButPendingIsNot() {
        holdPremium(Purchase.PurchaseState.PURCHASED)
        assertEquals(true, start().get().viewModel.isPremium.value)
        // The stub swaps an acknowledged copy into the held list, so single() reads the updated
        // record.
        assertTrue(BillingClient.heldPurchases.getValue(BillingClient.ProductType.INAPP).single().isAcknowledged)

        holdPremium(Purchase.PurchaseState.PENDING)
        assertEquals(false, start().get().viewModel.isPremium.value)
    }

    @Test
    fun buyingPremiumEndsInCanceledToast() {
        val activity = start().get()
        activity.viewModel.billing.startPurchase(WeakReference(activity))
        // The stub posts its USER_CANCELED result to the main looper, and idling runs it before
        // the toast is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("The purchase has been canceled.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editStateSurvivesRecreation() {
        val controller = start()
        fun fields(viewModel: TagEditViewModel) = viewModel.run {
            listOf(fileName, fileInfo, fileTitle, fileArtist, fileAlbum, fileGenre, fileTrack, fileYear, fileComment, fileLyrics)
        }
        val viewModel = controller.get().viewModel
        // Each field gets a distinct value, from value 0 to value 9, so a mix-up between two
        // fields fails the comparison.
        fields(viewModel).forEachIndexed { index, field -> field.value = "value $index" }
        viewModel.setCopiedOrgFilePath("/original.mp3")
        viewModel.setTempFilePath("/temp.mp3")
        val outState = Bundle().also { controller.saveInstanceState(it) }

        // A separately built activity has a new view model store, so these values can only arrive
        // through outState.
        val restored = Robolectric.buildActivity(TagEditActivity::class.java).setup(outState).get().viewModel
        assertEquals(fields(viewModel).map { it.value }, fields(restored).map { it.value })
        assertEquals("/original.mp3", restored.getCopiedOrgFilePath())
        assertEquals("/temp.mp3", restored.getTempFilePath())
    }

    @Test
    fun savedCoverIsShownFromItsPath() {
        val viewModel = start().get().viewModel
        // An observer keeps coverBitmap active, since a LiveData derived from other values only
        // updates while observed.
        viewModel.coverBitmap.observeForever {}
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(viewModel.coverBitmap.value)

        // saveCover returns a Deferred of a nullable path, hence await inside runBlocking and the
        // non-null assertion.
        val path = runBlocking { viewModel.saveCover(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)).await() }!!
        assertEquals(viewModel.getApplication<Application>().filesDir, File(path).parentFile)
        viewModel.setCoverPath(path)
        shadowOf(Looper.getMainLooper()).idle()
        // The 4 by 3 size tells width and height apart, so a transposed bitmap fails.
        assertEquals(4, viewModel.coverBitmap.value?.width)
        assertEquals(3, viewModel.coverBitmap.value?.height)

        // A second cover replaces the first on screen and on disk.
        val second = runBlocking { viewModel.saveCover(Bitmap.createBitmap(2, 5, Bitmap.Config.ARGB_8888)).await() }!!
        viewModel.setCoverPath(second)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, viewModel.coverBitmap.value?.width)
        assertFalse(File(path).exists())
    }

    @Test
    fun deleteTempFilesDeletesAndForgetsThem() {
        val viewModel = start().get().viewModel
        viewModel.coverBitmap.observeForever {}
        val cover = runBlocking { viewModel.saveCover(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)).await() }!!
        viewModel.setCoverPath(cover)
        val temp = File.createTempFile("temp", ".mp3")
        viewModel.setTempFilePath(temp.path)

        // deleteTempFiles returns a Job, and join waits for it before the files are checked.
        runBlocking { viewModel.deleteTempFiles().join() }
        assertFalse(temp.exists())
        assertFalse(File(cover).exists())
        assertNull(viewModel.getTempFilePath())

        // A cover set after the clean-up is still shown.
        viewModel.setCoverPath(runBlocking { viewModel.saveCover(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)).await() })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, viewModel.coverBitmap.value?.width)
    }

    @Test
    fun displayNameComesFromTheProviderOrIsEmpty() {
        // Registers ColumnProvider under the authority names, which the Uris below address.
        Robolectric.setupContentProvider(ColumnProvider::class.java, "names")
        val viewModel = start().get().viewModel
        val resolver = viewModel.getApplication<Application>().contentResolver
        // The last segment names the cursor's only column, so DISPLAY_NAME finds song.mp3, while
        // other gives a cursor without that column and an empty result.
        assertEquals("song.mp3", viewModel.resolveDisplayName(resolver, Uri.parse("content://names/" + OpenableColumns.DISPLAY_NAME)))
        assertEquals("", viewModel.resolveDisplayName(resolver, Uri.parse("content://names/other")))
    }

    @Test
    fun fileSizeIsFormattedWithItsUnit() {
        val viewModel = start().get().viewModel
        assertEquals("0", viewModel.formatFileSize(0))
        // 3 × 1024 = 3072 bytes formats as 3 KB, while zero comes back as a bare 0 with no unit.
        assertEquals("3 KB", viewModel.formatFileSize(3 * 1024))
    }

    // Answers a one-row cursor whose only column is named by the Uri's last segment.
    class ColumnProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Projection, selection and sort order are ignored, and every query returns the same
         * single row.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(uri.lastPathSegment)).apply { addRow(arrayOf("song.mp3")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }
}
