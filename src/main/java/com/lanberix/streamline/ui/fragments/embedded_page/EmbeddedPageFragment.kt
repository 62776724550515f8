/*
 * Shows a remote page in a web view. When the view is created, the fragment starts observing the
 * view model, then reads server, link, attributes script, instance and fields from its arguments,
 * packs them into ViewArgs and calls load. Each page the view model emits has its url and jwt
 * passed to EmbeddedPageUI. WebView errors and pull-to-refresh come back through
 * EmbeddedPageUIListener and go straight to the view model.
 */
package com.lanberix.streamline.ui.fragments.embedded_page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lanberix.streamline.R
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.ui.fragments.base.MvvmFragment
import com.lanberix.streamline.ui.fragments.embedded_page.vm.EmbeddedPageViewModel
import com.lanberix.streamline.ui.fragments.embedded_page.vm.ViewArgs

import org.koin.androidx.viewmodel.ext.android.viewModel

class EmbeddedPageFragment : MvvmFragment(EmbeddedPageFragment::class.java),
    EmbeddedPageUIListener {

    companion object {
        const val ARGS_LINK = "args__link"
        const val ARGS_TITLE = "args_title"
        const val ARGS_SERVER = "args__server"
        const val ARGS_INSTANCE = "args__instance"
        const val ARGS_INSTANCE_FIELDS = "args__instance_fields"
        const val ARGS_ATTRIBUTES_SCRIPT = "args__attributes_script"
    }

    override val viewModel: EmbeddedPageViewModel by viewModel()

    /**
     * Missing arguments or a missing ARGS_TITLE key give an empty title rather than null.
     */
    override val title: String
        get() = arguments?.getString(ARGS_TITLE) ?: ""

    override val actionBarMenuID: Int
        get() = R.menu.close

    override fun onMenuItemSelected(item: MenuItem) {
        when (item.itemId) {
            // The close item pops this screen, and any other item goes to the base options
            // handler.
            R.id.menu_item_close -> navigationManager.navigateBack()
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The UI object is built when the fragment is constructed, with the fragment as its listener,
     * but it holds no views until onCreateView calls createView.
     */
    private val ui = EmbeddedPageUI(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        return ui.createView(inflater, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observePage()
        startLoadingPage()
    }

    private fun observePage() {
        viewModel.observePage(viewLifecycleOwner) { page ->
            ui.loadUrl(page.url, page.jwt)
        }
    }

    private fun startLoadingPage() {
        // The progress bar stays visible until the web view reports that a page finished loading.
        ui.setLoading(true)
        val server = arguments?.getString(ARGS_SERVER) ?: ""
        val link = arguments?.getString(ARGS_LINK) ?: ""
        val attributesScript = arguments?.getString(ARGS_ATTRIBUTES_SCRIPT) ?: ""
        // ARGS_INSTANCE and ARGS_INSTANCE_FIELDS must be supplied, because the casts to non-null
        // types throw when the argument is absent; the string arguments instead fall back to empty
        // strings.
        val instance = arguments?.getSerializable(ARGS_INSTANCE) as CustomInstance
        val instanceFields = arguments?.getSerializable(ARGS_INSTANCE_FIELDS) as ArrayList<CField>
        val args = ViewArgs(server, link, attributesScript, instance, instanceFields)
        viewModel.load(args)
    }

    // * EmbeddedPageUIListener
    override fun onUrlLoadError(code: Int, description: CharSequence) {
        viewModel.onUrlLoadError(code, description)
    }

    override fun onPageHttpError(method: String, url: String, statusCode: Int, isForMainFrame: Boolean) {
        // An HTTP error that arrives after the view is gone, or before it exists, is ignored.
        view ?: return
        viewModel.onPageHttpError(method, url, statusCode, isForMainFrame)
    }

    override fun onRefresh() {
        viewModel.refresh()
    }
}
