/*
 * Holds a tag editing screen's state in SavedStateHandle so it is restored after process death:
 * file name and info, tag fields, temp paths, the premium flag and a cover image path. The cover
 * is saved as a JPEG in filesDir, and its path feeds a flow that decodes coverBitmap. A
 * BillingManager created here writes the premium flag and is disconnected in onCleared. Helpers
 * resolve a content URI's display name and format byte sizes.
 */
package app.tagedit

import android.app.Application
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.billing.BillingManager
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class TagEditViewModel(application: Application, private val savedState: SavedStateHandle) : AndroidViewModel(application) {
    /**
     * Built with the view model, so connecting and the ownership query start at once, and each
     * result is written to isPremium through savePremium.
     */
    val billing = BillingManager(getApplication(),
        onPremiumStateChanged = { isPremium -> savePremium(isPremium) }
    )

    val isPremium: MutableLiveData<Boolean> = savedState.getLiveData("isPremium")
    val fileName = savedState.getLiveData<String>("fileName")
    val fileInfo = savedState.getLiveData<String>("fileInfo")

    /**
     * Null is the default, and writing null keeps this flow attached to its key.
     */
    private val coverPathFlow = savedState.getStateFlow<String?>("fileCoverPath", null)

    // Decodes the stored cover path into a bitmap (null when no path is set).
    val coverBitmap = coverPathFlow
        .map { path ->
            path?.let {
                // Yields null when no path is set, as well as when the file cannot be decoded.
                BitmapFactory.decodeFile(it)
            }
        }
        .asLiveData()

    val fileTitle = savedState.getLiveData<String>("fileTitle")
    val fileArtist = savedState.getLiveData<String>("fileArtist")
    val fileAlbum = savedState.getLiveData<String>("fileAlbum")
    val fileGenre = savedState.getLiveData<String>("fileGenre")
    val fileTrack = savedState.getLiveData<String>("fileTrack")
    val fileYear = savedState.getLiveData<String>("fileYear")
    val fileComment = savedState.getLiveData<String>("fileComment")
    val fileLyrics = savedState.getLiveData<String>("fileLyrics")

    fun getCopiedOrgFilePath(): String? = savedState["copiedOrgFilePath"]
    fun setCopiedOrgFilePath(path: String?) {
        savedState["copiedOrgFilePath"] = path
    }

    fun getTempFilePath(): String? = savedState["tempFilePath"]
    fun setTempFilePath(path: String?) {
        savedState["tempFilePath"] = path
    }

    /**
     * The write runs in a launched coroutine, not within the call itself.
     */
    fun setCoverPath(path: String?) = viewModelScope.launch {
        savedState["fileCoverPath"] = path
    }

    /**
     * Returns the new file's absolute path or null on any exception; the old cover file is
     * deleted, but the caller must still pass the new path to setCoverPath.
     */
    fun saveCover(bitmap: Bitmap): Deferred<String?> = viewModelScope.async(Dispatchers.IO) {
        try {
            // A new name each time, so that setting the path shows the new cover.
            val file = File.createTempFile("cover", ".jpg", getApplication<Application>().filesDir)
            val stream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.close()
            coverPathFlow.value?.let { File(it) }?.takeIf { it.exists() }?.delete()
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Runs on the IO dispatcher, deleting the temp file and then the current cover file from disk.
     */
    fun deleteTempFiles() = viewModelScope.launch(Dispatchers.IO) {
        getTempFilePath()?.let {
            val temp = File(it)
            if (temp.exists()) temp.delete()
        }
        savedState.remove<String>("tempFilePath")

        coverPathFlow.value
            ?.let { File(it) }
            ?.takeIf { it.exists() }
            ?.delete()

        // Set, not removed: removing the key would detach coverPathFlow.
        savedState["fileCoverPath"] = null
    }

    override fun onCleared() {
        billing.disconnect()
        super.onCleared()
    }

    /**
     * Reads DISPLAY_NAME from the first row; returns "" if the query yields no cursor, the column
     * is missing or its value is null.
     */
    fun resolveDisplayName(contentResolver: ContentResolver, uri: Uri): String {
        var name = ""
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            cursor.moveToFirst()
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex >= 0) name = cursor.getString(nameIndex) ?: ""
        }
        return name
    }

    fun formatFileSize(size: Long): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // The power of 1024 below the size picks the unit; for example 1536 gives 1.06, so group
        // 1, and 1536 / 1024 = 1.5, which "#" rounds to "2 KB", while 1023 gives "1023 B".
        val digitGroup = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#").format(size / 1024.0.pow(digitGroup.toDouble())) + " " + units[digitGroup]
    }

    private fun savePremium(isPremium: Boolean) {
        // Launching on viewModelScope moves the saved-state write onto the main thread, whatever
        // thread the billing callback runs on.
        viewModelScope.launch {
            savedState["isPremium"] = isPremium
        }
    }
}
