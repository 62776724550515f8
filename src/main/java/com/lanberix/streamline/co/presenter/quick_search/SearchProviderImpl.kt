/*
 * Filters records by a case-insensitive substring match against cached text labels of their cells.
 * Each filterByQuery call first queues background caching of every record through a JobQueue on an
 * IO scope, then filters synchronously. During filtering, it builds and adds labels inline for any
 * record the cache still lacks. Failures in the background coroutines are logged by the handler,
 * and clear empties the shared cache.
 */
package com.lanberix.streamline.co.presenter.quick_search

import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.core.helper.CustomLayoutHelper
import com.lanberix.streamline.domain.Logger
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class SearchProviderImpl(
  private val logger: Logger,
  private val recordsCache: RecordsCache,
) : SearchProvider {

  private val TAG = SearchProviderImpl::class.qualifiedName

  private val exceptionHandler: CoroutineExceptionHandler =
    object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
      override fun handleException(context: CoroutineContext, exception: Throwable) {
        logger.toError("$TAG Coroutine exception: ${exception.message}")
      }
    }

  /**
   * SupervisorJob keeps one failed child from cancelling the scope, so later appendCache calls can
   * still launch.
   */
  private val coroutineScope: CoroutineScope =
    CoroutineScope(Dispatchers.IO + SupervisorJob() + exceptionHandler)
  private val queue = JobQueue()

  override fun <T : RecordItem> filterByQuery(records: List<T>, query: String): List<T> {
    // An empty query returns the same input list and schedules no caching.
    if (query.isEmpty()) return records
    appendCache(records)
    val lcQuery = query.lowercase(Locale.getDefault())
    return records.filter { mapListItem ->
      val cachedRecord: CachedRecord = recordsCache.get(mapListItem.id) ?: cacheRecord(mapListItem)
      // toLowerCase() also uses the default locale, so a query "Ab" becomes "ab" and matches a
      // label "Cab".
      cachedRecord.cells.any { cell -> cell.toLowerCase().contains(lcQuery) }
    }
  }

  // Fills the cache in the background for records not cached yet
  private fun appendCache(records: List<RecordItem>) {
    coroutineScope.launch {
      records.forEach { item ->
        queue.submit {
          // This is rechecked inside the queued job because filterByQuery may already have cached
          // the record before the job runs.
          if (!recordsCache.exists(item.id)) {
            cacheRecord(item)
          }
        }
      }
    }
  }

  private fun cacheRecord(item: RecordItem): CachedRecord {
    val labels = makeCellLabels(item)
    val cachedRecord = CachedRecord(item.id, labels)
    recordsCache.add(cachedRecord)
    return cachedRecord
  }

  // Visible texts of all cells except date/time ones
  private fun makeCellLabels(item: RecordItem): List<String> {
    // Cells with a null field are kept, since a null type is not DATETIME.
    return item.cells
      .filter { it.field?.type != CFType.DATETIME }
      .map {
        CustomLayoutHelper.getVisibleTextForCell(it).toString()
      }
  }

  override fun clear() {
    recordsCache.clear()
  }
}
