/*
 * Gets a TagEditViewModel through ViewModelProvider, so the view model is scoped to this
 * activity's ViewModelStore and not created directly.
 */
package app.tagedit

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class TagEditActivity : ComponentActivity() {
    lateinit var viewModel: TagEditViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[TagEditViewModel::class.java]
    }
}
