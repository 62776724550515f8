/*
 * Wraps the signature layout, which holds a DrawingView for the pen and a WatermarkView overlay.
 * createView must run first, because it inflates the layout and fills the lateinit context and
 * view fields that every other method uses. isSigned turns true on any drawing change or loaded
 * image and false on clearSignature. getSignature renders the drawing view, background included,
 * into PNG bytes.
 */
package com.lanberix.streamline.ui.fragments.signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.lanberix.gallery.util.BitmapUtils
import com.lanberix.streamline.R
import com.lanberix.streamline.ui.fragments.signature.views.DrawingView
import com.lanberix.streamline.ui.fragments.signature.views.OnChangeListener
import com.lanberix.streamline.ui.fragments.signature.views.WatermarkView
import com.lanberix.streamline.ui.fragments.signature.vm.WatermarkArgs
import java.io.ByteArrayOutputStream

internal class SignatureUI {
    private lateinit var context: Context
    private lateinit var drawingView: DrawingView
    private lateinit var watermarkView: WatermarkView

    fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        context = inflater.context
        val view = inflater.inflate(R.layout.fragment_signature, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        initDrawingView(view)
    }

    private fun initDrawingView(view: View) {
        drawingView = view.findViewById(R.id.drawing_view)
        // A white background makes the exported bitmap opaque, because view.draw paints the
        // background along with the strokes.
        drawingView.penColor = Color.BLACK
        drawingView.setBackgroundColor(Color.WHITE)
        drawingView.onChangeListener = (object : OnChangeListener{
            override fun onChange() {
               isSigned = true
            }

        })

        watermarkView = view.findViewById(R.id.watermark_view)
    }

    /**
     * The screen's pixel width and height, read through the context stored by createView, are
     * passed to decodeBitmap together with the bytes.
     */
    fun updateSignature(signature: ByteArray) {
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
            displayMetrics
        )
        val height: Int = displayMetrics.heightPixels
        val width: Int = displayMetrics.widthPixels

        val signatureBitmap = BitmapUtils.decodeBitmap(signature, width, height)
        drawingView.loadImage(signatureBitmap)
        isSigned = true
    }

    fun clearSignature() {
        drawingView.clear()
        isSigned = false
    }

    fun getSignature(): ByteArray {
        getBitmapFromView(drawingView).apply {
            return getBytes(this)
        }
    }

    var isSigned: Boolean = false
        private set

    /**
     * Read-only mode disables drawing and shows the watermark, while editable mode hides it.
     */
    fun setReadOnly(isReadOnly: Boolean) {
        drawingView.isEnabled = !isReadOnly
        watermarkView.visibility= if(isReadOnly) View.VISIBLE else View.GONE
    }

    private fun getBitmapFromView(view: View): Bitmap {
        // The bitmap takes the view's current size, so the view must already be laid out. A width
        // or height of 0 makes createBitmap throw IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * PNG is lossless, so the quality value of 100 does not change the output.
     */
    private fun getBytes(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().use { byteStream ->
        bitmap.compress(Bitmap.CompressFormat.PNG,100,byteStream)
        byteStream.toByteArray()
    }

    /**
     * For example, read-only mode with enable true leaves the watermark VISIBLE, while enable
     * false hides it in either mode.
     */
    fun setWatermarkSettings(watermarkSettings: WatermarkArgs) {
        watermarkView.setAngle(watermarkSettings.angle)
        // parseColor throws IllegalArgumentException for a color string it cannot parse, and the
        // later settings are then left unapplied.
        watermarkView.setColor(Color.parseColor(watermarkSettings.color))
        watermarkView.setOpacity(watermarkSettings.opacity)
        watermarkView.setFontSize(watermarkSettings.fontSize)
        watermarkView.setDistance(watermarkSettings.distance)
        watermarkView.setText(watermarkSettings.text)
        // keeps the visibility chosen by setReadOnly when the watermark is enabled
        watermarkView.visibility= if(watermarkSettings.enable) watermarkView.visibility else View.GONE

    }
}
