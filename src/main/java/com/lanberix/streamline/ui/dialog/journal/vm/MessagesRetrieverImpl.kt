/*
 * Builds a chat-style message list for one journal field, loading from the server when online and
 * from the local database otherwise. On network errors it also falls back to the local database.
 * getMessages stores the request parameters and current user in fields that the loaders and
 * mappers read, so it must run before them. Date-sorted journal messages come first, then audit
 * records, but only if at least one journal message mapped. Each item then gets an alignment that
 * flips whenever the user name changes.
 */
package com.lanberix.streamline.ui.dialog.journal.vm

import com.lanberix.streamline.co.providers.CustomFieldProvider
import com.lanberix.streamline.co_core.ext.AuditRecord
import com.lanberix.streamline.co_core.ext.JournalMessage
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.StreamlineResourceProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.core.model.User
import com.lanberix.streamline.domain.Logger

/**
 * @see MessagesRetriever
 */
internal class MessagesRetrieverImpl(
    private val logger: Logger,
    private val fieldProvider: CustomFieldProvider,
    private val resourceProvider: StreamlineResourceProvider,
    private val userProvider: UserProvider,
    private val networkManager: NetworkManager
) : MessagesRetriever {

    private lateinit var server: String
    private var ownerCoId = 0
    private var ownerCiId = 0
    private var fieldId: Int = 0

    private lateinit var journalMessages: List<JournalMessage>
    private lateinit var auditRecords: List<AuditRecord>

    override fun getMessages(
        server: String,
        ownerCoId: Int,
        ownerCiId: Int,
        fieldId: Int
    ): List<MessageItem> {
        // These are kept in fields because the loaders and mappers read them instead of taking
        // parameters.
        this.server = server
        this.ownerCoId = ownerCoId
        this.ownerCiId = ownerCiId
        this.fieldId = fieldId

        // This must be set before mapping, since audit records without a resolvable user are
        // attributed to this user.
        currentUser = userProvider.getCurrentUser(server)

        // Local messages
        if (!networkManager.isInternetAvailable) {
            return getLocalInstances()
        }

        // Server messages
        return try {
            getServerInstances()
        } catch (e: StatusException) {
            logger.toError(e)
            if (NetworkHelper.isNetworkError(e)) {
                getLocalInstances()
            } else {
                listOf()
            }
        }
    }

    private lateinit var currentUser: User

    private fun getServerInstances(): List<MessageItem> {
        journalMessages =
            fieldProvider.getJournalMessageHistoryFromServer(server, ownerCoId, ownerCiId, fieldId)
        // In server mode no audit records are shown, only journal entries.
        auditRecords = listOf()
        return collectItems()
    }

    private fun getLocalInstances(): List<MessageItem> {
        journalMessages =
            fieldProvider.getJournalMessageHistoryFromDB(server, ownerCoId, ownerCiId, fieldId)
        auditRecords =
            fieldProvider.getAuditRecordsFromDB(server, ownerCoId, ownerCiId, fieldId)
                .sortedWith(AuditRecord.COMPARATOR_BY_DATE)
        return collectItems()
    }

    private fun collectItems(): List<MessageItem> {
        val messages = mutableListOf<MessageItem>()

        // Journal messages
        val journal = journalMessages
            .sortedWith(JournalMessage.COMPARATOR_BY_DATE)
            .mapNotNull { mapJournalMessage(it) }
        messages.addAll(journal)

        // Audit records
        if (journal.isNotEmpty()) { // only show audits when we have journal entries
            val audit = this.auditRecords
                .mapNotNull { mapAuditMessage(it) }
            messages.addAll(audit)
        }

        calculateAlignment(messages)
        return messages
    }

    private fun calculateAlignment(messages: List<MessageItem>) {
        if (messages.isEmpty()) {
            return
        }

        // The first item is RIGHT, and each later item keeps the previous alignment unless its
        // user name differs, in which case it flips via not(). For users A, A, B, the third item
        // gets RIGHT.not().
        var lastItemAlignment = Alignment.RIGHT
        messages.firstOrNull()?.alignment = lastItemAlignment

        for (i in 1 until messages.size) {
            val prevItem = messages[i - 1]
            val item = messages[i]

            if (item.userName != prevItem.userName) {
                lastItemAlignment = lastItemAlignment.not()
            }
            item.alignment = lastItemAlignment
        }
    }

    private fun mapJournalMessage(message: JournalMessage): MessageItem? {
        return try {
            MessageItem(
                text = message.text,
                createDate = message.date,
                userName = resourceProvider.getUserBy(server, message.user.id)?.fullName ?: "",
                isSync = true
            )
        } catch (e: RuntimeException) {
            // mapNotNull drops a failing message instead of aborting the whole list.
            logger.toError(e)
            null
        }
    }

    private fun mapAuditMessage(record: AuditRecord): MessageItem? {
        return try {
            MessageItem(
                text = record.newValue,
                createDate = record.date,
                userName = (record.user?.let { resourceProvider.getUserBy(server, it.id) }
                    ?: currentUser).fullName,
                isSync = false
            )
        } catch (e: RuntimeException) {
            logger.toError(e)
            null
        }
    }
}
