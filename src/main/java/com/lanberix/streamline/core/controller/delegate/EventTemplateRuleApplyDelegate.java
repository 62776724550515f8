/*
 * Applies an event template's rules to the template's items: each rule's filters decide whether
 * its action (hide or make mandatory) is switched on or off for its target items. onLoadTemplate
 * builds one FilterMatcher and one Action per rule id and then evaluates every rule. Both resolve
 * item ids to the template's own item objects once, when they are built. Evaluation therefore
 * reads the items' current values and writes flags straight onto those items, and onChangeItem
 * re-evaluates all rules against the same objects.
 */
package com.lanberix.streamline.core.controller.delegate;

import androidx.collection.SparseArrayCompat;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.TemplateRuleApplyDelegate;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.template.TemplateRule;
import com.lanberix.streamline.core.model.template.TemplateRuleAction;
import com.lanberix.streamline.core.model.template.TemplateRuleFilter;
import com.lanberix.streamline.core.model.template.TemplateRuleResult;
import com.lanberix.streamline.domain.Logger;

import java.util.ArrayList;
import java.util.List;

public class EventTemplateRuleApplyDelegate extends TemplateRuleApplyDelegate {

	Logger log = LoggerFactory.getLogger(EventTemplateRuleApplyDelegate.class);
	protected Event event;
	/**
	 * Keyed by rule id, filled by initActions and read by applyRule; like filters, it stays null
	 * until onLoadTemplate has run with usable data, and applyRules needs both maps.
	 */
	protected SparseArrayCompat<Action> actions;
	protected SparseArrayCompat<FilterMatcher> filters;

	/**
	 * Applies the template rules of the event's template
	 * @param event
	 */
	public EventTemplateRuleApplyDelegate(Event event) {
		super(event.getTemplate());
		this.event = event;
	}

	@Override
	public void onLoadTemplate() {
		initFilters();
		initActions();
		applyRules();
	}

	protected void initFilters() {
		if (!haveData()) return;
		filters = new SparseArrayCompat<>();
		for (TemplateRule rule: template.getRules()) {
			filters.put(rule.getId(), new FilterMatcher(rule.getFilter()));
		}
	}

	/**
	 * Partial events, and templates without content or without rules, are skipped by every init
	 * and apply step.
	 */
	protected boolean haveData() {
		return !event.isPartial() && template != null && template.getContent() != null
				&& !template.getContent().isEmpty()
				&& template.getRules() != null && !template.getRules().isEmpty();
	}

	protected void initActions() {
		if (!haveData()) return;
		actions = new SparseArrayCompat<>(template.getRules().size());
		for (TemplateRule rule: template.getRules()) {
			actions.put(rule.getId(), new Action(rule.getResult()));
		}
	}

	/**
	 * Re-evaluates every rule after an item changes, using the filters and actions built by
	 * onLoadTemplate.
	 */
	@Override
	public void onChangeItem() {
		applyRules();
	}

	protected void applyRules() {
		if (!haveData()) return;
		for (TemplateRule rule: template.getRules()) {
			applyRule(rule);
		}
	}

	protected void applyRule(TemplateRule rule) {
		int ruleId = rule.getId();
		log.toTrace(String.format("Apply template rule %d", ruleId));
		FilterMatcher filterMatcher = filters.get(ruleId);
		Action action = actions.get(ruleId);
		// A rule without an action is skipped; a rule without a matcher still runs with false,
		// which switches its action off.
		if (action != null) {
			boolean matchesFilters = filterMatcher != null && filterMatcher.matches();
			// The action always receives the match result. A HIDE rule therefore hides its targets
			// while its filters match and unhides them once they stop matching.
			action.applyAction(matchesFilters);
		}
	}

	/**
	 * @param   itemId    - <code>id</code> of requested item
	 * @return  {@link FlexBase} object that was found by <code>itemId</code> or
	 *          <code>null</code> if no objects by received <code>id</code>.
	 */
	FlexBase findFlexBaseById(String itemId) {
		return findFlexBaseById(template.getContent(), itemId);
	}

	/**
	 * Depth-first search in list order that descends into SET items; the first item with the id
	 * wins, and null comes back when none has it.
	 */
	private FlexBase findFlexBaseById(List<FlexBase> flexBaseList, String itemId) {
		for (FlexBase flexBase: flexBaseList) {
			if (flexBase.getId().equals(itemId)) {
				return flexBase;
			} else if (flexBase.getType() == FlexType.SET) {
				FlexFolder folder = (FlexFolder) flexBase;
				FlexBase child = findFlexBaseById(folder.getContent(), itemId);
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	final class Action {
		TemplateRuleAction action;
		List<FlexBase> flexBaseList;

		public Action(TemplateRuleResult ruleResult) {
			action = ruleResult.getAction();
			// Target ids that match no item are dropped, so this list can be shorter than the
			// rule's targets.
			flexBaseList = new ArrayList<>(ruleResult.getTargetItems().size());
			for (String id: ruleResult.getTargetItems()) {
				FlexBase flexBase = findFlexBaseById(id);
				if (flexBase != null) {
					flexBaseList.add(flexBase);
				}
			}
		}

		public void applyAction(boolean matchesFilter) {
			// Any other action value leaves the targets unchanged.
			switch (action) {
				case HIDE:
					setHidden(matchesFilter);
					break;
				case MAKE_MANDATORY:
					makeMandatory(matchesFilter);
					break;
			}
		}

		private void setHidden(boolean matchesFilter) {
			for (FlexBase flexBase: flexBaseList) {
				flexBase.setHidden(matchesFilter);
			}
		}

		private void makeMandatory(boolean matchesFilter) {
			for (FlexBase flexBase: flexBaseList) {
				flexBase.setMandatory(matchesFilter);
			}
		}
	}

	/**
	 * Matches rule filters combined by OR and AND operators
	 */
	final class FilterMatcher {
		List<EventTemplateRuleFilter> filtersByOrOperator = new ArrayList<>();
		List<EventTemplateRuleFilter> filtersByAndOperator = new ArrayList<>();


		public FilterMatcher(ArrayList<TemplateRuleFilter> ruleFilterList) {
			for (TemplateRuleFilter ruleFilter: ruleFilterList) {
				// A filter joins the OR group if it has a parent (parent above zero) or is the
				// parent of another filter; every other filter joins the AND group. Example:
				// filters 1 (parent 0), 2 (parent 1) and 3 (parent 0, no children) give (1 OR 2)
				// AND 3.
				if (ruleFilter.getParent() > 0 || haveChild(ruleFilter.getId(), ruleFilterList)) {
					filtersByOrOperator.add(new EventTemplateRuleFilter(
							findFlexBaseById(ruleFilter.getItemId()),
							ruleFilter));
				} else {
					filtersByAndOperator.add(new EventTemplateRuleFilter(
							findFlexBaseById(ruleFilter.getItemId()),
							ruleFilter));
				}
			}
		}

		private boolean haveChild(int id, ArrayList<TemplateRuleFilter> ruleFilterList) {
			for (TemplateRuleFilter ruleFilter: ruleFilterList) {
				if (ruleFilter.getParent() == id) {
					return true;
				}
			}
			return false;
		}

		public boolean matches() {
			// An empty OR group counts as true and an empty AND group passes, so an empty filter
			// list matches.
			return matchesByOrOperator() && matchesByAndOperator();
		}

		private boolean matchesByOrOperator() {
			if (filtersByOrOperator.isEmpty()) return true;
			for (EventTemplateRuleFilter filter: filtersByOrOperator) {
				if (filter.matches()) {
					return true;
				}
			}
			return false;
		}

		private boolean matchesByAndOperator() {
			for (EventTemplateRuleFilter filter: filtersByAndOperator) {
				if (!filter.matches()) {
					return false;
				}
			}
			return true;
		}
	}
}
