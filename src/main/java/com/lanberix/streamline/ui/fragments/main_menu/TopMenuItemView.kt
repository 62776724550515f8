/*
 * Custom top menu row that inflates its own layout and is filled entirely by bind from a
 * MainMenuListItem. bind picks the left icon (font icon, image resource or two title letters) and
 * toggles the switch, right text, right icon, badge and progress. It may also start animations.
 * Two animators share iconLeft's rotation: spinAnimator runs either a continuous progress spin or
 * a one-time spin requested from outside, and ringAnimator plays a bell swing once per ringBell
 * flag. Both animators are cancelled when the view leaves the window.
 */
package com.lanberix.streamline.ui.fragments.main_menu

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lanberix.streamline.R
import com.lanberix.streamline.utils.ViewUtils.setVisible
import com.lanberix.streamline.ui.utils.fontawesome.FontDrawable
import com.lanberix.streamline.ui.widget.Switch

import java.util.Locale

class TopMenuItemView : LinearLayout {
    private lateinit var main: View
    private lateinit var iconContainer: View
    private lateinit var iconLeft: ImageView
    private lateinit var iconText: TextView
    private lateinit var title: TextView
    private lateinit var textRight: TextView
    private lateinit var iconRight: ImageView
    private lateinit var countBadge: TextView
    private lateinit var switchToggle: Switch
    private lateinit var progressBar: ProgressBar
    /**
     * Holds either the infinite progress spin or a single 360° turn, and its repeatCount tells the
     * two apart.
     */
    private var spinAnimator: ObjectAnimator? = null
    private var ringAnimator: ObjectAnimator? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Runs from every constructor, so all lateinit fields are assigned before bind can be called;
     * the layout is inflated with this view as its parent.
     */
    private fun init() {
        inflate(context, R.layout.menu_item, this)
        main = findViewById(R.id.background)
        iconContainer = findViewById(R.id.iconContainer)
        iconLeft = findViewById(R.id.iconLeft)
        iconText = findViewById(R.id.iconText)
        title = findViewById(R.id.title)
        textRight = findViewById(R.id.textRight)
        iconRight = findViewById(R.id.iconRight)
        countBadge = findViewById(R.id.count_badge)
        switchToggle = findViewById(R.id.switchToggle)
        progressBar = findViewById(R.id.progressBar)
    }

    /**
     * May be called again on the same view with a newer item, so each part sets its visibility
     * both ways instead of relying on the layout defaults.
     */
    fun bind(item: MainMenuListItem) {
        // Container background: use provided icon bg color or the coral fallback
        val containerBg = item.iconBgColor.takeIf { it != 0 } ?: ContextCompat.getColor(context, R.color.menu_icon_bg_coral)
        iconContainer.backgroundTintList = ColorStateList.valueOf(containerBg)
        setVisible(iconContainer, true)

        // Icon: font-awesome, resource, or fallback to letters
        if (item.iconFaName != null) {
            val drawable = FontDrawable(context, item.iconFaName, true, false)
            drawable.setTextSize(36f)
            drawable.setTextColor(ColorStateList.valueOf(0xFFFFFFFF.toInt()))
            iconLeft.setImageDrawable(drawable)
            setVisible(iconLeft, true)
            setVisible(iconText, false)
        } else if (item.withIconLeftResource()) {
            iconLeft.setImageResource(item.iconLeftResource)
            setVisible(iconLeft, true)
            setVisible(iconText, false)
        } else if (!item.title.isNullOrEmpty()) {
            setVisible(iconLeft, false)
            // The letter fallback shows "SE" for a title of "Settings"; a one-character title
            // shows just that character, uppercased in the device locale.
            iconText.text = item.title.take(2).uppercase(Locale.getDefault())
            setVisible(iconText, true)
        } else {
            setVisible(iconLeft, false)
            setVisible(iconText, false)
        }

        // The star icon in the shared layout is always hidden for top menu rows.
        val starView = findViewById<View>(R.id.iconStar)
        setVisible(starView, false)
        title.text = item.title
        setVisible(switchToggle, item.withSwitch())
        if (item.withSwitch()) {
            switchToggle.isChecked = item.switchChecked
            switchToggle.setOnCheckedChangeByHandListener(item.switchListener)
            switchToggle.setDelayed(true)
        }
        setVisible(textRight, item.withTextRight())
        if (item.withTextRight()) {
            textRight.text = item.textRight
            if (item.withTextRightColor()) {
                textRight.setTextColor(item.textRightColor)
            }
            textRight.setTypeface(null, Typeface.ITALIC)
        }
        setVisible(iconRight, item.withIconRightResource())
        setVisible(countBadge, item.hasCount())
        countBadge.text = item.count.toString()
        // Spinner handling: when the item has a FA icon and withProgressBar is true,
        // show icon spinning (CW) instead of the ProgressBar.
        if (item.iconFaName != null && item.withProgressBar) {
            startContinuousSpin()
            setVisible(progressBar, false)
        } else if (item.iconFaName != null) {
            // Stops any spin left over from an earlier bind that had progress, and resets the icon
            // to upright.
            stopSpin()
            setVisible(progressBar, false)
        } else {
            // Items without a FA icon use the ProgressBar
            setVisible(progressBar, item.withProgressBar)
        }
        if (item.withIconRightResource()) {
            iconRight.setImageResource(item.iconRightResource)
        }

        if (item.ringBell) {
            // Cleared before animating, so a later rebind of the same item does not ring again.
            item.ringBell = false
            // Posted so the animation starts after layout, when iconLeft.width is known for the
            // pivot.
            iconLeft.post { startRingAnimation() }
        }
    }

    private fun startRingAnimation() {
        ringAnimator?.cancel()
        // A pivot at the top centre makes the icon swing like a hanging bell.
        iconLeft.pivotX = iconLeft.width / 2f
        iconLeft.pivotY = 0f
        // Six equal segments of about 117 ms over 700 ms, with the swing shrinking from 25° to 18°
        // to 8° before settling at 0°.
        ringAnimator = ObjectAnimator.ofFloat(
            iconLeft, "rotation",
            0f, -25f, 25f, -18f, 18f, -8f, 0f
        ).apply {
            duration = 700
            start()
        }
    }

    fun startOneTimeSpin() {
        // Any running spin wins, including the continuous one, so calling this while progress is
        // shown does nothing.
        if (spinAnimator?.isRunning == true) return
        spinAnimator = ObjectAnimator.ofFloat(iconLeft, "rotation", 0f, 360f).apply {
            duration = 600
            repeatCount = 0
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    private fun startContinuousSpin() {
        if (spinAnimator?.isRunning == true) {
            // A running infinite spin is left alone so repeated binds do not restart it from 0°
            // and make the icon jump; a running one-time spin falls through and is replaced.
            if (spinAnimator?.repeatCount == ObjectAnimator.INFINITE) return
        }
        spinAnimator?.cancel()
        spinAnimator = ObjectAnimator.ofFloat(iconLeft, "rotation", 0f, 360f).apply {
            duration = 1000
            repeatCount = ObjectAnimator.INFINITE
            // Linear timing keeps the speed constant through each 1000 ms turn, so the repeats
            // join without a pause.
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun stopSpin() {
        spinAnimator?.cancel()
        spinAnimator = null
        // cancel leaves the rotation at whatever angle it reached, so it is reset explicitly.
        iconLeft.rotation = 0f
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // An infinite animator would otherwise keep running after detach; a continuous spin only
        // starts again on the next bind.
        spinAnimator?.cancel()
        spinAnimator = null
        ringAnimator?.cancel()
        ringAnimator = null
    }
}
