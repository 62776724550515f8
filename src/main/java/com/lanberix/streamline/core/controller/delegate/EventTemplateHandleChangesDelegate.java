package com.lanberix.streamline.core.controller.delegate;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.TemplateHandleChangesDelegate;
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.entity.TemplateModification;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexType;

import java.util.List;

/**
 * Handle changes in template that has any events on which this template was used.<br/>
 * All events will be notified about a changes.
 */
public class EventTemplateHandleChangesDelegate implements TemplateHandleChangesDelegate {

	@Dependency(type = CompilationProviderImpl.class)
	protected CompilationProvider compilationProvider;

	@Dependency(type = EventProviderImpl.class)
	protected EventProvider eventProvider;

	/**
	 * Handle changes in provided templates.<br/>
	 * If new flex elements were added or existing elements were deleted or renamed, then all related events
	 * of today will be notified about that changes.<br/>
	 * <br/>
	 * See cases where this delegate will not return any notifications<br/>
	 * - <code>storedTemplate</code> or <code>receivedTemplate</code> is <code>null</code>;<br/>
	 * - <code>storedTemplate.content</code> or <code>receivedTemplate.content</code> is <code>null</code>.
	 * @param storedTemplate 	- Template that was applied when event was started
	 * @param receivedTemplate	- Actual template that was downloaded
	 */
	@Override
	public void handleTemplateChanges(Template storedTemplate, Template receivedTemplate) {
		// Nothing is notified when either template or its content is null.
		if (canContinue(storedTemplate, receivedTemplate)) {
			// Additions take priority, so a template with both new and removed elements is
			// reported only as ADDED_NEW_ELEMENTS.
			if (wereAddedNewElements(storedTemplate, receivedTemplate)) {
				notifyEvents(receivedTemplate.getTemplateId(), TemplateModification.ADDED_NEW_ELEMENTS);
			} else if (wereDeletedOrRenamedElements(storedTemplate, receivedTemplate)) {
				notifyEvents(receivedTemplate.getTemplateId(), TemplateModification.RENAMED_OR_DELETED_ELEMENTS);
			}
		}
	}

	protected boolean canContinue(Template storedTemplate, Template receivedTemplate) {
		return !(
				(storedTemplate == null || receivedTemplate == null) ||
				(storedTemplate.getContent() == null || receivedTemplate.getContent() == null)
		);
	}

	/**
	 * Items of the received content at any depth are checked, and each one is looked up at any
	 * depth of the stored tree.
	 */
	protected boolean wereAddedNewElements(Template storedTemplate, Template receivedTemplate) {
		return wereAddedNewElements(storedTemplate.getContent(), receivedTemplate.getContent());
	}

	private boolean wereAddedNewElements(List<FlexBase> stored, List<FlexBase> received) {
		for (FlexBase flexBase: received) {
			if (!containsFlexBase(stored, flexBase.getId())) {
				return true;
			}
			if (flexBase.getType() == FlexType.SET
					&& wereAddedNewElements(stored, ((FlexFolder) flexBase).getContent())) {
				return true;
			}
		}
		return false;
	}

	protected boolean wereDeletedOrRenamedElements(Template storedTemplate, Template receivedTemplate) {
		return wereDeletedOrRenamedElements(storedTemplate.getContent(), receivedTemplate.getContent());
	}

	/**
	 * @param	stored	- A list of previously compiled items.
	 * @param	received- A list of newly downloaded items
	 * @return	<code>true</code> if there any elements were deleted or renamed.
	 */
	protected boolean wereDeletedOrRenamedElements(List<FlexBase> stored,
												   List<FlexBase> received) {
		// Items are matched by id anywhere in the received tree, so moving an item into another
		// folder is not a change. Only a missing id or a changed name counts.
		for (FlexBase flexBase: stored) {
			if (!containsFlexBase(received, flexBase.getId())) {
				return true;
			} else {
				FlexBase newFlexBase = findFlexBaseById(received, flexBase.getId());
				if (newFlexBase != null && !flexBase.getName().equals(newFlexBase.getName())) {
					return true;
				}
				// Folder children are checked against the whole received tree, not only against
				// the matching folder.
				if (flexBase.getType() == FlexType.SET) {
					if (wereDeletedOrRenamedElements(((FlexFolder) flexBase).getContent(), received)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Visit all items in list and its child (for folder items) and determine if the item with id is present.
	 * @param list
	 * @param id
	 * @return	<code>true</code> if item was found
	 */
	protected boolean containsFlexBase(List<FlexBase> list, String id) {
		return findFlexBaseById(list, id) != null;
	}

	/**
	 * Search item with received <code>id</code>. Items will be visited from the first level element to last.<br/>
	 * @param	source
	 * @param	id
	 * @return	<code>FlexBase</code> object with provided <code>id</code> or <code>null</code> if no item
	 * 			was found
	 */
	protected FlexBase findFlexBaseById(List<FlexBase> source, String id) {
		// Depth-first, pre-order search. With duplicate ids the first one met wins.
		for (FlexBase child: source) {
			if (child.getId().equals(id)) {
				return child;
			} else if (child.getType() == FlexType.SET) {
				FlexBase childFlexBase = findFlexBaseById(((FlexFolder) child).getContent(), id);
				if (childFlexBase != null) {
					return childFlexBase;
				}
			}
		}
		return null;
	}

	protected void notifyEvents(String templateId, TemplateModification modification) {
		// Only today's events are candidates.
		List<Event> events = eventProvider.getEventsToday();
		// State is saved once after the loop, even when no event matched, but not when there are
		// no events.
		if (events != null && !events.isEmpty()) {
			for (Event event: events) {
				if (isEventBasedOnTemplate(event, templateId)) {
					notifyEvent(event, modification);
				}
			}
			// Save the events state
			eventProvider.saveState();
		}
	}

	protected boolean isEventBasedOnTemplate(Event event, String templateId) {
		Template template = event.getTemplate();
		if (template == null) {
			// Template is not loaded, build it from the head compilation to check its templateId
			try {
				// A StatusException makes this event count as unrelated, so the loop goes on with
				// the remaining events.
				template = compilationProvider.build(event.getCompilationHead().getId());
			} catch (StatusException e) {
				// Ignore errors
				return false;
			}
		}
		return template != null && template.getTemplateId().equals(templateId);
	}

	protected void notifyEvent(Event event, TemplateModification modification) {
		// Overwrites any earlier modification, so only the latest kind is kept. lastChanged is
		// wall-clock milliseconds.
		event.templateModification = modification;
		event.lastChanged = System.currentTimeMillis();
	}
}
