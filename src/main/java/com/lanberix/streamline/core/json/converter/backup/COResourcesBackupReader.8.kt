package com.lanberix.streamline.core.json.converter.backup

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObjectFull
import com.lanberix.streamline.co_core.CustomViewGroup
import com.lanberix.streamline.co_core.CustomViewHeader
import com.lanberix.streamline.co_core.ext.InstanceStatuses
import com.lanberix.streamline.co_core.ext.JournalMessage
import com.lanberix.streamline.co_core.ext.appearance.AppearanceDuration
import com.lanberix.streamline.co_core.ext.appearance.AppearanceResource
import com.lanberix.streamline.co_core.ext.appearance.AppearanceTextRule
import com.lanberix.streamline.core.model.User
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.utils.Converter
import java.util.Date

// Reads custom object resources (appearance rules, view headers, groups, journal) from a backup.
class COResourcesBackupReader {

	private val logger: Logger = LoggerFactory.getLogger(COResourcesBackupReader::class.java)

	// Reads a JSON array into a list, dropping null items; a JSON null yields null.
	private inline fun <T> nextArrayList(reader: JsonReader, readItem: (JsonReader) -> T?): ArrayList<T>? {
		// Consuming the null token keeps the reader positioned for the caller's next hasNext or
		// nextName.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val list = ArrayList<T>()
		reader.beginArray()
		while (reader.hasNext()) {
			// Null items are dropped, so the result can be shorter than the JSON array; for
			// example, [a, null, b] yields two items.
			readItem(reader)?.let { list.add(it) }
		}
		reader.endArray()
		return list
	}

	// Reads the next value through the JSON converter; a JSON null or a failed conversion yields null.
	private fun <T> nextJsonOrNull(reader: JsonReader, type: Class<T>): T? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		// A failed conversion is logged and turned into null, so one bad value leaves its field
		// empty instead of aborting the whole backup read.
		return try {
			Converter.fromJSON(type, reader)
		} catch (e: Exception) {
			val errorLogger: Logger = LoggerFactory.getLogger(CustomObjectBackupReader::class.java)
			errorLogger.toError("nextJsonOrNull error: " + e.message)
			null
		}
	}

	private fun readAppearanceTextRule(reader: JsonReader): AppearanceTextRule? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val rule = AppearanceTextRule()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"id" -> rule.id = nextIntOrDefault(reader)
				"text_color" -> rule.textColor = nextStringOrNull(reader)
				"text_align" -> rule.textAlign = nextStringOrNull(reader)
				"bold" -> rule.bold = nextBoolOrDefault(reader)
				"italic" -> rule.italic = nextBoolOrDefault(reader)
				"row_text" -> rule.rowText = nextStringOrNull(reader)
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return rule
	}

	private fun readAppearanceResource(reader: JsonReader): AppearanceResource? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val resource = AppearanceResource()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"name" -> resource.name = nextStringOrNull(reader)
				"field_ids" -> resource.fieldIds =
					nextArrayList(reader) { nextLongOrDefault(it) }?.toLongArray()
				"label_template" -> resource.labelTemplate = nextStringOrNull(reader)
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return resource
	}

	private fun readAppearanceDuration(reader: JsonReader): AppearanceDuration? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val duration = AppearanceDuration()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"name" -> duration.name = nextStringOrNull(reader)
				"value_alias" -> duration.valueAlias = nextStringOrNull(reader)
				"field_id" -> duration.fieldId = nextLongOrDefault(reader)
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return duration
	}

	/**
	 * Expects the reader to sit on the resources value. A JSON null returns null. Only
	 * "instance_views" and "journal" are read, and every other key is skipped.
	 */
	fun readCoRecords(reader: JsonReader): CustomObjectFull.CoResources? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val resources = CustomObjectFull.CoResources()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"instance_views" -> resources.instanceViews = nextArrayList(reader) { readViewHeader(it) }
				"journal" -> resources.journal = nextArrayList(reader) { readJournalMessage(it) }
				else -> {
					// skipValue consumes the whole unknown value, including nested objects, so the
					// next nextName stays in step. Newer backups with extra keys still load.
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return resources
	}

	private fun readViewHeader(reader: JsonReader): CustomViewHeader? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val viewHeader = CustomViewHeader()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"id" -> viewHeader.id = nextIntOrDefault(reader)
				"count" -> viewHeader.count = nextIntOrDefault(reader)
				"time" -> viewHeader.lastUpdateTime = nextLongOrDefault(reader)
				"last_sync" -> viewHeader.lastSyncTime = nextLongOrDefault(reader)
				"groups" -> viewHeader.groups = nextArrayList(reader) { readViewGroup(it) }
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return viewHeader
	}

	private fun readViewGroup(reader: JsonReader): CustomViewGroup? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val group = CustomViewGroup()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"id" -> group.id = nextJsonOrNull(reader, Any::class.java)
				"name" -> group.name = nextStringOrNull(reader)
				"count" -> group.count = nextIntOrDefault(reader)
				"records" -> {
					// A JSON null for "records" becomes an empty list, so addListCustomInstance is
					// still called once per "records" key.
					val instances: List<CustomInstance> =
						nextArrayList(reader) { readCustomInstance(it) } ?: emptyList()
					// Instances are added after the whole array has been read, so "records" may
					// appear before or after "count" in the object.
					group.addListCustomInstance(instances)
				}
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return group
	}

	private fun readCustomInstance(reader: JsonReader): CustomInstance? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		var id = 0
		var time = 0L
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"id" -> id = nextIntOrDefault(reader)
				"time" -> time = nextLongOrDefault(reader)
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		// Only id and time come from the backup; the other arguments are always the same fixed
		// values, with status NOT_DEFINED. Keys that are absent leave id 0 and time 0.
		return CustomInstance("", 0, id, time, emptyList(), InstanceStatuses.NOT_DEFINED)
	}

	private fun readJournalMessage(reader: JsonReader): JournalMessage? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val message = JournalMessage()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"server" -> message.server = nextStringOrNull(reader)
				"text" -> message.text = nextStringOrNull(reader)
				"date" -> message.date = nextJsonOrNull(reader, Date::class.java)
				"user" -> message.user = readJournalUser(reader)
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return message
	}

	private fun readJournalUser(reader: JsonReader): User? {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull()
			return null
		}
		val user = User()
		reader.beginObject()
		while (reader.hasNext()) {
			when (val name = reader.nextName()) {
				"id" -> user.id = nextIntOrDefault(reader)
				"name" -> user.name = nextStringOrNull(reader)
				"surname" -> user.surname = nextStringOrNull(reader)
				else -> {
					reader.skipValue()
					logger.toDebug("Skip unknown resource property $name")
				}
			}
		}
		reader.endObject()
		return user
	}

}
