/*
 * Converts dashboard notification records into display items for the notifications list, either
 * one record or a whole list. Fields are copied across with null text replaced by empty strings,
 * the icon is resolved to a local file through the storage manager, and the epoch-millisecond time
 * becomes a relative label. Time and date patterns live in per-thread formatters shared by all
 * mapper instances.
 */
package com.lanberix.streamline.ui.fragments.notification.logic

import com.lanberix.streamline.R
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityDashboardNotification
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.StorageManager
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.utils.DateUtils
import com.lanberix.streamline.utils.StringUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NotificationItemMapperImpl(
    private val logger: Logger,
    private val storageManager: StorageManager,
    private val deviceManager: DeviceManager,
    private val l10n: L10NProvider
) : NotificationItemMapper {

    private val TAG = NotificationItemMapperImpl::class.qualifiedName

    override fun map(notifications: List<ActivityDashboardNotification>): List<NotificationItem> {
        return notifications.map { map(it) }
    }

    /**
     * Null server, title and message become empty strings, so every text field of the item is
     * non-null; the redirect target is converted by RedirectTargetMapper.
     */
    override fun map(notification: ActivityDashboardNotification): NotificationItem {
        return NotificationItem(
            id = notification.id,
            ciId = notification.ciId,
            coId = notification.coId,
            viewId = notification.viewId,
            server = notification.server ?: "",
            title = notification.title ?: "",
            message = notification.message ?: "",
            iconFilePath = getIconFilePath(notification.icon),
            target = RedirectTargetMapper.map(notification.target),
            opened = notification.opened,
            timestamp = getTimestamp(notification.time)
        )
    }

    private fun getTimestamp(millis: Long): String {
        // if ToDay   -> return time
        // if Yesterday -> return yesterday time
        // if other day -> return day month [year] time
        val formattedTime = getFormattedTime(millis)
        return when {
            DateUtils.isToday(millis) -> {
                formattedTime
            }
            DateUtils.isYesterday(millis) -> {
                "${l10n.getStringFor(R.string.yesterday)} $formattedTime"
            }
            else -> {
                // Both years come from Calendar instances in the default time zone, so an older
                // item from this calendar year omits the year, while one from any earlier year
                // includes it.
                val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                val itemCal = Calendar.getInstance()
                itemCal.timeInMillis = millis
                val itemYear = itemCal.get(Calendar.YEAR)
                if (itemYear == currentYear) {
                    "${dateFormatThisYear.get()!!.format(Date(millis))} $formattedTime"
                } else {
                    "${dateFormatOtherYear.get()!!.format(Date(millis))} $formattedTime"
                }
            }
        }
    }

    private fun getFormattedTime(millis: Long): String {
        // The 24-hour preference is read on every call, so a changed device setting affects the
        // next mapped item.
        val timeFormat = if (deviceManager.is24HourFormat()) time24Format else time12Format
        return timeFormat.get()!!.format(Date(millis))
    }

    private fun getIconFilePath(notificationIcon: String?): String {
        // Null or blank icon values yield an empty path without touching storage.
        if (notificationIcon.isNullOrBlank()) return ""
        // Only the file name is kept, and any directory in the incoming path is dropped before the
        // lookup among ORIGINAL files.
        val iconFileName = StringUtils.getFileNameFromPath(notificationIcon)
        val dataFile = try {
            storageManager.getFile(
                iconFileName,
                StorageManager.FileType.ORIGINAL
            )
        } catch (e: Exception) {
            // A storage failure is logged and treated like a missing file, so an icon problem does
            // not stop the item from being mapped.
            logger.toError("$TAG.map(notification) getFile($iconFileName) error: ${e.message}")
            null
        }
        // Only an existing regular file gives its absolute path, and anything else maps to an
        // empty string.
        return if (dataFile?.isFile == true) {
            dataFile.absolutePath
        } else {
            ""
        }
    }

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance per pattern.
     * Locale.UK fixes month names and the AM/PM marker regardless of device language.
     */
    companion object {

        private val time12Format: ThreadLocal<SimpleDateFormat> =
            ThreadLocal.withInitial { SimpleDateFormat("hh:mm aaa", Locale.UK) }
        private val time24Format: ThreadLocal<SimpleDateFormat> =
            ThreadLocal.withInitial { SimpleDateFormat("HH:mm", Locale.UK) }
        private val dateFormatThisYear: ThreadLocal<SimpleDateFormat> =
            ThreadLocal.withInitial { SimpleDateFormat("d MMM", Locale.UK) }
        private val dateFormatOtherYear: ThreadLocal<SimpleDateFormat> =
            ThreadLocal.withInitial { SimpleDateFormat("d MMM yyyy", Locale.UK) }
    }
}
