/*
 * Works out how a record's tile looks: its background, border and side colours, its border width
 * and its title text. Each value comes from either an AppearanceDefault with rule lists or an
 * AppearanceData tile setup. Rules are checked in list order and the first match wins; with no
 * match, each method returns a fixed default. AppearanceDefault colour conditions are checked
 * through CustomFilterHelper, while tile options compile their rule script in a JS environment
 * built from the record's dynamic parameters. Titles fill {{alias}} placeholders with field values
 * from the co that coProvider returns for the model.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomAppearancesProvider
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co.utils.CustomFilterHelper
import com.lanberix.streamline.co_core.CustomFillParameterHolder
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.mapper.CustomFillParameterMapper
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.AppearanceData
import com.lanberix.streamline.domain.entity.AppearanceDefault
import com.lanberix.streamline.domain.entity.AppearanceTextRule
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.entity.TilePropsOption
import com.lanberix.streamline.domain.helper.AppearanceHelper
import com.lanberix.streamline.utils.Converter
import java.util.regex.Pattern

/**
 * <h3>Class: AppearanceHelperDefault</h3>
 */

internal class AppearanceHelperDefault(
        private val log: Logger
) : AppearanceHelper {

    val appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl::class.java) as CustomAppearancesProvider
    /**
     * Resolved once at construction; every lookup below goes through it by model id and server.
     */
    val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider

    /**
     * Non-greedy, so each tag is removed on its own: "<b>A</b> x" becomes "A x" rather than losing
     * everything between the first "<" and the last ">".
     */
    private val HTML_PATTERN = "<.*?>"

    override fun getBackgroundForRecord(server: String, model: ModelDefault, appearance: AppearanceDefault?, record: Record): String {
        // No appearance gives white, as a missing tile background does below.
        if (appearance == null) return "#FFFFFF"
        // With no rules, the default colour is returned before any co lookup.
        if (appearance.backgroundColorRules.isEmpty()) {
            return appearance.defaultBackgroundColor
        }

        // One filter object serves all rules; only its condition is replaced on each pass.
        val customFilter = CustomFilter()
        val co = coProvider.getCustomBy(model.id, server)

        for (rule in appearance.backgroundColorRules) {
            val (_, _, condition, color) = rule
            try {
                customFilter.condition = condition
                // The first rule whose condition matches the record decides the colour, so rule
                // order sets priority.
                if (CustomFilterHelper.matchesFilter(server, co, customFilter,
                                CustomFillParameterHolder.CustomFillParameterHolderBasic(record.id, CustomFillParameterMapper.fromDynamicParameterList(record.dynamicParameters)))) {
                    return color
                }
            } catch (e: StatusException) {
                // A failing rule is only logged and the loop goes on, so one bad condition does
                // not stop later rules; if every rule fails, the default colour is returned.
                log.toError(e)
            }
        }

        return appearance.defaultBackgroundColor
    }

    override fun getBackgroundForRecord(server: String, model: ModelDefault, appearanceData: AppearanceData, record: Record): String {
        // A missing tile, props, background or options list gives white, as does an option that
        // matches but has no colour.
        val options = appearanceData.tile?.props?.background?.options ?: return "#FFFFFF"
        return findOption(server, model, record, options)?.color ?: "#FFFFFF"
    }

    override fun getTitleForRecord(server: String, model: ModelDefault, appearance: AppearanceDefault?, record: Record): String {
        // Without text rules the title is the record id, e.g. id 42 gives "ID: 42".
        if (appearance == null || appearance.textRules.isEmpty()) {
            return "ID: " + record.id
        }

        // Only the first text rule is used; its rowText is the format.
        val instanceName = makeInstanceName(model, record, (appearance.textRules[0] as AppearanceTextRule).rowText)

        if (instanceName == null) return "ID: " + record.id

        return instanceName
    }

    override fun getTitleForRecord(server: String, model: ModelDefault, appearanceData: AppearanceData, record: Record): String {
        val format = appearanceData.tile?.rows

        if (format.isNullOrBlank())
            return "ID: " + record.id

        val title = makeInstanceName(model, record, format)
                ?: return "ID: " + record.id

        // Tags are stripped only after placeholders are filled, so tags in field values are
        // removed too.
        return title.replace(HTML_PATTERN.toRegex(), "")
    }

    /**
     * Returns null for a null or empty format, or for a model with no fields, and callers then
     * fall back to the id title. A format with no "{{" is returned as it is.
     */
    private fun makeInstanceName(model: ModelDefault, record: Record, format: String?): String? {
        if (format == null || format.isEmpty() || model.fields.isEmpty()) {
            return null
        }

        if (!format.contains("{{")) {
            return format
        }

        // Aliases keep their order and duplicates, so each placeholder gets its own argument.
        val aliases = findAliasesInDisplayFormat(format)
        val list = ArrayList<String>(aliases.size)
        // The co is looked up by the model's own server, since this method takes no server
        // argument.
        val co = coProvider.getCustomBy(model.id, model.server)

        for (alias in aliases) {
            val field = co.getCopyCustomFieldBy(alias)

            if (field == null) {
                // A missing field adds the text "null", which keeps the argument count equal to
                // the placeholder count.
                list.add("null")
                continue
            }

            list.add(
                    COFieldHelper.getVisualValueByAlias(
                            CustomFillParameterHolder.CustomFillParameterHolderBasic(
                                    record.id,
                                    CustomFillParameterMapper.fromDynamicParameterList(
                                            record.dynamicParameters
                                    )
                            ), field, null)
            )
        }

        // Arguments are passed in alias order, so the converted format must use them in that same
        // order.
        val javaFormat = Converter.displayFormatToJavaFormatString(format)
        list.trimToSize()
        return String.format(javaFormat, *list.toTypedArray())
    }

    private fun findAliasesInDisplayFormat(displayFormat: String): List<String> {
        val list = ArrayList<String>(4)
        // Only letters, digits and underscores may sit between the braces: "{{name}} - {{code}}"
        // yields [name, code], while "{{first name}}" is not matched.
        val matcher = Pattern.compile("\\{\\{([a-zA-Z0-9_]+)\\}\\}")
                .matcher(displayFormat)

        while (matcher.find()) {
            list.add(matcher.group(1))
        }

        return list
    }

    override fun getBorderWidthForRecord(server: String, model: ModelDefault, appearanceData: AppearanceData, record: Record): Int {
        // With no options or no match, the width is 1, the border is black and the side is white.
        val options = appearanceData.tile?.props?.border?.options ?: return 1
        return findOption(server, model, record, options)?.width ?: 1
    }

    override fun getBorderColorForRecord(server: String, model: ModelDefault, appearanceData: AppearanceData, record: Record): String {
        val options = appearanceData.tile?.props?.border?.options ?: return "#000000"
        return findOption(server, model, record, options)?.color ?: "#000000"
    }

    override fun getSideColorForRecord(server: String, model: ModelDefault, appearanceData: AppearanceData, record: Record): String {
        val options = appearanceData.tile?.props?.side?.options ?: return "#FFFFFF"
        return findOption(server, model, record, options)?.color ?: "#FFFFFF"
    }

    private fun findOption(server: String, model: ModelDefault, record: Record, options: List<TilePropsOption>): TilePropsOption? {
        // The co and the parameter holder are built once and shared by all options.
        val co = coProvider.getCustomBy(model.id, server)
        val dynamics = CustomFillParameterHolder.CustomFillParameterHolderBasic(
                record.id,
                CustomFillParameterMapper.fromDynamicParameterList(record.dynamicParameters)
        )

        for (option in options) {
            // A new JS environment is made for each option.
            val jsEnvironment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(server, co, dynamics)

            // An option without a rule is given the script "false".
            val script = option.rule ?: "false"

            // The first option whose script returns true is returned; with no match the result is
            // null.
            if (jsEnvironment.compileScript(script, false)) {
                return option
            }
        }

        return null
    }
}
