/*
 * Evaluates one rule filter against one template item: the operator decides how the item's current
 * value is compared with the rule's value string. Equality, emptiness and substring checks use the
 * item value as given. Numeric checks compare with BigInteger or BigDecimal, and date and time
 * checks parse the rule value with the dd/MM/yyyy or HH:mm pattern. An operator used on an
 * unsuitable item type is logged and treated as no match, as are a missing item and the IGNORE
 * operator.
 */
package com.lanberix.streamline.core.controller.delegate;

import android.text.TextUtils;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexNumeric;
import com.lanberix.streamline.core.model.flex.FlexText;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.template.TemplateRuleFilter;
import com.lanberix.streamline.core.model.template.TemplateRuleOperator;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.DateUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class EventTemplateRuleFilter {
	Logger log = LoggerFactory.getLogger(EventTemplateRuleFilter.class);
	FlexBase flexBase;
	TemplateRuleOperator operator;
	String value;
	protected SimpleDateFormat dateFormat;
	protected SimpleDateFormat timeFormat;

	public EventTemplateRuleFilter(FlexBase flexBase, TemplateRuleFilter ruleFilter) {
		this.flexBase = flexBase;
		this.operator = ruleFilter.getOperator();
		this.value = ruleFilter.getValue();
		// Each filter builds its own pair of formats, so no SimpleDateFormat is shared between
		// filters.
		dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
		timeFormat = new SimpleDateFormat("HH:mm", Locale.UK);
	}

	public boolean matches() {
		if (flexBase == null) {
			return false;
		}

		if (operator == TemplateRuleOperator.IGNORE) {
			return false;
		}

		switch (operator) {
			case IS:
				return is();
			case IS_NOT:
				return isNot();
			case IS_EMPTY:
				return isEmpty();
			case IS_NOT_EMPTY:
				return isNotEmpty();
			case CONTAINS:
				return contains();
			case DOES_NOT_CONTAIN:
				return doesNotContain();
			// The ordering operators need a non-empty item; their helpers then also require the
			// item to differ from the rule value.
			case GREATER:
				return !flexBase.isEmpty() && greater();
			case LESS:
				return !flexBase.isEmpty() && less();
			case BEFORE:
				return !flexBase.isEmpty() && before();
			case AFTER:
				return !flexBase.isEmpty() && after();
			default:
				return false;
		}
	}

	public boolean is() {
		if (flexBase.getType() == FlexType.SET) {
			log.toError("Try to use `is()` for folder type");
			return false;
		}

		// A null item value matches only a null rule value; an empty rule string does not match
		// it.
		if (((FlexValue) flexBase).getValue() == null) {
			return value == null;
		} else {
			return isFlexValueEquals();
		}
	}

	protected boolean isFlexValueEquals() {
		FlexValue flexValue = (FlexValue) flexBase;
		switch (flexValue.getType()) {
			case DATE:
				try {
					// An unparsable rule value makes the item unequal instead of failing.
					Date date = dateFormat.parse(value);
					return DateUtils.isDayAndYearSame(date, (Date) flexValue.getValue());
				} catch (ParseException e) {
					return false;
				}
			case TIME:
				try {
					Date time = timeFormat.parse(value);
					return DateUtils.isHoursAndMinutesSame(time, (Date) flexValue.getValue());
				} catch (ParseException e) {
					return false;
				}
		}
		// Other types compare the value's string form exactly, so a value printing as 5.0 does not
		// equal a rule value of 5.
		return flexValue.getValue().toString().equals(value);
	}

	public boolean isNot() {
		if (flexBase.getType() == FlexType.SET) {
			log.toError("Try to use `isNot()` for folder type");
			return false;
		}

		// An empty item differs from any non-empty rule value; against a null or empty rule value
		// it does not match.
		if (flexBase.isEmpty()) {
			return !TextUtils.isEmpty(value);
		} else {
			return !isFlexValueEquals();
		}
	}

	public boolean isEmpty() {
		return flexBase.isEmpty();
	}

	public boolean isNotEmpty() {
		return !flexBase.isEmpty();
	}

	public boolean contains() {
		if (flexBase.getType() != FlexType.TEXT) {
			log.toError(String.format("Try to use `contains()` for type %s", flexBase.getType()));
			return false;
		}

		// A null text value fails both contains and doesNotContain, so for such an item the two
		// are not complements.
		if (((FlexValue) flexBase).getValue() == null) {
			return false;
		} else {
			return isFlexTextContains();
		}
	}

	private boolean isFlexTextContains() {
		return ((FlexText) flexBase).getValue().toString().contains(value);
	}

	public boolean doesNotContain() {
		if (flexBase.getType() != FlexType.TEXT) {
			log.toError(String.format("Try to use `doesNotContain()` for type %s", flexBase.getType()));
			return false;
		}

		if (((FlexValue) flexBase).getValue() == null) {
			return false;
		} else {
			return !isFlexTextContains();
		}
	}

	public boolean greater() {
		if (flexBase.getType() != FlexType.NUMERIC) {
			log.toError(String.format("Try to use `greater()` for type %s", flexBase.getType()));
			return false;
		}

		FlexNumeric flexNumeric = (FlexNumeric) flexBase;
		// Greater means the item differs from the rule value and is numerically larger: item 7
		// against rule 5 matches, and item 5 against rule 5 does not.
		return flexNumeric.isValueSupported(value) && isNot() && isGreater(flexNumeric);
	}

	private boolean isGreater(FlexNumeric flexNumeric) {
		String numericValue = flexNumeric.getValue().toString();
		// isFloatPoint selects BigDecimal, otherwise BigInteger. BigDecimal compareTo ignores
		// scale, so 5.0 and 5 compare equal here even though isNot treats them as different.
		if (flexNumeric.isFloatPoint) {
			BigDecimal flexBaseValue = new BigDecimal(numericValue);
			BigDecimal ruleValue = new BigDecimal(value);
			return flexBaseValue.compareTo(ruleValue) > 0;
		}
		else {
			BigInteger flexBigValue = new BigInteger(numericValue);
			BigInteger ruleBigValue = new BigInteger(value);
			return flexBigValue.compareTo(ruleBigValue) > 0;
		}
	}

	public boolean less() {
		if (flexBase.getType() != FlexType.NUMERIC) {
			log.toError(String.format("Try to use `less()` for type %s", flexBase.getType()));
			return false;
		}

		FlexNumeric flexNumeric = (FlexNumeric) flexBase;
		// Less means differs and is numerically smaller. Item 3 against rule 5 matches; item 5
		// against 5 does not.
		return flexNumeric.isValueSupported(value) && isNot() && isLess(flexNumeric);
	}

	private boolean isLess(FlexNumeric flexNumeric) {
		String numericValue = flexNumeric.getValue().toString();
		return flexNumeric.isFloatPoint
				? new BigDecimal(numericValue).compareTo(new BigDecimal(value)) < 0
				: new BigInteger(numericValue).compareTo(new BigInteger(value)) < 0;
	}

	public boolean before() {
		if (flexBase.getType() != FlexType.DATE && flexBase.getType() != FlexType.TIME) {
			log.toError(String.format("Try to use `before()` for type %s", flexBase.getType()));
			return false;
		}
		// Dates are compared with the day pattern and times with the hour-minute pattern; both
		// also need the item to differ from the rule value.
		return flexBase.getType() == FlexType.DATE
				? isNot() && isDateBefore()
				: isNot() && isTimeBefore();
	}

	private boolean isDateBefore() {
		return isDateTimeBefore(dateFormat);
	}

	private boolean isTimeBefore() {
		return isDateTimeBefore(timeFormat);
	}

	/**
	 * Compares epoch milliseconds of the item's Date with the parsed rule value; a parse error, a
	 * non-Date value or any other exception is logged and counts as not before.
	 */
	private boolean isDateTimeBefore(SimpleDateFormat format) {
		try {
			Date date = (Date) ((FlexValue) flexBase).getValue();
			long flexBaseTime = date.getTime();
			long ruleTime = format.parse(value).getTime();
			return flexBaseTime < ruleTime;
		} catch (Exception e) {
			log.toError(e);
			return false;
		}
	}

	public boolean after() {
		if (flexBase.getType() != FlexType.DATE && flexBase.getType() != FlexType.TIME) {
			log.toError(String.format("Try to use `after()` for type %s", flexBase.getType()));
			return false;
		}
		// After means differs and is not before, so an item whose time equals the parsed rule time
		// still counts as after whenever isNot holds for it.
		return flexBase.getType() == FlexType.DATE
				? isNot() && !isDateBefore()
				: isNot() && !isTimeBefore();
	}
}
