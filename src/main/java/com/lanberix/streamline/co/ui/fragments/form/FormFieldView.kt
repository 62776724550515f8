/*
 * Renders one form field as a row: init inflates the row layout, binds its child views, and builds
 * three detached text editors and a radio group in code. When a row is reused, reset() must run
 * before the next bind. reset() detaches the editor and radio group that the last bind added and
 * clears the text watchers that accumulate. updateFieldView() then picks one presentation: an
 * inline editor, a clickable reference list, plain text, a type-specific visual, or radio buttons
 * for small enums. showActionButtons() runs after it to reveal an action icon or a custom action
 * button, and updateCaption() turns the row into a section header instead. The public listener
 * properties are handed to child views during these calls, so they must be set before binding.
 */
package com.lanberix.streamline.co.ui.fragments.form

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.google.android.material.textfield.TextInputLayout
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.field.CFArray
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CFText
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.extensions.setHidden
import com.lanberix.streamline.extensions.setVisible
import com.lanberix.streamline.ui.utils.fontawesome.FontDrawable
import com.lanberix.streamline.ui.widget.CustomFontEditText
import com.lanberix.streamline.utils.ViewUtils

import org.apache.commons.lang3.ArrayUtils
import org.apache.commons.lang3.StringUtils

class FormFieldView : FrameLayout {

    private lateinit var title: TextView

    private lateinit var fieldView: LinearLayout
    private lateinit var value: TextView
    private lateinit var buttonClearValue: View
    private lateinit var valueContainer: FrameLayout

    private lateinit var valueAsIcon: ImageView
    private lateinit var valueAsColor: View
    private lateinit var valueAsEditContainer: FrameLayout
    /**
     * The three editors sit inside their own TextInputLayouts, which are not part of the row
     * layout. Each bind attaches at most one of those layouts to valueAsEditContainer.
     */
    private lateinit var valueAsEditText: CustomFontEditText
    private lateinit var valueAsEditInteger: CustomFontEditText
    private lateinit var valueAsEditFloat: CustomFontEditText
    private lateinit var fieldOptionsContainer: FrameLayout
    /**
     * The group is created in code, not in the row layout. It is attached to fieldOptionsContainer
     * only when an enum is shown as radio buttons.
     */
    private lateinit var fieldOptionsRadioBtns: RadioGroup
    private lateinit var textInputLayoutText: TextInputLayout
    private lateinit var textInputLayoutFloat: TextInputLayout
    private lateinit var textInputLayoutInteger: TextInputLayout
    private lateinit var placeholder: TextView
    private lateinit var imageTick: ImageView
    private lateinit var imageLock: ImageView
    private lateinit var iconsContainer: View
    private lateinit var iconActions: ImageView
    private lateinit var iconActionsContainer: FrameLayout
    private lateinit var flatButton: TextView
    private lateinit var divider: View
    private lateinit var iconFileType: ImageView
    private lateinit var mandatoryFrame: View
    private lateinit var fieldBottom: FrameLayout

    //--------------------------------------------------------------
    //  EVENTS
    //--------------------------------------------------------------
    var onBtnClearClickListener: ((FormListFieldItem) -> Unit?)? = null
    /**
     * This listener and the two edit listeners are handed to child views at bind time, so
     * reassigning them later does not affect a row that is already bound. onRtlIdClick is likewise
     * captured by each span when the span is built. onBtnClearClickListener and
     * onFieldCustomActionClickListener are read only when the click happens.
     */
    var onOptionsCheckedChangedListener: RadioGroup.OnCheckedChangeListener? = null
    var onActionIconClickListener: View.OnClickListener? = null
    var onValueEditActionListener: TextView.OnEditorActionListener? = null
    var onValueEditTextWatcher: TextWatcher? = null
    var onValueEditFocusChangeListener: View.OnFocusChangeListener? = null
    var onFieldCustomActionClickListener: ((CustomAction) -> Unit?)? = null
    /**
     * Receives the referenced list's CO id from getCoID() and the id whose text range was tapped.
     */
    var onRtlIdClick: ((coId: Int, id: Int) -> Unit)? = null

    //--------------------------------------------------------------
    //  FIELDS
    //--------------------------------------------------------------
    var isReadOnlyMode: Boolean = false
    /**
     * Only changes the accessibility text of the action icon in getContentDescription.
     */
    var attachmentsForbidden: Boolean = false
    /**
     * True lets the title wrap over unlimited lines; false keeps it to one line ending in an
     * ellipsis.
     */
    var itemTitleExpanded: Boolean = false
    /**
     * When true, an empty mandatory field gets a red title and a visible mandatoryFrame.
     */
    var highlightEmptyMandatoryFields: Boolean = false

    /**
     * Every constructor calls init, so the child views are bound however the view is created.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }


    private fun init() {
        inflate(getContext(), R.layout.co_form_list_item_field, this)

        fieldView = findViewById(R.id.field)
        iconFileType = findViewById(R.id.iconFileType)

        title = findViewById(R.id.title)
        fieldBottom = findViewById(R.id.fieldBottom)

        valueContainer = findViewById(R.id.valueContainer)
        value = findViewById(R.id.value)
        valueAsEditContainer = findViewById(R.id.valueAsEditContainer)
        placeholder = findViewById(R.id.placeholder)
        valueAsIcon = findViewById(R.id.valueAsIcon)
        valueAsColor = findViewById(R.id.valueAsColor)
        // These layouts are inflated with a null parent, so the XML root's layout attributes are
        // dropped. They stay detached until updateFieldView adds one to valueAsEditContainer.
        textInputLayoutText = LayoutInflater.from(context).inflate(R.layout.edit_text_form, null) as TextInputLayout
        textInputLayoutFloat = LayoutInflater.from(context).inflate(R.layout.edit_text_float_form, null) as TextInputLayout
        textInputLayoutInteger = LayoutInflater.from(context).inflate(R.layout.edit_text_numbers_form, null) as TextInputLayout
        // All three layouts use the id editText, so each lookup is made inside its own layout to
        // get the right editor.
        valueAsEditText = textInputLayoutText.findViewById(R.id.editText)
        valueAsEditInteger = textInputLayoutInteger.findViewById(R.id.editText)
        valueAsEditFloat = textInputLayoutFloat.findViewById(R.id.editText)
        fieldOptionsContainer = findViewById(R.id.fieldOptionsContainer)
        fieldOptionsRadioBtns = RadioGroup(context).apply {
            orientation = RadioGroup.HORIZONTAL
            // Match-parent width lets the weighted radio buttons split the row width between them.
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(0, 0, 0, 0)
        }

        imageTick = findViewById(R.id.iconCompleted)
        imageLock = findViewById(R.id.iconLock)

        iconsContainer = findViewById(R.id.icons_container)
        iconActions = findViewById(R.id.iconActions)
        iconActionsContainer = findViewById(R.id.iconActionContainer)
        flatButton = findViewById(R.id.flatButton)
        divider = findViewById(R.id.divider)
        buttonClearValue = findViewById(R.id.buttonClearValue)
        mandatoryFrame = findViewById(R.id.mandatoryFrame)
    }

    /**
     * Restores the default state of a reused row and removes anything a previous bind added. Call
     * it before updateFieldView, because the next bind adds views again and would otherwise stack
     * watchers.
     */
    fun reset() {
        title.setVisible(true)
        ViewUtils.setTextColor(title, R.color.blue)

        fieldBottom.setVisible(true)
        valueContainer.setVisible(true)
        value.setVisible(false)
        value.maxLines = 2
        valueAsEditContainer.setVisible(false)
        // Detaches the TextInputLayout added by the last bind. Adding a view that still has a
        // parent throws, so the next addView depends on this.
        valueAsEditContainer.removeAllViews()
        placeholder.text = ""
        valueAsIcon.setVisible(false)
        valueAsColor.setVisible(false)
        divider.setVisible(true)
        buttonClearValue.setVisible(false)
        //remove listener to prevent calling of it in next step
        fieldOptionsRadioBtns.setOnCheckedChangeListener(null)
        fieldOptionsRadioBtns.removeAllViews()
        fieldOptionsContainer.setVisible(false)
        // This also detaches the radio group itself, so setupRadioGroupForEnum sees a null parent
        // and attaches it again.
        fieldOptionsContainer.removeAllViews()
        // addTextChangedListener in updateFieldView adds a new watcher on each bind; clearing them
        // here keeps a single caller watcher per bind.
        valueAsEditText.clearTextWatchers()
        valueAsEditFloat.clearTextWatchers()
        valueAsEditInteger.clearTextWatchers()
        textInputLayoutText.error = ""
        textInputLayoutFloat.error = ""
        textInputLayoutInteger.error = ""
        iconActionsContainer.setVisible(false)
        mandatoryFrame.setVisible(false)
    }

    /**
     * Shows the row as a section caption: the value area is hidden and the title is brown. The
     * divider is made INVISIBLE rather than GONE, so it keeps its space.
     */
    fun updateCaption(title: String) {
        this.fieldBottom.setVisible(false)
        divider.visibility = View.INVISIBLE
        imageLock.setVisible(false)
        iconFileType.setVisible(false)
        imageTick.setVisible(false)
        ViewUtils.setTextColor(this.title, R.color.brown)

        this.title.text = title
    }

    /**
     * Binds a field to the row and picks its presentation from the field type, the read-only state
     * and the flags above. Expects reset() to have run first on a reused row.
     */
    fun updateFieldView(fieldItem: FormListFieldItem) {
        ViewUtils.setTextColor(value, R.color.brown_light)
        val cField = fieldItem.field
        // The lowercased enum name feeds the accessibility text. For example, a mandatory TEXT
        // field gets "text, field_mandatory". Lowercasing uses the default locale.
        val fieldType = cField.type.toString().toLowerCase()

        // Non-mandatory fields keep the title color set earlier, which is blue after reset.
        if (cField.isMandatory()) {
            if (cField.isEmpty && highlightEmptyMandatoryFields) {
                ViewUtils.setVisible(mandatoryFrame, true)
                ViewUtils.setTextColor(this.title, R.color.red)
            } else {
                ViewUtils.setTextColor(this.title, R.color.brown)
            }
            fieldView.contentDescription = "$fieldType, field_mandatory"
        } else {
            fieldView.contentDescription = fieldType
        }

        title.isSingleLine = !itemTitleExpanded
        title.maxLines = if (itemTitleExpanded) Integer.MAX_VALUE else 1
        title.ellipsize = if (itemTitleExpanded) null else TextUtils.TruncateAt.END

        val fieldDisplayName = fieldItem.fieldDisplayName
        // Example: spacesCount 2, display name "Name", mandatory field gives "  Name*".
        val titleText = getTextWithSpaces(fieldItem, fieldDisplayName) + if (cField.isMandatory()) "*" else ""
        title.text = titleText
        title.setVisible(!fieldItem.hideTitle)

        if (fieldItem.hideTitle)
            divider.setHidden(true)

        var visualValue = COFieldHelper.getVisualValue(cField)

        val isReadOnly = if (isReadOnlyMode) true else cField.isReadOnly()

        // The cast is reached only after the type == TEXT check, because && short-circuits. A
        // light field is a plain TEXT field (not a signature, not geo search), a FLOAT or an
        // INTEGER.
        val isLight: Boolean =
            (cField.type == CFType.TEXT && (!(cField as CFText).isSignature()) && !cField.isGeoSearch) || (cField.type == CFType.FLOAT
                    || cField.type == CFType.INTEGER)

        if (isReadOnly.not() && isLight) {
            // Text the user has typed but not committed takes precedence over the stored value, so
            // it survives a rebind.
            if (cField.getInputText() != null) {
                visualValue = cField.getInputText()
            }

            // Since isLight admits only TEXT, FLOAT and INTEGER, the else branches here mean
            // INTEGER.
            val textInputLayout = when (cField.type) {
                CFType.TEXT -> textInputLayoutText
                CFType.FLOAT -> textInputLayoutFloat
                else -> textInputLayoutInteger
            }

            val valueEdit  = when (cField.type) {
                CFType.TEXT -> valueAsEditText
                CFType.FLOAT -> valueAsEditFloat
                else -> valueAsEditInteger
            }

            // The text is set before the caller's watcher is attached, so filling the editor does
            // not report a change.
            valueEdit.setText(getTextWithSpaces(fieldItem, visualValue))
            valueEdit.setOnEditorActionListener(onValueEditActionListener)
            valueEdit.addTextChangedListener(onValueEditTextWatcher)
            valueEdit.setOnFocusChangeListener(onValueEditFocusChangeListener)
            valueAsEditContainer.addView(textInputLayout)
            valueAsEditContainer.setVisible(true)

            // An error is shown instead of focusing. The focus flag is cleared once used, so later
            // rebinds do not grab focus again.
            if (cField.getInputError() != null) {
                textInputLayout.error = cField.getInputError()
            } else if (cField.isFocused) {
                cField.setFocused(false)
                valueEdit.requestFocus()
                // The keyboard is requested 200 ms later, after the editor has been added and laid
                // out.
                valueEdit.postDelayed({
                    showKeyboard(valueEdit)
                }, 200)
            }
        } else {
            value.setVisible(true)
            // A reference list whose related CO is hidden, or that has no value, falls through to
            // plain text.
            if (cField.type == CFType.REFERENCE_TO_LIST && !fieldItem.isRelatedCOHidden
                && cField.getValueBySpecifyType() != null) {
                val rtlFieldValue = createClickableRTLFieldValue(cField as CFReferenceToList)

                // LinkMovementMethod routes taps on the text to the spans set in it.
                value.movementMethod = LinkMovementMethod.getInstance()
                value.text = rtlFieldValue

            } else {
                // a negative key means the field is empty
                if (cField.type == CFType.PRIMARY_KEY && cField.getValueBySpecifyType() != null) {
                    val primaryKey = cField.getValueBySpecifyType() as Int
                    if (primaryKey < 0) {
                        visualValue = ""
                    }
                }
                // The TextView is reused, so the movement method left by an earlier reference-list
                // bind is removed here.
                value.movementMethod = null
                value.text = getTextWithSpaces(fieldItem, visualValue)
            }

        }
        placeholder.text = fieldItem.hint

        when (cField.type) {
            CFType.COLOR -> updateColorFieldView(visualValue)
            // updateFaIconFieldView reads value.text, so it depends on the text set just above.
            CFType.FA_ICON -> updateFaIconFieldView()
            CFType.CONNECTOR_GRAPH -> updateConnectorGraphFieldView()
            CFType.FORMATTED_TEXT -> updateFormattedTextFieldView()
            else -> placeholder.setVisible(visualValue.length == 0)
        }

        fieldView.setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.white, null))

        // The lock and tick use the field's own flag, not isReadOnlyMode. The tick marks a filled
        // field.
        if (cField.isReadOnly()) {
            imageLock.setVisible(cField.isReadOnly())
            imageTick.setVisible(false)
        } else {
            imageTick.setVisible(!cField.isEmpty())
            imageLock.setVisible(false)
        }

        when (cField.type) {
            CFType.ENUM -> {
                val cfEnum = cField as CFArray
                // Example: three options with no body become radio buttons; a fourth option, or
                // any option with a body, keeps the normal value display.
                val canBeRadioBtn = (cfEnum.options.size in 1..3) && cfEnum.options.all { it.body == null || it.body.size == 0 }
                if (canBeRadioBtn) {
                    setupRadioGroupForEnum(cfEnum)
                }
            }
            CFType.REFERENCE_TO_LIST -> {
                // Lifts the two-line limit that reset sets, so long reference lists are shown in
                // full.
                value.maxLines = Integer.MAX_VALUE
            }
            CFType.TEXT -> {
                // The cast holds because this branch runs only for TEXT fields.
                if ((cField as CFText).isGeoSearch && !cField.isEmpty)
                    buttonClearValue.setVisible(true)
            }
            else -> {}
        }

        iconFileType.setVisible(cField.type == CFType.FILE)

        // Both action controls start hidden; showActionButtons, called afterward, reveals
        // whichever applies.
        flatButton.setVisible(false)
        iconActionsContainer.setVisible(false)

        // The lambda reads onBtnClearClickListener when clicked, so it uses whatever listener is
        // set at that moment.
        buttonClearValue.setOnClickListener { onBtnClearClickListener?.invoke(fieldItem) }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
     */
    private fun showKeyboard(editText: View) {
        editText.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * A parse failure or an exception paints the swatch white and logs the error. An empty value
     * leaves the color unchanged and hides the swatch.
     */
    private fun updateColorFieldView(value: String) {
        if (!TextUtils.isEmpty(value)) {
            try {
                (valueAsColor.background as GradientDrawable).setColor(ColorUtils.parseColor(value, Color.WHITE))
            } catch (ex: Exception) {
                logger.toError(ex)
                (valueAsColor.background as GradientDrawable).setColor(Color.WHITE)
            }
        }
        this.value.setVisible(false)
        valueAsEditContainer.setVisible(false)
        valueAsIcon.setVisible(false)
        valueAsColor.setHidden(value.isEmpty())
        placeholder.setVisible(false)
    }

    private fun updateFaIconFieldView() {
        // Clears the icon left by a previous bind, so a failed font lookup shows nothing.
        valueAsIcon.setImageResource(R.color.transparent)
        val valueText = value.text.toString()
        if (!TextUtils.isEmpty(valueText)) {
            try {
                // Names containing "outline" get false for the third FontDrawable argument; all
                // others get true.
                val ispro = !valueText.contains("outline")
                val d = FontDrawable(context, valueText, ispro, false)
                val textSize: Int =
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12F,
                            context.resources.displayMetrics).toInt()
                d.setTextSize(textSize.toFloat())
                valueAsIcon.setImageDrawable(d)

            } catch (ex: Exception) {
                logger.toError(ex)
            }
        }
        value.setVisible(false)
        valueAsEditContainer.setVisible(false)
        valueAsIcon.setVisible(true)
        placeholder.setVisible(false)
    }

    private fun updateConnectorGraphFieldView() {
        valueAsIcon.setImageResource(R.drawable.connector)
        valueAsIcon.setVisible(true)
        value.setVisible(false)
        valueAsEditContainer.setVisible(false)
        valueAsColor.setVisible(false)
        placeholder.setVisible(false)


    }

    private fun updateFormattedTextFieldView() {
        valueAsIcon.setImageResource(R.drawable.ic_formatted_text)
        valueAsIcon.setVisible(true)
        value.setVisible(false)
        valueAsEditContainer.setVisible(false)
        valueAsColor.setVisible(false)
        placeholder.setVisible(false)
    }

    /**
     * An empty default value means only ids are known, so the ids themselves are shown. Otherwise
     * the visual names are shown.
     */
    private fun createClickableRTLFieldValue(cField: CFReferenceToList): CharSequence? {
        val separator = ", "

        return if (TextUtils.isEmpty(cField.getDefaultValue())) {
            createRTLIdsClickableValue(cField, separator)
        } else {
            createRTLVisualClickableValue(cField, separator)
        }
    }

    /**
     * Returns null when there are no RTL values, leaving the TextView empty.
     */
    private fun createRTLVisualClickableValue(cField: CFReferenceToList, separator: String): Spannable? {
        val rtlValues = cField.getDefaultValueAsRTL()
        val rtlVisualValues = COFieldHelper.getRTLVisualValues(cField)
        if (rtlValues == null) return null

        // Visual values are copied only when both lists have the same size; otherwise each entry
        // keeps the visualValue it already had.
        if (rtlValues.size == rtlVisualValues.size) {
            for (i in rtlValues.indices) {
                rtlValues[i].visualValue = rtlVisualValues[i]
            }
        }

        val joinedIdsBuilder = StringBuilder()

        var i = 0
        // Every entry but the last is followed by the separator, so no separator trails the text.
        while (i < rtlValues.size - 1) {
            val value = rtlValues[i]
            joinedIdsBuilder.append(value.visualValue ?: "").append(separator)
            i++
        }

        if (rtlValues.isNotEmpty()) {
            joinedIdsBuilder.append(rtlValues[rtlValues.size - 1].visualValue ?: "")
        }

        val spannableValue = SpannableString(joinedIdsBuilder.toString()) as Spannable
        var from = 0

        // The span offsets repeat the joining step. Example: "Alpha" and "Bo" give "Alpha, Bo"
        // with spans [0,5) and [7,9). A null visualValue yields an empty span.
        for (rtlValue in rtlValues) {
            val rtlIdSpan = RTLIdSpan(cField.getCoID(), rtlValue.id, onRtlIdClick)
            val endPos = from + (rtlValue.visualValue?.length ?: 0)
            spannableValue.setSpan(rtlIdSpan, from, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            from = endPos + separator.length
        }

        return spannableValue
    }

    /**
     * Example: ids [12, 7] give "12, 7" with spans [0,2) and [4,5). A negative id's span also
     * covers its minus sign.
     */
    private fun createRTLIdsClickableValue(cField: CFReferenceToList, separator: String): Spannable {
        val valueBySpecifyType = cField.getValueBySpecifyType()
        val ids: IntArray = valueBySpecifyType as IntArray
        val joinedIds = StringUtils.join(ArrayUtils.toObject(ids), separator)

        val spannableValue = SpannableString(joinedIds) as Spannable
        var from = 0

        for (id in ids) {
            val rtlIdSpan = RTLIdSpan(cField.getCoID(), id, onRtlIdClick)
            val endPos = from + id.toString().length
            spannableValue.setSpan(rtlIdSpan, from, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            from = endPos + separator.length
        }

        return spannableValue
    }

    /**
     * Prefixes the text with spacesCount spaces; a zero or negative count returns the text
     * unchanged.
     */
    private fun getTextWithSpaces(fieldItem: FormListFieldItem, visualValue: String): String {
        if (fieldItem.spacesCount <= 0)
            return visualValue

        val builder = StringBuilder()
        (0 until fieldItem.spacesCount).forEach { _ ->
            builder.append(" ")
        }
        builder.append(visualValue)
        return builder.toString()
    }

    /**
     * Replaces the value text with one radio button per option.
     */
    private fun setupRadioGroupForEnum(cfArray: CFArray) {
        valueContainer.setVisible(false)
        fieldOptionsRadioBtns.removeAllViews()

        for (i in cfArray.options.indices) {
            val radioBtn: RadioButton = createRadioButton(cfArray, i)
            fieldOptionsRadioBtns.addView(radioBtn)
        }

        // The listener is attached after the buttons, including any pre-checked one, are added, so
        // building the group does not trigger it.
        fieldOptionsRadioBtns.setOnCheckedChangeListener(onOptionsCheckedChangedListener)

        // reset detaches the group, so on a fresh bind it is added here. The check avoids adding
        // it twice when this runs again without a reset.
        if (fieldOptionsRadioBtns.parent == null)
            fieldOptionsContainer.addView(fieldOptionsRadioBtns)
        fieldOptionsContainer.setVisible(true)
    }


    private fun createRadioButton(cfArray: CFArray, i: Int): RadioButton {
        val radioBtn = createStyledRadioButton()

        radioBtn.text = cfArray.options[i].name
        // The tag carries the option id, so whoever handles the checked change can map the button
        // back to an option.
        radioBtn.tag = cfArray.options[i].id
        // Example: with a selected variant and value "5", only the option with id 5 is checked.
        radioBtn.isChecked = cfArray.hasSelectedVariant()
                && (cfArray.value == cfArray.options[i].id.toString())
        radioBtn.isEnabled = !cfArray.isReadOnly()
        radioBtn.setOnClickListener {
        }
        return radioBtn
    }

    private fun createStyledRadioButton(): RadioButton {
        val radioBtn = RadioButton(context, null, 0, R.style.RadioButton_Small_Form)
        radioBtn.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.radio_small, 0, 0, 0
        )
        radioBtn.compoundDrawablePadding = radioBtn.context.resources.getDimensionPixelSize(R.dimen.padding_base)
        radioBtn.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        radioBtn.minHeight = 0
        // Zero width with weight 1 splits the row equally, for example thirds for three options.
        radioBtn.layoutParams = RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        radioBtn.setPadding(radioBtn.context.resources.getDimensionPixelSize(R.dimen.dp2), 0, 0, 0)
        return radioBtn
    }

    /**
     * A drawable wins and shows the action icon. Without one, only the first custom action is
     * shown as a flat text button. With neither, the flat button stays as updateFieldView left it.
     */
    fun showActionButtons(fieldItem: FormListFieldItem, actionsDrawable: Drawable?, actionsCount: Int) {
        iconActionsContainer.setVisible(actionsDrawable != null)

        if (actionsDrawable != null) {
            iconActions.setImageDrawable(actionsDrawable)
            iconActionsContainer.setOnClickListener(onActionIconClickListener)
            iconActions.contentDescription = getContentDescription(actionsCount, fieldItem)
        } else if (fieldItem.customActions != null) {
            val action = fieldItem.customActions!![0]
            flatButton.text = action.name.toUpperCase()
            flatButton.setOnClickListener {
                // The field is attached to the action at click time, so the handler receives the
                // field of the row's latest bind.
                action.relatedField = fieldItem.field
                onFieldCustomActionClickListener?.invoke(action)
            }
            ViewUtils.setVisible(flatButton, true)
        }
    }

    /**
     * More than one action gives "field_actions". Otherwise the checks run in order: attachment,
     * comment, position, barcode. A photo field with attachments forbidden falls through to the
     * later checks, and null is returned if none match.
     */
    private fun getContentDescription(actionsCount: Int, section: FormListFieldItem): String? {
        if (actionsCount > 1) {
            return "field_actions"
        } else {
            val field = section.field

            if (field.isPhoto() || field.isVideo()) {
                if (!attachmentsForbidden) {
                    return "field_attachment"

                }
            }
            if (field.isComment()) {
                return "field_comment"
            } else if (field.isSysPositionField()) {
                return "field_position"
            } else if (field.type === CFType.TEXT && !field.isReadOnly() && (field as CFText).isBarcode && !field.isGeoSearch) {
                return "field_barcode"
            }

            return null
        }
    }

    /**
     * Overrides the placeholder visibility that updateFieldView chose.
     */
    fun setPlaceholderVisible(isVisible: Boolean) {
        placeholder.setVisible(isVisible)
    }

    companion object {
        /**
         * One logger shared by all rows; it records font and color parse failures.
         */
        private val logger = LoggerFactory.getLogger(FormFieldView::class.java)
    }

}
