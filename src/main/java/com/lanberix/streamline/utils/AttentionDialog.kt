package com.lanberix.streamline.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lanberix.streamline.R
import com.lanberix.streamline.extensions.setVisible

class AttentionDialog(
    private val message: String
) : DialogFragment() {

    var onPositiveClick: View.OnClickListener? = null
    var onNegativeClick: View.OnClickListener? = null

    /** For the system, which recreates a shown dialog with its activity; onCreate closes it. */
    constructor() : this("")

    init {
        // Back press and outside taps never close this dialog; only the button listeners can.
        isCancelable = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore of MediaActivity): the message and
        // listeners are gone and no helper knows this dialog, so it closes at once. MainActivity,
        // which restores no fragments, drops its dialogs the same way.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity!!).inflate(R.layout.attention_dialog, null)
        val builder = AlertDialog.Builder(activity!!)

        // Listeners are read here, so they must be assigned before the dialog is created. Later
        // changes never reach the buttons.
        view.findViewById<View>(R.id.buttonPositive)!!.setOnClickListener(onPositiveClick)

        view.findViewById<View>(R.id.buttonNegative)!!.apply {
            // The negative button is shown only when a negative listener is set.
            setVisible(onNegativeClick != null)
            setOnClickListener(onNegativeClick)
        }

        view.findViewById<TextView>(R.id.message)!!.text = message

        builder.setView(view)

        return builder.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Removes the title area and the default window background around the custom layout.
        dialog?.window?.let { window ->
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
