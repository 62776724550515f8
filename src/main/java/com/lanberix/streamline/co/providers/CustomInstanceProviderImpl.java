/*
 * Keeps the device's database of custom object records in step with the server, and sends local
 * changes back to it. Server reads stamp each received record with its server, object id, a shared
 * sync time and SYNCHRONIZED status. Most of them then store records through saveBulk, which skips
 * stored copies that are edited offline or newer. Local creates, updates and deletes first write
 * CREATING, UPDATING or DELETING through the DAO, then call the server; onSaveInstanceOnServer
 * merges the reply back. Offline edits and unsent attachments are replayed on two single-thread
 * executors that share attachmentsSyncInstancesQueue and the coOfflineIsSyncing flag. Per-server
 * last submitted records, near jobs, calendar items and stored view headers are kept here too.
 */
package com.lanberix.streamline.co.providers;

import android.text.TextUtils;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.CIDeletedV2Response;
import com.lanberix.streamline.co.delegates.CommentsSender;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessor;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessorImpl;
import com.lanberix.streamline.co.delegates.OldAttachmentsFilesSender;
import com.lanberix.streamline.co.delegates.OldAttachmentsFilesSenderImpl;
import com.lanberix.streamline.co.delegates.RelatedInstancesSynchronizer;
import com.lanberix.streamline.co.delegates.RelatedInstancesSynchronizerImpl;
import com.lanberix.streamline.co.delegates.ViewHeadersUpdater;
import com.lanberix.streamline.co.delegates.ViewHeadersUpdaterImpl;
import com.lanberix.streamline.co.delegates.VisibleViewsSynchroniser;
import com.lanberix.streamline.co.delegates.VisibleViewsSynchroniserImpl;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.managers.PresaveManagerImpl;
import com.lanberix.streamline.co.providers.entities.InstanceSearchQueryRule;
import com.lanberix.streamline.co.providers.entities.OfflineCORelation;
import com.lanberix.streamline.co.providers.entities.SentInstanceData;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.AliasValuePair;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomCalendarViewItem;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomInstancesArchiveResponse;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.ExecuteOnServerResult;
import com.lanberix.streamline.co_core.GetCustomInstancesArchiveResponse;
import com.lanberix.streamline.co_core.GetCustomInstancesV2Response;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ShowCustomInstancesV2Response;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.co_core.ext.CSyncScope;
import com.lanberix.streamline.co_core.ext.CSyncScopeFull;
import com.lanberix.streamline.co_core.ext.CustomInstancesUpdate;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.field.CFArray;
import com.lanberix.streamline.co_core.field.CFArrayType;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.near.NearCustomJobHeader;
import com.lanberix.streamline.co_core.notification.CONotificationHeader;
import com.lanberix.streamline.co_js.SearchQueryRuleConverter;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.BaseProviderImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.db.CustomInstancesDao;
import com.lanberix.streamline.core.db.CustomResourceUserDependencyDao;
import com.lanberix.streamline.core.db.CustomResourceUserDependencyDaoImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;
import com.lanberix.streamline.core.json.parameters.custom.AttachmentEmbeddedTo;
import com.lanberix.streamline.core.json.parameters.custom.CIComments;
import com.lanberix.streamline.core.json.parameters.custom.CIDeletedV2Params;
import com.lanberix.streamline.core.json.parameters.custom.CIExecOnServerParameters;
import com.lanberix.streamline.core.json.parameters.custom.CIFindParameters;
import com.lanberix.streamline.core.json.parameters.custom.CIGetArchiveParameters;
import com.lanberix.streamline.core.json.parameters.custom.CIGetByDateParameters;
import com.lanberix.streamline.core.json.parameters.custom.CIGetDeletedParameters;
import com.lanberix.streamline.core.json.parameters.custom.CIHashesParameters;
import com.lanberix.streamline.core.json.parameters.custom.CIRelatedListParameters;
import com.lanberix.streamline.core.json.parameters.custom.CIUpdateParameters;
import com.lanberix.streamline.core.json.parameters.custom.CustomAttachmentCreateParameter;
import com.lanberix.streamline.core.json.parameters.custom.CustomAttachmentDeleteParameters;
import com.lanberix.streamline.core.json.parameters.custom.CustomAttachmentLinkParameters;
import com.lanberix.streamline.core.json.parameters.custom.CustomViewCalendarParameters;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.core.json.parameters.custom.InstanceShowParameters;
import com.lanberix.streamline.core.json.parameters.custom.NearJobsBySitesParameters;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.data.utils.Base64Utils;
import com.lanberix.streamline.domain.entity.AliasCondition;
import com.lanberix.streamline.domain.entity.ComplexCondition;
import com.lanberix.streamline.domain.entity.ConditionSign;
import com.lanberix.streamline.domain.entity.FieldType;
import com.lanberix.streamline.domain.entity.Limit;
import com.lanberix.streamline.domain.entity.OrderByField;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.entity.ValueCondition;
import com.lanberix.streamline.domain.usecase.CONotificationsJobCleaner;
import com.lanberix.streamline.domain.usecase.CONotificationsJobScheduler;
import com.lanberix.streamline.domain.usecase.NearSiteNotificationJobCleaner;
import com.lanberix.streamline.domain.usecase.NearSiteNotificationJobScheduler;
import com.lanberix.streamline.domain.util.DateUtils;
import com.lanberix.streamline.events.CustomInstanceOfflineEditSyncEvent;
import com.lanberix.streamline.events.InstancesSyncronizedEvent;
import com.lanberix.streamline.events.NewInstancesForViewDownloadedEvent;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.utils.Compressor;
import com.lanberix.streamline.utils.Converter;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import net.sqlcipher.database.SQLiteConstraintException;

/**
 * Provides methods for interaction with custom instances
 */
@Global
public class CustomInstanceProviderImpl extends BaseProviderImpl implements CustomInstanceProvider, SubmittedCustomInstancesManager {

	/**
	 * Prefix of the settings key that holds, per server and object, the ids of records deleted
	 * from this client; getDeletedInstancesKey appends the server and the object id.
	 */
	private static final String SETTING_DELETED_INSTANCES_PREFIX = "deleted_instances";

    /**
     * Settings key read by getInstancesSyncLimit; the value sets chunk and page sizes for server
     * requests, and 10 is used when it is not positive.
     */
    private static final String SETTING_SYNC_LIMIT_SERVER = "co_limit_records_for_single_packet";

	/**
	 * Alias of the object whose records onlyLocallyDeleting treats as local-only, so deleting one
	 * never queues a server delete.
	 */
	private static final String MAP_VIEW_CACHE_MODEL_ALIAS = "map_view_cache";

	/**
	 * Receives InstancesSyncronizedEvent, NewInstancesForViewDownloadedEvent and
	 * CustomInstanceOfflineEditSyncEvent posts from the sync paths in this class.
	 */
	@Dependency(type = GreenRobotEventBus.class)
	protected LanberixEventBus eventBus;

	@Dependency(type = DeviceManagerImpl.class)
	protected DeviceManager deviceManager;

	@Dependency(type = ConfigProviderImpl.class)
	protected ConfigProvider configProvider;

    @Dependency(type = CustomFieldProviderImpl.class)
    protected CustomFieldProvider fieldProvider;

	@Dependency(type = UserProviderImpl.class)
	protected UserProvider userProvider;

    @Dependency(type = ResponseStatusProviderImpl.class)
	private ResponseStatusProvider statusProvider;

	@Dependency(type = PresaveManagerImpl.class)
	protected PresaveManager presaveManager;

	@Dependency(type = VisibleViewsSynchroniserImpl.class)
	protected VisibleViewsSynchroniser viewsSynchroniser;

	@Dependency(type = RelatedInstancesSynchronizerImpl.class)
	protected RelatedInstancesSynchronizer relatedInstancesSynchronizer;

	@Dependency
	protected RepositoryProvider repositoryProvider;

	@Dependency(type = CustomAttachmentsProcessorImpl.class)
	private CustomAttachmentsProcessor attachmentsProcessor;

	@Dependency(type = OldAttachmentsFilesSenderImpl.class)
	private OldAttachmentsFilesSender oldAttachmentsFilesSender;

    @Dependency(type = ActivityDashboardNotificationProviderImpl.class)
    protected ActivityDashboardNotificationProvider activityDashboardNotificationProvider;

    @Dependency(type = OfflineRTLValuesProviderImpl.class)
    protected OfflineRTLValuesProvider offlineRTLValuesProvider;

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;

    @Dependency(type = JobsProvider.class)
    protected JobsProvider jobsProvider;

    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;

    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;

    @Dependency(type = CustomViewHeaderProviderImpl.class)
    protected CustomViewHeaderProvider viewHeaderProvider;

    @Dependency
    private CommentsSender commentsSender;

	private CustomInstancesDao dao;

    /**
     * Page size for each deleted-records request in getDeletedInstanceIdsByDate; the request
     * offset grows by this amount on every loop.
     */
    private int GET_DELETED_INSTANCES_V2_LIMIT = 100;

    /**
     * Near jobs from the last syncNearInstanceBySites call. The whole list is replaced on each
     * call, exposed read-only by getNearCustomJobs and emptied by clear().
     */
    private ArrayList<NearCustomJobHeader> nearCustomJobs = new ArrayList<>(6);

    /**
     * A single thread, so queued attachment syncs run one at a time in submission order. clear()
     * shuts it down and nulls it, and getAttachmentsSyncExecutor builds a new one on demand.
     */
    private ThreadPoolExecutor attachmentsSyncExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

    /**
     * A single thread, so two SyncOfflineEditsTask runs can never overlap. It is rebuilt on demand
     * by getOfflineEditsSyncExecutor after clear().
     */
    private ThreadPoolExecutor offlineEditsSyncExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

    /**
     * Record ids whose attachment sync is queued or running.
     * syncNotSynchronisedAttachmentsIfExists and the offline edit task skip attachment work for
     * these ids, and a queued task clears the whole set once the executor queue is empty.
     */
    protected ConcurrentSkipListSet<Integer> attachmentsSyncInstancesQueue = new ConcurrentSkipListSet<>();

    /**
     * Set while the offline edit task is sending records, attachments or comments. It is read from
     * other threads through isOfflineEditedInstancesSyncRunning, which is why it is volatile.
     */
    private volatile boolean coOfflineIsSyncing;

    /**
     * Last record saved on the server, keyed by server. onSaveInstanceOnServer sets it and
     * sendInstance clears it before each send.
     */
    private Map<String, CustomInstance> lastSubmittedInstances;

    public CustomInstanceProviderImpl() {
        super(CustomInstanceProviderImpl.class);
        // The synchronized wrapper lets send threads write and other threads read without
        // corrupting the map; a null value stands for no record.
        lastSubmittedInstances = Collections.synchronizedMap(new HashMap<String, CustomInstance>(4));
    }

    /**
     * Gathers, across every group of every header, the records whose stored copy is missing or has
     * another time, and syncs them once as a set without duplicates. It then posts
     * NewInstancesForViewDownloadedEvent once for each group that had such records, so a header
     * with two such groups gets two events. Example: views A and B both list record 7 with a newer
     * time; 7 is fetched once, and both A and B get an event. Headers with null groups count as
     * empty.
     */
    @Override
	public List<CustomInstance> syncForViewsHeader(final String server, List<? extends CustomViewHeader> headers, int coId) throws StatusException {
		int count = getInstancesSyncLimit();
		// The capacity is the header count times the sync limit, as a sizing guess. The set
		// removes ids that are listed in more than one view.
		HashSet<Integer> instancesToSync = new HashSet<>(headers.size() * count);

		List<Integer> viewsToChange = new ArrayList<>(headers.size());
        for (CustomViewHeader header : headers) {
            for (CustomViewGroup group : header.groups == null ? Collections.<CustomViewGroup>emptyList() : header.groups) {
                List<CustomInstance> instances = group.getInstances();
                
                //Instances should be synced when they have next properties
                ArrayList<Integer> idsToSync = getStoredDifferentByTime(server, coId, instances);

                if (!idsToSync.isEmpty()) {
                    viewsToChange.add(header.getId());
                    instancesToSync.addAll(idsToSync);
                }

            }
        }
        // Turned into a list because syncInstancesFor splits its input into chunks by position.
        List<Integer> ids = new ArrayList<>(instancesToSync);
		ArrayList<CustomInstance> instances = new ArrayList<>(ids.size());

		if (!ids.isEmpty()) {
			instances.addAll(syncInstancesFor(server, ids, coId));
		}

		for (Integer viewId : viewsToChange) {
			sendEventNewInstancesForView(server, coId, viewId);
		}

        return instances;
	}

	/**
	 * Returns instances which should be synced when they will have next properties
	 *
	 * @param instances - instances to be estimated
	 *
	 * @return instances to be synced
	 */
    private ArrayList<Integer> getStoredDifferentByTime(final String server, final int coId, final Collection<CustomInstance> instances) {
		// Each record falls into one of three cases. If its attachments are still being sent, it
		// is skipped, so a refresh cannot replace its attachment state. If it is not stored yet,
		// it is selected. If it is stored, it is selected only when the times differ and its
		// status is none of CREATING, UPDATING or DELETING, so pending local sends are left alone.
		// Example: stored time 100, view time 120, SYNCHRONIZED selects it; equal times, or status
		// UPDATING, do not.
		ArrayList<Integer> result = new ArrayList<>(instances.size());

		CustomInstancesDao dao = getDao();
		for (CustomInstance viewInstance : instances) {
			try {
				int ciId = viewInstance.getID();

				if (oldAttachmentsFilesSender.isAttachmentsInProcess(server, coId, ciId)) {
					log.toDebug(String.format("Skipped show sync for record coId=%d, ciId=%d because attachments are in process", coId, ciId));
					continue;
				}

				if (!isSavedToDB(server, coId, ciId)) {
					result.add(ciId);
					continue;
				}

				// isSavedToDB has just confirmed the row, so the result is dereferenced directly.
				// An exception for one record is logged, and the loop goes on with the next.
				CustomInstance dbInstance = dao.queryForId(server, coId, ciId);

				if (dbInstance.getTime() != viewInstance.getTime() &&
                    dbInstance.getStatus() != InstanceStatuses.CREATING &&
					dbInstance.getStatus() != InstanceStatuses.UPDATING &&
					dbInstance.getStatus() != InstanceStatuses.DELETING) {
					result.add(ciId);
				}

			} catch (Exception e) {
				log.toError(e);
			}
		}

		return result;
	}

	/**
	 * Splits the ids into chunks of getInstancesSyncLimit and syncs the chunks in order. One
	 * InstancesSyncronizedEvent with the full id list is posted after all chunks. A
	 * StatusException in any chunk stops the later chunks and skips the event. Example: 25 ids
	 * with a limit of 10 send requests of 10, 10 and 5.
	 */
	@Override
	public List<CustomInstance> syncInstancesFor(String server, List<Integer> instanceIDs, final int coID) throws StatusException {
		// An empty list returns without a request or an event.
		if (instanceIDs.isEmpty()) {
			return Collections.emptyList();
		}

		ArrayList<CustomInstance> result = new ArrayList<>(instanceIDs.size());
		List<List<Integer>> portionsIds = CollectionUtils.makeChunks(instanceIDs, getInstancesSyncLimit());

		for (List<Integer> portion : portionsIds) {
			result.addAll(syncInstancesPortionFor(server, portion, coID));
		}

		eventBus.post(new InstancesSyncronizedEvent(this, server, coID, instanceIDs));

		return result;
	}

	/**
	 * Marks every id NEED_SYNC locally, then fetches full details for the chunk. Each reply record
	 * gets the server, the object id, one shared sync time and SYNCHRONIZED status, and loses
	 * invalid dynamic values. The list goes through saveBulk, which may keep a stored copy, yet
	 * every server record is returned.
	 */
	private List<CustomInstance> syncInstancesPortionFor(String server, List<Integer> instanceIDs, int coId) throws StatusException {
		for (Integer id : instanceIDs) {
			// setStatus logs and skips ids that are not stored, so only stored records get the
			// mark.
			setStatus(server, id, coId, InstanceStatuses.NEED_SYNC);
		}

		InstanceShowParameters requestParameters = new InstanceShowParameters();
		requestParameters.ids = instanceIDs;
		requestParameters.coID = coId;
		// With related set to false, only the listed records are requested.
		requestParameters.related = false;

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_LIST_DETAILS)
				.setRequestParameters(requestParameters)
				.setResponseType(CustomInstance[].class)
				.build();

		CustomInstance[] instances = (CustomInstance[]) networkManager.execute(requestTransmissionHolder);
		// A null reply gives an empty list and leaves the NEED_SYNC marks in place.
		if (instances == null) {
			return new ArrayList<>(0);
		}

		long syncDate = deviceManager.getCurrentRealDate().getTime();

		for (CustomInstance instance : instances) {
			instance.setIDs(server, instance.getCiID(), coId);
			instance.setLastSyncTime(syncDate);
			instance.setStatus(InstanceStatuses.SYNCHRONIZED);
			removeInvalidDynamicParameters(instance);

			// Presave snapshots are dropped only for records whose dynamic values COFieldHelper
			// finds different from the local ones.
			if (COFieldHelper.isDifferentFromLocalByDynamics(instance, true)) {
				presaveManager.deleteSnapshots(server, coId, instance.getCiID());
			}
		}

		final List<CustomInstance> instancesList = Arrays.asList(instances);
		saveBulk(server, coId, instancesList);

		return instancesList;
	}

    /**
     * Batch variant covering several objects in one request. Each object with a non-empty id list
     * gets its own InstanceShowParameters, and its ids are marked NEED_SYNC. The list is sent as
     * V2_CI_LIST_DETAILS, and the string reply goes through ungzip and deserializeV2Response.
     * Reply entries are handled like syncInstancesPortionFor and saved per object. An
     * InstancesSyncronizedEvent is posted for every map entry, including entries whose id list was
     * empty.
     */
    @Override
    public List<CustomInstance> syncInstancesForV2(String server, Map<Integer, List<Integer>> coIdToInstanceIds) throws StatusException {
        if (coIdToInstanceIds.isEmpty()) {
            return Collections.emptyList();
        }

        // Build request parameters list
        List<BaseRequestParameters> requestParametersList = new ArrayList<>();

        for (Map.Entry<Integer, List<Integer>> entry : coIdToInstanceIds.entrySet()) {
            int coId = entry.getKey();
            List<Integer> instanceIDs = entry.getValue();

            if (!instanceIDs.isEmpty()) {
                InstanceShowParameters requestParameters = new InstanceShowParameters();
                requestParameters.coID = coId;
                requestParameters.ids = instanceIDs;
                requestParameters.related = false;
                requestParametersList.add(requestParameters);

                // Set status for instances being synced
                for (Integer id : instanceIDs) {
                    setStatus(server, id, coId, InstanceStatuses.NEED_SYNC);
                }
            }
        }

        // When every id list is empty, nothing is sent and no events are posted.
        if (requestParametersList.isEmpty()) {
            return Collections.emptyList();
        }

        RequestTransmissionHolder requestTransmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.V2_CI_LIST_DETAILS)
                .setRequestParameters(requestParametersList)
                .setResponseType(String.class)
                .build();

        // The reply is requested as a String because it may be plain JSON or Base64 text; ungzip
        // turns it into JSON text before parsing.
        String responseArrayStr = ungzip((String) networkManager.execute(requestTransmissionHolder));
        ShowCustomInstancesV2Response[] responseArray = deserializeV2Response(responseArrayStr);

        // deserializeV2Response returns null on a parse error, so nothing is saved and the
        // NEED_SYNC marks stay.
        if (responseArray == null) {
            return new ArrayList<>(0);
        }

        long syncDate = deviceManager.getCurrentRealDate().getTime();
        List<CustomInstance> allSyncedInstances = new ArrayList<>();

        // Process each response object and save instances
        for (ShowCustomInstancesV2Response response : responseArray) {
            if (response.getRecords() == null || response.getRecords().isEmpty()) {
                continue;
            }

            // An entry without an object id falls back to 0; each record's own id, if non-zero,
            // then decides where it is stamped.
            int coId = (response.getCoId() != null) ? response.getCoId() : 0;
            List<CustomInstance> instancesForThisCo = new ArrayList<>();

            for (CustomInstance instance : response.getRecords()) {
                // A record's own non-zero object id takes precedence over the entry's. Example:
                // entry coId 5 with a record reporting 0 is stamped 5; a record reporting 7 is
                // stamped 7.
                int instanceCoId = (instance.getCoID() != 0) ? instance.getCoID() : coId;
                instance.setIDs(server, instance.getCiID(), instanceCoId);
                instance.setLastSyncTime(syncDate);
                instance.setStatus(InstanceStatuses.SYNCHRONIZED);
                removeInvalidDynamicParameters(instance);

                if (COFieldHelper.isDifferentFromLocalByDynamics(instance, true)) {
                    presaveManager.deleteSnapshots(server, instanceCoId, instance.getCiID());
                }

                instancesForThisCo.add(instance);
                allSyncedInstances.add(instance);
            }

            // Save instances per coId after processing all instances for that coId
            if (!instancesForThisCo.isEmpty()) {
                // Use coId from response if available, otherwise use coId from first instance
                int targetCoId = (coId != 0) ? coId : instancesForThisCo.get(0).getCoID();
                saveBulk(server, targetCoId, instancesForThisCo);
            }
        }

        // Post sync events for each coId
        for (Map.Entry<Integer, List<Integer>> entry : coIdToInstanceIds.entrySet()) {
            eventBus.post(new InstancesSyncronizedEvent(this, server, entry.getKey(), entry.getValue()));
        }

        return allSyncedInstances;
    }

    /**
     * Turns the V2 body into JSON text in three steps. Text that starts with [ or { after trimming
     * is returned unchanged. Other text is Base64-decoded, then decompressed if the bytes carry
     * the gzip header, or else read as UTF-8. Any exception, including bad Base64, corrupt gzip or
     * null input, is logged, and the original string is returned for the parse step.
     */
    private String ungzip(String compressedString) {
        try {
            // Check if string is plain JSON
            String trimmed = compressedString.trim();
            if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
                log.toTrace("Response appears to be plain JSON, no decompression needed");
                return compressedString;
            }

            // Try Base64 decode (might not be Base64, might just UTF-8 string)
            byte[] gzipCompressedBytes = Base64Utils.base64ToByteArray(compressedString);

            // Check if it's actually GZIP compressed by checking magic bytes
            if (!isGZipped(gzipCompressedBytes)) {
                log.toTrace("Response is not GZIP compressed, returning as UTF-8 string");
                // Just return bytes as UTF-8 string
                return new String(gzipCompressedBytes, StandardCharsets.UTF_8);
            }

            // It is GZIP - decompress
            byte[] bytes = Compressor.fromGZIP(gzipCompressedBytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.toError("Error ungzipping response");
            log.toError(e);
            return compressedString;
        }
    }

    /**
     * Reads the first two bytes in little-endian order and compares them with
     * GZIPInputStream.GZIP_MAGIC. Masking with 0xff removes the sign extension of Java's signed
     * bytes, and the second byte is shifted into bits 8 to 15. Fewer than two bytes cannot hold
     * the header, so the answer is false.
     */
    private boolean isGZipped(byte[] data) {
        if (data.length < 2) {
            return false;
        }
        int magic = (data[0] & 0xff) | ((data[1] << 8) & 0xff00);
        return magic == GZIPInputStream.GZIP_MAGIC;
    }

    /**
     * Any parse exception becomes null, so callers treat bad JSON like an empty reply instead of
     * an error.
     */
    private ShowCustomInstancesV2Response[] deserializeV2Response(String rawString) {
        try {
            return Converter.arrayFromJSON(ShowCustomInstancesV2Response[].class, rawString);
        } catch (Exception e) {
            log.toError("Error deserializing V2 response");
            log.toError(e);
            return null;
        }
    }

	/**
	 * Writes each record through createOrUpdate, except when a stored copy exists that is edited
	 * offline or has a larger time, so this path never overwrites pending local edits or a newer
	 * local version. Equal times are overwritten. Example: stored 200, incoming 150 keeps the
	 * stored copy; stored 150, incoming 150 writes. coId is used only for the lookup, and the
	 * write uses the record's own ids. A failure is logged per record.
	 */
	private void saveBulk(final String server, int coId, List<CustomInstance> instancesList) {
		log.toDebug(String.format("Save bulk of instances for %s, %s", server, coId));

		CustomInstancesDao dao = getDao();

		for (CustomInstance instance : instancesList) {
			try {
				int ciId = instance.getID();
				if (isSavedToDB(server, coId, ciId)) {
					CustomInstance stored = dao.queryForId(server, coId, ciId);

					if (stored.isEditedOffline()) {
						log.toTrace(String.format(Locale.US, "Do not save instance %s to DB, offline edited found: %s", instance.getID(), stored.toFullString()));
						continue;
					}

					if (stored.getTime() > instance.getTime()) {
						log.toTrace(String.format(Locale.US, "Do not save instance %s to DB, stored %s is newer then current %s", instance.getID(), stored.getTime(), instance.getTime()));
						continue;
					}
				}

				dao.createOrUpdate(instance);
			} catch (Exception e) {
				log.toError(e);
			}
		}
	}

	/**
	 * Fetches one page of a parent record's related list and relabels the header and its records
	 * with coRelatedId. Records missing or changed locally are synced, and the header is returned
	 * as received. Its group entries are the list records, not the synced copies. A null reply
	 * throws.
	 */
	@Override
	public CustomViewHeader syncRelatedInstancesFromServer(final String server, long viewID, int coSrcId, int coRelatedId, int ciID, Object groupId, int page) throws StatusException {
		// A negative parent id fails fast with a StatusException; no request is sent.
		if (ciID < 0) {
			throw new StatusException("Parent record is not yet synchronized to server");
		}

		CIRelatedListParameters requestParameters = new CIRelatedListParameters();
		requestParameters.id = viewID;
		requestParameters.coID = coSrcId;
		requestParameters.ciID = ciID;
		requestParameters.groupID = groupId;
		requestParameters.limit = getInstancesSyncLimit();
		requestParameters.offset = page;

		CustomViewHeader header = getRelatedList(server, requestParameters);
		if (header == null) {
			throw new StatusException("Wrong response from server");
		}

		header.setServer(server);
		header.setCoID(coRelatedId);
		long syncDate = deviceManager.getCurrentRealDate().getTime();
		header.lastSyncTime = syncDate;

		ArrayList<CustomInstance> instanceArrayList = new ArrayList<>(30);
		if (header.groups != null) {
			for (CustomViewGroup group : header.groups) {
				instanceArrayList.addAll(group.getInstances());
			}
		}
		instanceArrayList.trimToSize();
		for (CustomInstance instance : instanceArrayList) {
			// setIDs must run before getStoredDifferentByTime, which reads getID to look up stored
			// copies.
			instance.setIDs(server, instance.getCiID(), coRelatedId);
		}

		ArrayList<Integer> ciIDs = getStoredDifferentByTime(server, coRelatedId, instanceArrayList);
		final List<CustomInstance> instances = syncInstancesFor(server, ciIDs, coRelatedId);
		// The synced records are re-stamped with this call's sync time before a second pass
		// through saveBulk.
		for (CustomInstance instance : instances) {
			instance.setIDs(server, instance.getCiID(), coRelatedId);
			instance.setLastSyncTime(syncDate);
		}

		saveBulk(server, coRelatedId, instances);

		return header;
	}

	/**
	 * Server-side search inside a view. It fetches one page for the query and syncs missing or
	 * changed records. The result is then read back from the local database through
	 * getSpecifiedInstances, so a record that saveBulk kept locally comes back in its local form.
	 * A null or empty reply throws.
	 */
	@Override
	public List<CustomInstance> getServerInstancesByQuery(String server, int coId, int viewId, int page, String query) throws StatusException {
		GetViewHeaderParameters parameters = new GetViewHeaderParameters
				.Builder()
				.withCOID(coId)
				.withLimit(getInstancesSyncLimit())
				.withViewID(viewId)
				.withOffset(page)
				.withQuery(query)
				.build();

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_LIST)
				.setRequestParameters(parameters)
				.setResponseType(CustomViewHeader[].class)
				.build();

		CustomViewHeader[] response = (CustomViewHeader[]) networkManager.execute(requestTransmissionHolder);
		if (response == null || response.length == 0) {
			throw new StatusException("Wrong response from server");
		}

		ArrayList<CustomInstance> instanceArrayList = new ArrayList<>(30);

		// Only the first header of the reply is used; any further headers are ignored.
		CustomViewHeader header = response[0];
		if (header.groups != null) {
			for (CustomViewGroup group : header.groups) {
				instanceArrayList.addAll(group.getInstances());
			}
		}

		instanceArrayList.trimToSize();
		for (CustomInstance instance : instanceArrayList) {
			instance.setIDs(server, instance.getCiID(), coId);
		}

		ArrayList<Integer> ciIDs = getStoredDifferentByTime(server, coId, instanceArrayList);
		final List<CustomInstance> instances = syncInstancesFor(server, ciIDs, coId);
		long syncDate = deviceManager.getCurrentRealDate().getTime();
		for (CustomInstance instance : instances) {
			instance.setIDs(server, instance.getCiID(), coId);
			instance.setLastSyncTime(syncDate);
		}

		saveBulk(server, coId, instances);

		return getSpecifiedInstances(server, instanceArrayList, coId);
	}

	/**
	 * Same flow as getServerInstancesByQuery, but through the related-list request for a parent
	 * record. The query is added to CIRelatedListParameters, and results are stored and read under
	 * coRelatedId. Unlike syncRelatedInstancesFromServer, the header's own server and object id
	 * are not set.
	 */
	@Override
	public List<CustomInstance> getServerInstancesByQueryInRelatedMode(String server, long viewID, int coSrcId, int coRelatedId, int ciID, Object groupId, int page, String query) throws StatusException {
		if (ciID < 0) {
			throw new StatusException("Parent record is not yet synchronized to server");
		}

		CIRelatedListParameters parameters = new CIRelatedListParameters();
		parameters.id = viewID;
		parameters.coID = coSrcId;
		parameters.ciID = ciID;
		parameters.groupID = groupId;
		parameters.limit = getInstancesSyncLimit();
		parameters.offset = page;
		parameters.query = query;

		CustomViewHeader header = getRelatedList(server, parameters);

		if (header == null) {
			throw new StatusException("Wrong response from server");
		}

		long syncDate = deviceManager.getCurrentRealDate().getTime();
		header.lastSyncTime = syncDate;
		ArrayList<CustomInstance> instanceArrayList = new ArrayList<>(30);
		if (header.groups != null) {
			for (CustomViewGroup group : header.groups) {
				instanceArrayList.addAll(group.getInstances());
			}
		}

		instanceArrayList.trimToSize();
		for (CustomInstance instance : instanceArrayList) {
			instance.setIDs(server, instance.getCiID(), coRelatedId);
		}

		ArrayList<Integer> ciIDs = getStoredDifferentByTime(server, coRelatedId, instanceArrayList);
		final List<CustomInstance> instances = syncInstancesFor(server, ciIDs, coRelatedId);
		for (CustomInstance instance : instances) {
			instance.setIDs(server, instance.getCiID(), coRelatedId);
			instance.setLastSyncTime(syncDate);
		}

		saveBulk(server, coRelatedId, instances);

		return getSpecifiedInstances(server, instanceArrayList, coRelatedId);
	}

	/**
	 * Sends one CI_LIST_RELATED request for one header; a null reply is passed through, and
	 * callers decide how to fail.
	 */
	private CustomViewHeader getRelatedList(final String server, CIRelatedListParameters requestParameters) throws StatusException {
		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_LIST_RELATED)
				.setRequestParameters(requestParameters)
				.setResponseType(CustomViewHeader.class)
				.build();

		return (CustomViewHeader) networkManager.execute(requestTransmissionHolder);
	}

	/**
	 * needLoadMore is false here, so a stored header is replaced, not extended.
	 */
	@Override
	public List<CustomViewHeader> getViewHeadersFromServer(String server, GetViewHeaderParameters parameters) throws StatusException {
		return getViewHeadersFromServer(server, parameters, false);
	}

	/**
	 * Fetches view headers and stamps them and their records with ids and one sync time. Records
	 * from the stored copy of each view that still have unsent local changes are merged in.
	 * Headers are stored only for a first-page auto load. A null reply is logged and gives an
	 * empty list.
	 */
	@Override
	public List<CustomViewHeader> getViewHeadersFromServer(String server, GetViewHeaderParameters parameters, boolean needLoadMore) throws StatusException {
		// The caller's limit is always replaced by the configured sync limit.
		parameters.limit = getInstancesSyncLimit();

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_LIST)
				.setRequestParameters(parameters)
				.setResponseType(CustomViewHeader[].class)
				.build();

		CustomViewHeader[] headers = (CustomViewHeader[]) networkManager.execute(requestTransmissionHolder);

		if (headers == null) {
			log.toError("Wrong response from server");
			return Collections.emptyList();
		}

		// A request counts as auto loading only with no time filter and an offset that is null or
		// 0. Example: offset 0 with time null is stored; offset 20, or any time filter, is only
		// returned.
		boolean isAutoLoading = parameters.time == null && (parameters.offset == null || parameters.offset == 0);

		long syncDate = deviceManager.getCurrentRealDate().getTime();
		for (CustomViewHeader header : headers) {
			header.setCoID(parameters.coID);
			for (CustomViewGroup group : header.groups == null ? Collections.<CustomViewGroup>emptyList() : header.groups) {
				for (CustomInstance customInstance : group.getInstances()) {
					customInstance.setIDs(server, customInstance.getCiID(), parameters.coID);
				}
			}
			header.lastSyncTime = syncDate;
		}

		List<CustomViewHeader> headersList = Arrays.asList(headers);
		Object groupId = parameters.groupID;

		for (CustomViewHeader header : headersList) {
			// Runs before storing, so records with unsent changes are added back into the fresh
			// headers even when the server page omits them.
			addLocalOfflineEditedInstances(server, parameters.coID, header);
		}

		if (isAutoLoading) {
			storeViewHeadersLocally(server, parameters.coID, headersList, groupId, needLoadMore);
		}

		return headersList;
	}

	/**
	 * Marks each header reliable and writes it. A header not stored yet is created. A stored one
	 * lends its table id, so the write targets that row. With needLoadMore, the fresh group's
	 * records are appended to the stored header, which is then written instead, keeping earlier
	 * pages. An exception is logged and stops the remaining headers.
	 */
	private void storeViewHeadersLocally(String server, int coId, List<CustomViewHeader> headersList, Object groupId, boolean needLoadMore) {
		try {
			CustomResourceUserDependencyDao<CustomViewHeader> viewHeaderDao = getCustomViewHeaderDao();

			for (CustomViewHeader header : headersList) {
				log.toDebug(String.format(Locale.US, "Mark view %s as reliable for CO %s %s", header.getId(), server, coId));
				header.setReliable(true);

				CustomViewHeader stored = viewHeaderDao.queryForFirst(server, "co_id", coId, "id", header.getId());

				if (stored == null) {
					createOrUpdateViewHeader(viewHeaderDao, server, coId, header);
				} else {
					// Copying the table id makes createOrUpdate address the row already stored for
					// this view.
					header.setTableID(stored.getTableID());

					if (needLoadMore) {
						stored.setReliable(true);
						appendRecords(header, stored, groupId);
						createOrUpdateViewHeader(viewHeaderDao, server, coId, stored);
					} else {
						createOrUpdateViewHeader(viewHeaderDao, server, coId, header);
					}
				}
			}
		} catch (Exception e) {
			log.toError(e);
		}
	}

	/**
	 * A SQLiteConstraintException is swallowed after logging the header. If a row with the same
	 * table id exists, that row is logged too. Other SQLExceptions propagate to the caller.
	 */
	private void createOrUpdateViewHeader(CustomResourceUserDependencyDao<CustomViewHeader> viewHeaderDao, String server, int coId, CustomViewHeader stored) throws SQLException {
		try {
			viewHeaderDao.createOrUpdate(server, coId, stored);
		} catch (SQLiteConstraintException e) {
			log.toError(e);
			log.toError(String.format("Exception for Header - server: '%s', coID: '%d', id: '%d', tableID: '%d'", server, coId, stored.getId(), stored.getTableID()));
			try {
				CustomViewHeader storedInDB = viewHeaderDao.queryForFirst(server, "table_id", stored.getTableID());
				if (storedInDB != null) {
					log.toError(String.format("Already stored header - server: '%s', coID: '%d', id: '%d', tableID: '%d'"
							, storedInDB.getServer(), storedInDB.getCoID(), storedInDB.getId(), storedInDB.getTableID()));
				}
			} catch (Exception ee) {
				log.toError(ee);
			}
		}
	}

	/**
	 * Adds the loaded group's records to the matching stored group. Nothing happens when either
	 * header lacks groups, the loaded one has none, or the group cannot be found on both sides.
	 */
	private void appendRecords(CustomViewHeader cvh, CustomViewHeader oldCVH, Object groupId) {
		ArrayList<CustomViewGroup> cvhGroups = cvh.groups;
		ArrayList<CustomViewGroup> oldGroups = oldCVH.groups;

		if (cvhGroups == null || cvhGroups.isEmpty() || oldGroups == null) {
			return;
		}

		CustomViewGroup loadedGroup = findGroupById(cvhGroups, groupId);
		CustomViewGroup oldGroup = findGroupById(oldGroups, groupId);
		if (loadedGroup == null || oldGroup == null) {
			return;
		}

		oldGroup.addListCustomInstance(loadedGroup.getInstances());
	}

	/**
	 * A null groupId matches only when there is exactly one group. Otherwise groups with null ids
	 * are skipped, and the first whose id equals groupId is returned. Example: groupId null with
	 * two groups returns null.
	 */
	private CustomViewGroup findGroupById(ArrayList<CustomViewGroup> groups, Object groupId) {
		if (groupId == null && groups.size() == 1) {
			return groups.get(0);
		}

		for (CustomViewGroup group : groups) {
			if (group.id == null) {
				continue;
			}

			if (group.id.equals(groupId)) {
				return group;
			}
		}

		return null;
	}

	/**
	 * Reads the stored copy of the same view. Each of its records that still has unsent changes is
	 * added to the fresh header, under the stored group's id. Nothing is added when the view was
	 * never stored, and exceptions are logged.
	 */
	private void addLocalOfflineEditedInstances(String server, int coID, CustomViewHeader cvh) {
		try {
			CustomResourceUserDependencyDao<CustomViewHeader> viewHeaderDao = getCustomViewHeaderDao();

			CustomViewHeader storedViewHeader = viewHeaderDao.queryForFirst(server, "id", cvh.getId(), "co_id", coID);
			if (storedViewHeader == null) {
				return;
			}

			for (CustomViewGroup group : storedViewHeader.groups) {
				for (CustomInstance instance : group.getInstances()) {
					if (hasNotSyncedLocalChanges(server, coID, instance.getCiID())) {
						addCustomInstance(cvh, group.id, instance);
					}
				}
			}
		} catch (Exception e) {
			log.toError(e);
		}
	}

	/**
	 * Reads only the header part of the stored record. A record counts as pending when it has an
	 * offline edit or its status is CREATING, UPDATING or DELETING. A missing record counts as not
	 * pending.
	 */
	private boolean hasNotSyncedLocalChanges(String server, int coId, int ciId) {
		CustomInstance instance = getDao().queryForId(server, coId, ciId, RecordParts.getHEADER());
		if (instance == null) {
			return false;
		}
		return instance.isEditedOffline()
				|| instance.getStatus() == InstanceStatuses.CREATING
				|| instance.getStatus() == InstanceStatuses.UPDATING
				|| instance.getStatus() == InstanceStatuses.DELETING;
	}

	/**
	 * With a null groupId the record goes into every group; otherwise only into groups whose id
	 * equals it. Example: groups g1 and g2 with groupId null add the record twice.
	 */
	private void addCustomInstance(CustomViewHeader cvh, Object groupId, CustomInstance instance) {
		ArrayList<CustomViewGroup> groups = cvh.groups;

		for (CustomViewGroup group : groups) {
			if (groupId != null && (group.id == null || !group.id.equals(groupId))) {
				continue;
			}
			log.toDebug(String.format(Locale.US, "Add instance '%d' to group '%s' of view '%d'",
					instance != null ? instance.getCiID() : -1, groupId, cvh.getId()));
			group.addCustomInstance(instance);
		}
	}

	/**
	 * Tells listeners that a view of this object got new records from the server.
	 */
	private void sendEventNewInstancesForView(String server, int coId, int viewId) {
		NewInstancesForViewDownloadedEvent event = new NewInstancesForViewDownloadedEvent(this, server, coId, viewId);
		eventBus.post(event);
	}

	/**
	 * Returns a cached instances
	 */
	@Override
	public List<CustomInstance> getSpecifiedInstances(String server, List<CustomInstance> instances, int coId) {
		// An empty input returns the same list object, without a database query.
		if (instances.isEmpty()) {
			return instances;
		}
		return getDao().queryForIds(instances, coId, server);
	}

	/**
	 * Returns a cached instances
	 */
	@Override
	public List<CustomInstance> getSpecifiedInstances(String server, int coId, List<Integer> ciIds) throws StatusException {
		// An empty id list returns a new mutable list, without a database query.
		if (ciIds.isEmpty()) {
			return new ArrayList<>();
		}
		return getDao().queryForIds(server, coId, ciIds);
	}

	/**
	 * Syncs near instance by site list
	 *
	 * @return list of near instances headers
	 */
	@Override
	public List<NearCustomJobHeader> syncNearInstanceBySites(String server, List<Site> nearRadiusSites) throws StatusException {
		// Sends the site ids in input order and replaces the near-job cache with the reply. The
		// returned list is the cache itself, so a later call changes what an earlier caller holds.
		NearJobsBySitesParameters requestParas = new NearJobsBySitesParameters();

		requestParas.sites = new int[nearRadiusSites.size()];
		for (int index = 0; index < nearRadiusSites.size(); index++) {
			requestParas.sites[index] = nearRadiusSites.get(index).getId();
		}

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_NEAR_JOB_BY_SITES)
				.setRequestParameters(requestParas)
				.setResponseType(NearCustomJobHeader[].class)
				.build();

		NearCustomJobHeader[] syncedNearJobs = (NearCustomJobHeader[]) networkManager.execute(requestTransmissionHolder);
		// Cleared before the null check, so a null reply also drops the previous jobs; an
		// exception from execute leaves them in place.
		nearCustomJobs.clear();
		if (syncedNearJobs == null) {
			return nearCustomJobs;
		}

		nearCustomJobs.addAll(Arrays.asList(syncedNearJobs));

		return nearCustomJobs;
	}

	@Override
	public CustomInstance getNearest(String server, int coId, int latField, int lonField, double lat, double lon) {
		return getDao().queryForNearest(server, coId, latField, lonField, lat, lon);
	}

	@Override
	public CustomInstance getInstance(String server, int coId, int instanceId) {
		return getDao().queryForId(server, coId, instanceId);
	}

    @Override
    public CustomInstance getInstance(String server, int coId, int instanceId, RecordParts parts) {
        return getDao().queryForId(server, coId, instanceId, parts);
    }

	/**
	 * Returns instance by coId and offset
	 */
	@Override
	public CustomInstance getInstance(String server, int coId, long offset, boolean direction) {
		return getDao().queryForNext(server, coId, offset, direction);
	}

    @Override
    public CustomInstance getInstance(String server, int coId, List<ValueCondition> conditions, RecordParts parts, long offset) {
        return getDao().queryForNext(server, coId, conditions, parts, offset);
    }

	/**
	 * Used across this class as the guard before queryForId, whose result is then dereferenced
	 * without a null check.
	 */
	@Override
	public boolean isSavedToDB(String server, int coId, int ciId) {
		return getDao().isSaved(server, coId, ciId);
	}

	@Override
	public List<CustomInstance> getAllInstances(String server, int coId, RecordParts part) throws StatusException {
		return getDao().queryForAll(server, coId, part);
	}

	@Override
	public Iterator<CustomInstance> getAllInstancesIterator(String server, int coId, RecordParts part) throws StatusException {
		return getDao().queryForAllIterator(server, coId, part);
	}

	/**
	 * Pages through stored records, using the configured sync limit as the page size.
	 */
	@Override
	public List<CustomInstance> getLimitOfInstances(String server, int coId, RecordParts parts, int page) {
		int limit = getInstancesSyncLimit();
		return getDao().queryForAll(server, coId, parts, page, limit);
	}

	@Override
	public List<CustomInstance> getOfflineEditedInstances(String server, int coId) {
		return getDao().queryForOfflineEdited(server, coId);
	}

	/**
	 * Deletes instance locally and on server
	 *
	 * @throws StatusException in case deleting on server is failed
	 */
	@Override
	public void deleteInstance(SentInstanceData instanceData) throws StatusException {
		// The order matters. DELETING is written first, so while the request is in flight, refresh
		// paths such as getStoredDifferentByTime and saveBulk's checks leave the record alone.
		// Local removal and the deleted-id note come only after the server call returns, so a
		// thrown StatusException leaves the record stored as DELETING.
		instanceData.instance.setStatus(InstanceStatuses.DELETING);
		createOrUpdateInstanceLocally(instanceData.instance);

		deleteInstanceOnServer(instanceData);
		deleteInstanceLocally(instanceData.server, instanceData.instance.getCoID(), instanceData.instance.getCiID());
		// Records the id in settings so getDeletedFromClientInstances can report it later.
		saveInstanceWasDeleted(instanceData.server, instanceData.instance.getCoID(), instanceData.instance.getCiID());

		if(instanceData.syncViews && instanceData.viewId != null) {
			viewsSynchroniser.sync(instanceData.server, instanceData.instance.getCoID(), instanceData.viewId, instanceData.instance);
		}

		// Each successful delete marks this object's entries in the related attributes repository
		// unreliable.
		repositoryProvider.getRelatedAttrsRepository().makeUnreliableBlocking(instanceData.server, instanceData.instance.getCoID());
	}

	/**
	 * Deletes instance on the server
	 *
	 * @throws StatusException
	 */
	private void deleteInstanceOnServer(SentInstanceData instanceData) throws StatusException {
		// Sends CI_DELETE with the record's ids and its last change date, or the current real date
		// when none is set. A parent's object and record ids are added when the record has a
		// parent. The reply is ignored, so only a StatusException signals failure.
		CIUpdateParameters parameters = new CIUpdateParameters();
		parameters.ciID = instanceData.instance.getCiID();
		parameters.coID = instanceData.instance.getCoID();
		Date lastMod = instanceData.instance.getLastMod();
		parameters.date = lastMod == null ? deviceManager.getCurrentRealDate() : lastMod;

        final CustomInstance parentInstance = instanceData.instance.getParentInstance();
        if (parentInstance != null) {
            parameters.parentCOID = parentInstance.getCoID();
            parameters.parentCIID = parentInstance.getCiID();
        }

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(instanceData.server)
				.setCommand(NetCommands.CI_DELETE)
				.setRequestParameters(parameters)
				.build();

		networkManager.execute(requestTransmissionHolder);
	}

	/**
	 * Deletes only local instances right away; others are marked for deletion and synced with the server later
	 */
	@Override
	public void deleteInstance(CustomInstance instance) {
		// The related attributes are invalidated and the presave snapshots dropped in both
		// branches, before the branch is chosen.
		repositoryProvider.getRelatedAttrsRepository().makeUnreliableBlocking(instance.getServer(), instance.getCoID());

		presaveManager.deleteSnapshots(instance.getServer(), instance.getCoID(), instance.getCiID());

		// Records created offline, and records of the map view cache object, are removed at once
		// and noted as deleted. Every other record stays stored with status DELETING and a DELETE
		// offline edit for SyncOfflineEditsTask to send.
		if (onlyLocallyDeleting(instance)) {
			deleteInstanceLocally(instance.getServer(), instance.getCoID(), instance.getCiID());
			saveInstanceWasDeleted(instance.getServer(), instance.getCoID(), instance.getCiID());
		} else {
			viewHeaderProvider.markViewsUnreliable(instance.getServer(), instance.getCoID());

			instance.setStatus(InstanceStatuses.DELETING);
			instance.setOfflineEdit(new OfflineEdit(OfflineEdit.Type.DELETE));

			Date currentDate = deviceManager.getCurrentRealDate();
			// Record time is kept in seconds, the unit that saveBulk and getStoredDifferentByTime
			// compare. Example: 1,700,000,000,500 ms becomes 1,700,000,000.
			long dateTime = TimeUnit.MILLISECONDS.toSeconds(currentDate.getTime());
			instance.setTime(dateTime);

			getDao().createOrUpdate(instance);
		}

		// The parent is told about the delete in both branches.
		final CustomInstance parentInstance = instance.getParentInstance();
		if (parentInstance != null) {
			relatedInstancesSynchronizer.onRelatedInstanceDeleteCompleted(instance, parentInstance);
		}
	}

	/**
	 * True for records created offline and for records of the object whose alias is
	 * MAP_VIEW_CACHE_MODEL_ALIAS. An object that cannot be found gives false.
	 */
	private boolean onlyLocallyDeleting(CustomInstance instance) {

		if (instance.isCreatedOffline()) {
			return true;
		}

		COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
		CustomObject co = coProvider.getCustomBy(instance.getCoID(), instance.getServer());
		return co != null && co.getAlias().equals(MAP_VIEW_CACHE_MODEL_ALIAS);
	}

	/**
	 * Adds the id, as a string, to the settings set for this server and object. A null or empty
	 * stored set is replaced by a new one, and repeated ids collapse because the value is a set.
	 */
	private void saveInstanceWasDeleted(String server, int coId, int ciId) {
		String key = getDeletedInstancesKey(server, coId);
		Set<String> ciIds = configProvider.getStringSetBy(key, true);
		if (ciIds == null || ciIds.isEmpty()) {
			ciIds = new HashSet<>(3);
		}

		ciIds.add(String.valueOf(ciId));
		configProvider.putStringSet(key, ciIds, true);
	}

	/**
	 * Returns a key whereby the settings module we store the identifiers of deleted instances
	 *
	 * @return the key
	 */
	private String getDeletedInstancesKey(String server, int coId) {
		// Example: server "s1" and object 12 give the key "deleted_instances_s1_12".
		return String.format(Locale.US, "%s_%s_%d", SETTING_DELETED_INSTANCES_PREFIX, server, coId);
	}

	@Override
	public void deleteInstanceLocally(String server, int coId, int ciId) {
		log.toTrace(String.format(Locale.US, "Delete instance locally %s co id: %d, ci id: %d", server, coId, ciId));

		getDao().deleteById(server, coId, ciId);
	}

	@Override
	public void deleteInstancesLocally(String server, int coId, List<Integer> ciIDs) {
		log.toTrace(String.format(Locale.US, "Delete instances locally %s co id: %d, ci id: %s", server, coId, ciIDs));

		getDao().deleteByIds(server, coId, ciIDs);
	}

    /**
     * Writes each record straight through the DAO, without the file-field and reference-to-list
     * steps of createOrUpdateInstanceLocally. Record ids are returned in input order.
     */
    @Override
    public List<Integer> massInsert(String server, List<CustomInstance> customInstanceList) {

        List<Integer> instanceIds = new ArrayList<>(customInstanceList.size());
        for (CustomInstance instance : customInstanceList) {
            getDao().createOrUpdate(instance);
            instanceIds.add(instance.getCiID());
        }

        return instanceIds;
    }

    /**
     * Applies alias and value pairs to every stored record that matches the conditions, and queues
     * the records as offline edits through massUpdate. It returns the number of records changed.
     * Null or empty conditions or properties return 0, so a call without conditions changes
     * nothing.
     */
    @Override
    public int update(CustomObject co, List<ValueCondition> conditions, List<AliasValuePair> properties) throws StatusException {
        log.toDebug(String.format(Locale.US, "update in %s, co: %s %s with rules: %s",
                co.getServer(), co.getId(), co.getAlias(), properties));

        if (conditions == null || conditions.isEmpty() || properties == null || properties.isEmpty()) {
            return 0;
        }

        List<CustomInstance> instancesToSave = getAllInstancesByConditions(co.getServer(), co.getId(), conditions, RecordParts.getFULL());
        printInstancesToLog(instancesToSave);

        for (CustomInstance instance : instancesToSave) {
            COFieldHelper.updateDynamics(co.getServer(), co, properties, instance);

            if (properties.size() > 0) {
                instance.setLastMod(deviceManager.getCurrentRealDate());
            }
        }

        return massUpdate(co, instancesToSave);
    }

    /**
     * Nothing is sent here. Each record gets UPDATING and an offline edit: UPDATE when its record
     * id is positive, CREATE otherwise. Its time becomes now in seconds, updated_at and updated_by
     * are stamped, and it is written, so the offline edit query picks it up for
     * SyncOfflineEditsTask. Related attributes are invalidated once, before the loop.
     */
    private int massUpdate(CustomObject co, List<CustomInstance> instances) {
        repositoryProvider.getRelatedAttrsRepository().makeUnreliableBlocking(co.getServer(), co.getId());

        for (CustomInstance instance : instances) {
            instance.setStatus(InstanceStatuses.UPDATING);

            OfflineEdit.Type offlineEditType = instance.getCiID() > 0 ? OfflineEdit.Type.UPDATE : OfflineEdit.Type.CREATE;
            instance.setOfflineEdit(new OfflineEdit(offlineEditType));

            Date currentDate = deviceManager.getCurrentRealDate();
            long dateTime = TimeUnit.MILLISECONDS.toSeconds(currentDate.getTime());
            instance.setTime(dateTime);

            updateUpdatedAtDynamics(co, instance, currentDate);

            getDao().createOrUpdate(instance);
        }

        return instances.size();
    }

    /**
     * Writes two dynamic values: the current date, formatted by DateUtils, under updated_at, and
     * the current user's id under updated_by. getCurrentUser is dereferenced, so it must return a
     * user for this server.
     */
    private void updateUpdatedAtDynamics(CustomObject co, CustomInstance instance, Date currentDate) {
        final String updateAtValue = DateUtils.INSTANCE.formatCreateUpdatedAt(currentDate);
        User currentUser = userProvider.getCurrentUser(co.getServer());
        List<AliasValuePair> properties = Arrays.asList(new AliasValuePair("updated_at", updateAtValue),
                new AliasValuePair("updated_by", currentUser.getId()));
        COFieldHelper.updateDynamics(co.getServer(), co, properties, instance);
    }

    /**
	 * Update instance on the server
	 */
	@Override
	public CustomInstance updateInstanceOnServer(SentInstanceData instanceData) throws StatusException {
		// Shares sendInstance with createInstanceOnServer; only the command, and so the in-flight
		// status, differs.
		return sendInstance(instanceData, NetCommands.CI_UPDATE);
	}

	/**
	 * Creating instance on the server
	 */
	@Override
	public CustomInstance createInstanceOnServer(SentInstanceData instanceData) throws StatusException {
		return sendInstance(instanceData, NetCommands.CI_CREATE);
	}

	/**
	 * Shared create and update path. It clears the last submitted record, writes the record as
	 * CREATING or UPDATING, and sends CIUpdateParameters built from the record and
	 * SentInstanceData. Low-priority sends use priority 100, others 0. On success the reply is
	 * merged through onSaveInstanceOnServer, and views and related caches are refreshed. The
	 * returned value is the sent object, updated in place, not the reply.
	 */
	private CustomInstance sendInstance(SentInstanceData instanceData, NetCommands command) throws StatusException {
		final String server = instanceData.server;
		// Cleared first, so getLastSubmittedInstance cannot report an earlier record while this
		// send is pending or after it fails.
		resetSubmittedInstance(server);
		CustomInstance instance = instanceData.instance;

		final InstanceStatuses oldStatus = instance.getStatus();
		final InstanceStatuses newStatus = command == NetCommands.CI_CREATE ? InstanceStatuses.CREATING : InstanceStatuses.UPDATING;
		instance.setStatus(newStatus);
		createOrUpdateInstanceLocally(instance);

		CIUpdateParameters parameters = new CIUpdateParameters();
		parameters.ciID = instance.getCiID();
		parameters.coID = instance.getCoID();
		parameters.parentFieldID = instanceData.fieldId;
		// These parent ids from SentInstanceData are overwritten below when the record carries its
		// own parent instance.
		parameters.parentCOID = instanceData.parentCoId;
		parameters.parentCIID = instanceData.parentCiId;
		Date lastMod = instance.getLastMod();
		parameters.date = lastMod == null ? deviceManager.getCurrentRealDate() : lastMod;
		parameters.dynamic = instance.getFillParameters();

		CustomInstance parentInstance = instance.getParentInstance();
		if (parentInstance != null) {
			parameters.parentCOID = parentInstance.getCoID();
			parameters.parentCIID = parentInstance.getCiID();
		}

		parameters.viewID = instanceData.viewId;
		parameters.formID = instanceData.formId;
		parameters.execBy = instanceData.execBy;

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(command)
				.setRequestParameters(parameters)
				.setResponseType(CustomInstance.class)
				.setPriority(instanceData.lowPriority ? 100 : 0)
				.build();

		final CustomInstance result;

		try {
			result = (CustomInstance) networkManager.execute(requestTransmissionHolder);
		} catch (StatusException e) {
			// A network error keeps the CREATING or UPDATING status stored; any other error
			// restores the old status. The exception is rethrown either way.
			if (!NetworkHelper.isNetworkError(e)) {
				instance.setStatus(oldStatus);
				createOrUpdateInstanceLocally(instance);
			}
			throw e;
		}

		// A reply without a positive record id counts as failure: the old status is restored and a
		// StatusException is thrown.
		if (result == null || result.getCiID() <= 0) {
			instance.setStatus(oldStatus);
			createOrUpdateInstanceLocally(instance);
			throw new StatusException("Received wrong record, id: " + parameters.ciID);
		}

		// A different id means the server assigned a new one, so the row under the old id is
		// removed; onSaveInstanceOnServer then saves under the new id. Example: sent -3, reply 815
		// deletes row -3 and writes row 815.
		if (parameters.ciID != result.getCiID()) {
			deleteInstanceLocally(server, parameters.coID, parameters.ciID);
		}

		if (!instanceData.forbidDeleteSnapshots) {
			// Snapshots are removed under the id that was sent, which is still in parameters after
			// the record takes the server id.
			presaveManager.deleteSnapshots(server, parameters.coID, parameters.ciID);
		}

		onSaveInstanceOnServer(server, instance, result);

		if (parentInstance != null) {
			// Saving a child schedules a refresh of the parent object's visible views.
			viewsSynchroniser.scheduleSyncAllVisibleViews(server, parameters.parentCOID);
		}

		if (instanceData.syncViews && instanceData.viewId != null) {
			viewsSynchroniser.sync(server, parameters.coID, instanceData.viewId, instanceData.instance);
		}

		repositoryProvider.getRelatedAttrsRepository().makeUnreliableBlocking(server, parameters.coID);

        return instance;
	}

	/**
	 * After successfully saved on the server instance, do required synchronization procedures
	 */
	@Override
	public void onSaveInstanceOnServer(String server, CustomInstance sentInstance, CustomInstance receivedInstance) {
		// Merges a server reply into the sent record and stores it. The reply takes the sent
		// object id and any known field types, and unsynced local attachments are merged into it.
		// An existing record takes the reply's attachments. A new record moves offline
		// reference-to-list values, offline relations, parent links and audit records to the new
		// id. The sent record then takes the reply's id, values and time, loses its offline edit,
		// becomes SYNCHRONIZED, is saved, and becomes this server's last submitted record.
		log.toTrace("On save instance on server");

		log.toTrace(String.format(Locale.US, "Sent: %s", sentInstance.toFullString()));
		log.toTrace(String.format(Locale.US, "Received: %s", receivedInstance.toFullString()));

		receivedInstance.setIDs(server, receivedInstance.getCiID(), sentInstance.getCoID());

        copyFillParametersFieldTypes(sentInstance, receivedInstance);

		beforeSaveReceivedInstanceFromServer(server, sentInstance, receivedInstance);

		if (!sentInstance.isNew()) {
			sentInstance.setAttachments(receivedInstance.getAttachments());
		} else {
			offlineRTLValuesProvider.onSaveInstanceOnServer(server, sentInstance, receivedInstance);

			OfflineCORelationProvider provider = DependencyInjector.getInstance(OfflineCORelationProviderImpl.class);
			// Runs while sentInstance still has its old id, which getAllParentsFor uses to find
			// the offline relations. The relation provider's own update follows it.
			updateParentsData(server, sentInstance, provider);
			provider.onSaveInstanceOnServer(server, sentInstance, receivedInstance);

			// Audit records are rekeyed from the old record id to the id assigned by the server.
			fieldProvider.updateAuditRecordsIDs(server, sentInstance.getCoID(), sentInstance.getCiID(), receivedInstance.getCiID());
		}

		sentInstance.setIDs(server, receivedInstance.getCiID(), sentInstance.getCoID());
		sentInstance.setFillParameters(receivedInstance.getFillParameters());
		sentInstance.setTime(receivedInstance.getTime());

		sentInstance.removeOfflineEdit();
		// The server time is in seconds and Date needs milliseconds. Example: 1,700,000,000 s
		// becomes 1,700,000,000,000 ms.
		sentInstance.setLastMod(new Date(TimeUnit.SECONDS.toMillis(receivedInstance.getTime())));
		sentInstance.setLastSyncTime(deviceManager.getCurrentRealDate().getTime());
		sentInstance.setStatus(InstanceStatuses.SYNCHRONIZED);
		sentInstance.setInserted(receivedInstance.isInserted());

		saveInstanceFromServer(sentInstance);

		// Runs after the save, so any queued attachment task reads the record with its server id.
		syncNotSynchronisedAttachmentsIfExists(server, sentInstance);

        fieldProvider.updateNotSyncAuditRecordsFor(server, sentInstance);

        markLastSubmittedInstance(server, sentInstance);
    }

    /**
     * Each reply value typed UNKNOWN takes the type of the sent value with the same id, when that
     * one is known. Example: reply field 12 UNKNOWN and sent field 12 DATETIME make the reply's
     * field 12 DATETIME. Values with no known match stay UNKNOWN.
     */
    private void copyFillParametersFieldTypes(CustomInstance sentInstance, CustomInstance receivedInstance) {
        for (CustomFillParameter parameter : receivedInstance.getFillParameters()) {
            if (parameter.getType() == CFType.UNKNOWN) {
                CustomFillParameter sendParameter = CollectionUtils.find(sentInstance.getFillParameters(), customFillParameter -> customFillParameter.id == parameter.id);
                if (sendParameter != null && sendParameter.getType() != CFType.UNKNOWN) {
                    parameter.setFieldType(sendParameter.getType());
                }
            }
        }
    }

    /**
     * Tells relatedInstancesSynchronizer about the direct parent, and about every other parent
     * found in this record's offline relations. The relation pointing at the direct parent is
     * skipped, so that parent is not told twice. Parents that are not stored locally are skipped.
     */
    private void updateParentsData(String server, CustomInstance sentInstance, OfflineCORelationProvider provider) {
		final CustomInstance parent = sentInstance.getParentInstance();

		if (parent != null) {
			relatedInstancesSynchronizer.onRelatedInstanceCreateCompleted(sentInstance, parent);
		}

		List<OfflineCORelation> allParents = provider.getAllParentsFor(server, sentInstance.getCoID(), sentInstance.getID());
		for (OfflineCORelation relation : allParents) {
			int parentCoId = relation.getParentObj();
			int parentCiId = relation.getParentRec();

			if (parent == null || parentCoId != parent.getCoID() || parentCiId != parent.getID()) {
				CustomInstance parentInstance = getInstance(server, parentCoId, parentCiId);

				if (parentInstance != null) {
					relatedInstancesSynchronizer.onRelatedInstanceCreateCompleted(sentInstance, parentInstance);
				}
			}
		}
	}

	/**
	 * null clears the entry; a record replaces any earlier one for that server.
	 */
	@Override
    public void markLastSubmittedInstance(String server, CustomInstance instance) {
        if (instance != null) {
            log.toDebug(String.format("Put last submitted instance: server '%s', object '%d', record '%d'", server, instance.getCoID(), instance.getCiID()));
        }
        lastSubmittedInstances.put(server, instance);
    }

    /**
	 * Updates received instance before it is stored locally
	 */
	@Override
	public void beforeSaveReceivedInstanceFromServer(String server, CustomInstance sentInstance, CustomInstance receivedInstance) {
		// A negative id gets NOT_DEFINED and any other id SYNCHRONIZED, but only positive ids get
		// a sync time. Example: id 0 becomes SYNCHRONIZED without a sync time.
		receivedInstance.setStatus(receivedInstance.getID() < 0 ? InstanceStatuses.NOT_DEFINED : InstanceStatuses.SYNCHRONIZED);
		
		if(receivedInstance.getID() > 0) {
			receivedInstance.setLastSyncTime(deviceManager.getCurrentRealDate().getTime());
		}

		// Without a sent record, the stored copy is read, so its unsynced attachments are still
		// merged.
		CustomInstance stored = sentInstance != null ? sentInstance : getInstance(server, receivedInstance.getCoID(), receivedInstance.getID());
		if (stored != null && stored.getAttachments() != null && !stored.getAttachments().isEmpty()) {
			mergeAttachments(stored, receivedInstance);
		}
	}

	/**
	 * Merges not synced locally attachments with received attachments
	 * 
	 * @param stored stored in memory instance
	 * @param received received from server instance 
	 */
	@Override
	public void mergeAttachments(CustomInstance stored, CustomInstance received) {
		// Copies each unsynced attachment of the stored record into the reply unless the reply
		// already holds an equal one, by the attachment's equals. Synced attachments come from the
		// reply only. A reply with no list first gets an empty one.
		List<CustomAttachment> attachments = Collections.unmodifiableList(stored.getAttachments());

		if (received.getAttachments() == null) {
			received.setAttachments(new ArrayList<CustomAttachment>(attachments.size()));
		}

		for (CustomAttachment attachment : attachments) {
			if (!attachment.isSyncedWithServer() && !received.getAttachments().contains(attachment)) {
                log.toTrace(String.format("Copy not synced field attachment %s ", attachment.getFileName()));
				received.getAttachments().add(attachment);
			}
		}
	}

	/**
	 * Refreshes one record. It marks it NEED_SYNC, fetches its details, and stores the first
	 * result through saveInstanceFromServer with its offline edit removed and its snapshots
	 * dropped. Unlike saveBulk, this path overwrites local changes. An empty reply throws, and
	 * errors during processing are rethrown as a StatusException with the same message.
	 */
	@Override
	public void syncAndUpdateInstance(String server, int ciId, int coId) throws StatusException {
		setStatus(server, ciId, coId, InstanceStatuses.NEED_SYNC);

		InstanceShowParameters requestParameters = new InstanceShowParameters();
		requestParameters.ids = new ArrayList<>(1);
		requestParameters.ids.add(ciId);
		requestParameters.coID = coId;
		requestParameters.related = false;

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_LIST_DETAILS)
				.setRequestParameters(requestParameters)
				.setResponseType(CustomInstance[].class)
				.build();

		CustomInstance[] instances = (CustomInstance[]) networkManager.execute(requestTransmissionHolder);
		if (instances == null || instances.length == 0) {
			throw new StatusException("Received wrong record, id: " + ciId);
		}

		try {
			CustomInstance instance = instances[0];
			instance.setIDs(server, instance.getID(), coId);
			instance.setLastSyncTime(deviceManager.getCurrentRealDate().getTime());
			instance.setStatus(InstanceStatuses.SYNCHRONIZED);
			instance.removeOfflineEdit();

			removeInvalidDynamicParameters(instance);
			saveInstanceFromServer(instance);

			presaveManager.deleteSnapshots(server, coId, ciId);

		} catch (Exception e) {
			log.toError(e);
			throw new StatusException(e.getMessage());
		}
	}

	/**
	 * Loads the record, changes its status and writes it back through
	 * createOrUpdateInstanceLocally. A missing record is only logged.
	 */
	private void setStatus(String server, int ciId, int coId, InstanceStatuses status) {
		CustomInstance curInstance = getInstance(server, coId, ciId);
		if (curInstance == null) {
			log.toError(String.format(Locale.US, "CustomInstanceProvider.setStatus() instance not found coId: %d, ciId: %d", coId, ciId));
		} else {
			curInstance.setStatus(status);
			createOrUpdateInstanceLocally(curInstance);
		}
	}

	/**
	 * Remove invalid dynamic parameters from instances
	 */
	private void removeInvalidDynamicParameters(CustomInstance instance) {
		// Filters the fill parameter list in place, keeping only values that pass
		// COPredicates.correctDynamics.
		CollectionUtils.filter(instance.getFillParameters(), COPredicates.correctDynamics());
	}	
	
	/**
	 * Path for locally made writes. File-field values from stored attachments are added first,
	 * negative reference-to-list ids are then recorded, and the record is written last.
	 * saveInstanceFromServer leaves out the reference-to-list step and passes false to
	 * createOrUpdate.
	 */
	@Override
	public void createOrUpdateInstanceLocally(CustomInstance instance) {
		log.toDebug(String.format(Locale.US, "Create or update instance locally: %s", instance.toFullString()));
		
		processFileTypesFields(instance);
		processRTLFields(instance);

		getDao().createOrUpdate(instance);
	}

	@Override
	public void saveInstanceFromServer(CustomInstance instance) {
		log.toDebug(String.format(Locale.US, "Save instance from server: %s", instance.toFullString()));

		processFileTypesFields(instance);
		getDao().createOrUpdate(instance, false);
	}

    /**
     * For each reference-to-list value, every negative id is handed to offlineRTLValuesProvider
     * together with the field id. Example: a value of [5, -2, -7] records -2 and -7. An exception
     * is logged and stops the remaining fields.
     */
    private void processRTLFields(CustomInstance instance) {
        try {
            for (CustomFillParameter parameter : instance.getFillParameters()) {
                if (parameter.getType() == null || parameter.getType() != CFType.REFERENCE_TO_LIST) {
                    continue;
                }

                ArrayList<Integer> ids = parameter.getValueAsRTL();
                if (ids == null || ids.isEmpty()) {
                    continue;
                }

                for (Integer id : ids) {
                    if (id != null && id < 0) {
                        offlineRTLValuesProvider.saveOfflineValue(instance, parameter.id, id);
                    }
                }
            }
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
	 * Copies file fields values from attachments to FillParameters
	 */
	protected void processFileTypesFields(CustomInstance instance) {
		// Works only on records already stored, because the attachments are read from the stored
		// copy, not from the incoming record.
		String server = instance.getServer();
		int coId = instance.getCoID();
		int ciId = instance.getID();

		if (!isSavedToDB(server, coId, ciId)) {
			return;
		}

		CustomInstance stored = getInstance(server, coId, ciId);
		if (stored == null) {
			return;
		}

		if(!hasFileFieldAttachments(stored)) {
			return;
		}
		
		// Each stored file-field attachment that has a field id and is not marked for deletion
		// adds a value with that field id and its file name, unless the record already has a value
		// for that field. Existing values are never changed. Example: stored a.jpg on field 9 and
		// no incoming field 9 adds field 9 = "a.jpg".
		for(CustomAttachment attachment : stored.getAttachments()) {
			if(attachment.asFileFieldValue) {
				if(attachment.fieldId == null) {
					continue;
				}

				boolean shouldBeDeleted = attachment.status == AttachmentStatuses.DELETE
						|| (attachment.offlineEdit != null && attachment.offlineEdit.getType() == OfflineEdit.Type.DELETE);
				if (shouldBeDeleted) {
					continue;
				}

				CustomFillParameter newParam = CollectionUtils.find(instance.getFillParameters(), COPredicates.dynamicById(attachment.fieldId));

				if (newParam == null) {
					newParam = new CustomFillParameter();
					newParam.id = attachment.fieldId;
					newParam.setValue(attachment.getFileName());
					instance.getFillParameters().add(newParam);
				}
			}
		}
	}

	/**
	 * True when at least one attachment is a file-field value; a null or empty list gives false.
	 */
	private boolean hasFileFieldAttachments(CustomInstance instance) {
		if(instance.getAttachments() == null || instance.getAttachments().isEmpty()) {
			return false;
		}

		for(CustomAttachment attachment : instance.getAttachments()) {
			if(attachment.asFileFieldValue) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Created on first use and reused after that.
	 */
	protected CustomInstancesDao getDao() {
		if (dao == null) {
			dao = new CustomInstancesDao();
		}
		return dao;
	}

	/**
	 * DBManager returns an untyped DAO, so the cast is unchecked.
	 */
	@SuppressWarnings("unchecked")
	private CustomResourceUserDependencyDao<CustomViewHeader> getCustomViewHeaderDao() {
		return (CustomResourceUserDependencyDaoImpl) dbManager.getDao(CustomViewHeader.class);
	}

	@SuppressWarnings("unchecked")
	private CustomResourceUserDependencyDao<CustomCalendarViewItem> getCalendarDao() {
		return (CustomResourceUserDependencyDaoImpl) dbManager.getDao(CustomCalendarViewItem.class);
	}

	/**
	 * Sends the attachment record. After the server accepts it, oldAttachmentsFilesSender is told,
	 * and its isAttachmentsInProcess check gates show syncs in getStoredDifferentByTime. A thrown
	 * StatusException skips that call.
	 */
	@Override
	public CustomInstance createAttachmentOnServer(String server, int coId, int ciId, Integer fieldId, boolean fileField,
			List<CustomFillParameter> params, List<CustomFillParameter> parentParams) throws StatusException {

		CustomAttachmentCreateParameter parameters = new CustomAttachmentCreateParameter();
		parameters.coID = coId;
		parameters.ciID = ciId;
		parameters.fieldID = fieldId;
		parameters.parameters = params;
		parameters.parentInstanceParameters = parentParams;
		parameters.fileField = fileField;

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_CREATE_ATTACHMENT)
				.setRequestParameters(parameters)
				.setResponseType(CustomInstance.class)
				.build();

		CustomInstance result = (CustomInstance) networkManager.execute(requestTransmissionHolder);
		oldAttachmentsFilesSender.onNewAttachmentSentToServer(server, coId, ciId);

		return result;
	}

	/**
	 * The reply is ignored; only a StatusException signals failure.
	 */
	@Override
	public void deleteAttachmentOnServer(String server, int attachmentId, int coId, int ciId) throws StatusException {
		CustomAttachmentDeleteParameters parameters = new CustomAttachmentDeleteParameters();
		parameters.id = attachmentId;

		AttachmentEmbeddedTo embeddedTo = new AttachmentEmbeddedTo(coId, ciId);
		parameters.setEmbeddedTo(embeddedTo);

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_DELETE_ATTACHMENT)
				.setRequestParameters(parameters)
				.build();

		networkManager.execute(requestTransmissionHolder);
	}

	/**
	 * Tries the server first. A network error stores a DUPLICATE offline edit on the attachment
	 * for later replay and returns normally. Any other error stores the edit with the exception
	 * and rethrows. Success changes nothing locally here.
	 */
	@Override
	public void duplicateAttachment(String server, CustomInstance srcInstance, CustomAttachment attachmentToCopy) throws StatusException {
		try {
			duplicateAttachmentOnServer(server, srcInstance, attachmentToCopy);
		} catch (StatusException e) {
			if (!NetworkHelper.isNetworkError(e)) {
				updateDependentAttachmentsLocally(server, srcInstance, attachmentToCopy, OfflineEdit.Type.DUPLICATE, e);
				throw e;
			}

			updateDependentAttachmentsLocally(server, srcInstance, attachmentToCopy, OfflineEdit.Type.DUPLICATE);
		}
	}

	/**
	 * The reply is a record object; updateLocalAttachmentAfterSync reads its record id.
	 */
	@Override
	public CustomInstance duplicateAttachmentOnServer(String server, CustomInstance srcInstance, CustomAttachment attachmentToCopy) throws StatusException {
		CustomAttachmentLinkParameters parameters = new CustomAttachmentLinkParameters();
		parameters.coID = srcInstance.getCoID();
		parameters.setCiId(srcInstance.getCiID());
		parameters.setAttachmentId(attachmentToCopy.id);
		parameters.setFieldId(attachmentToCopy.fieldId);

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_DUPLICATE_ATTACHMENT)
				.setRequestParameters(parameters)
				.setResponseType(CustomInstance.class)
				.build();

		return (CustomInstance) networkManager.execute(requestTransmissionHolder);
	}

	/**
	 * Same flow as duplicateAttachment, with a LINK offline edit.
	 */
	@Override
	public void linkAttachment(String server, CustomInstance destInstance, CustomAttachment linkingAttachment) throws StatusException {
		try {
			linkAttachmentOnServer(server, destInstance, linkingAttachment);
		} catch (StatusException e) {
			if (!NetworkHelper.isNetworkError(e)) {
				updateDependentAttachmentsLocally(server, destInstance, linkingAttachment, OfflineEdit.Type.LINK, e);
				throw e;
			}

			updateDependentAttachmentsLocally(server, destInstance, linkingAttachment, OfflineEdit.Type.LINK);
		}
	}

	@Override
	public CustomInstance linkAttachmentOnServer(String server, CustomInstance destInstance, CustomAttachment linkingAttachment) throws StatusException {
		CustomAttachmentLinkParameters parameters = new CustomAttachmentLinkParameters();
		parameters.coID = destInstance.getCoID();
		parameters.setCiId(destInstance.getCiID());
		parameters.setAttachmentId(linkingAttachment.id);
		parameters.setFieldId(linkingAttachment.fieldId);

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_LINK_ATTACHMENT)
				.setRequestParameters(parameters)
				.setResponseType(CustomInstance.class)
				.build();

		return (CustomInstance) networkManager.execute(requestTransmissionHolder);
	}

	/**
	 * Records the offline edit without an exception, for network failures that will be retried.
	 */
	private void updateDependentAttachmentsLocally(String server, CustomInstance destInstance, CustomAttachment linkingAttachment, OfflineEdit.Type offlineEditType) {
		updateDependentAttachmentsLocally(server, destInstance, linkingAttachment, offlineEditType, null);
	}

	/**
	 * Sets the offline edit on the attachment object. It reaches the database through
	 * saveAttachments only when the record is stored.
	 */
	private void updateDependentAttachmentsLocally(String server, CustomInstance destInstance, CustomAttachment linkingAttachment, OfflineEdit.Type offlineEditType, StatusException exception) {
		linkingAttachment.offlineEdit = new OfflineEdit(offlineEditType);

		if (exception != null) {
			linkingAttachment.offlineEdit.setException(exception);
		}

		if (isSavedToDB(server, destInstance.getCoID(), destInstance.getCiID())) {
			saveAttachments(destInstance);
		}
	}

    /**
     * A read-only view over the live cache, so it reflects later syncNearInstanceBySites calls.
     */
    @Override
    public List<NearCustomJobHeader> getNearCustomJobs() {
        return Collections.unmodifiableList(nearCustomJobs);
    }

	/**
	 * Stops background work. The flag is dropped, and both executors are shut down and nulled so
	 * their getters build fresh ones; ThreadPoolExecutor.shutdown still runs tasks already queued.
	 * Notification jobs are cancelled, and the near-job cache is emptied.
	 */
	@Override
	public void clear() {
		coOfflineIsSyncing = false;

		if (attachmentsSyncExecutor != null) {
			attachmentsSyncExecutor.shutdown();
		}

		attachmentsSyncExecutor = null;

		if (offlineEditsSyncExecutor != null) {
			offlineEditsSyncExecutor.shutdown();
		}

		offlineEditsSyncExecutor = null;

		NearSiteNotificationJobCleaner nearSiteNotificationJobCleaner = jobsProvider.getNearSiteNotificationJobCleaner();
		nearSiteNotificationJobCleaner.cancel();

		CONotificationsJobCleaner coNotificationsJobCleaner = jobsProvider.getCoNcoNotificationsJobCleaner();
		coNotificationsJobCleaner.cancel();

        nearCustomJobs.clear();
    }

    /**
     * Starts both notification schedulers, the counterparts of the cleaners cancelled in clear().
     */
    @Override
    public void startBackgroundAction() {
        NearSiteNotificationJobScheduler nearSiteNotificationJobScheduler = jobsProvider.getNearSiteNotificationJobScheduler();
        nearSiteNotificationJobScheduler.execute();

        CONotificationsJobScheduler coNotificationsJobScheduler = jobsProvider.getCoNotificationsJobScheduler();
        coNotificationsJobScheduler.execute();
    }

    /**
     * Hands the received headers to activityDashboardNotificationProvider before returning them. A
     * null reply gives an empty list and no hand-off.
     */
    @Override
    public List<CONotificationHeader> getNotificationsFromServer(String server) throws StatusException {
        RequestTransmissionHolder requestTransmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_NOTIFICATIONS)
                .setResponseType(CONotificationHeader[].class)
                .build();

        CONotificationHeader[] notificationHeaders = (CONotificationHeader[]) networkManager.execute(requestTransmissionHolder);
        if (notificationHeaders == null) {
            return Collections.emptyList();
        }

        List<CONotificationHeader> headerList = Arrays.asList(notificationHeaders);
        activityDashboardNotificationProvider.onNewNotificationsReceived(server, headerList);

        return headerList;
    }

    /**
     * Delegates expiry to the dashboard provider and returns its count.
     */
    @Override
    public int deleteExpiredNotifications() {
        return activityDashboardNotificationProvider.deleteExpired();
    }

    /**
     * Looks the view up by id within the server only; not found gives null, and a SQLException
     * becomes a StatusException.
     */
    @Override
	public CustomViewHeader getCustomViewHeader(String server, int viewId) throws StatusException {
		try {
			CustomResourceUserDependencyDao<CustomViewHeader> viewHeaderDao = getCustomViewHeaderDao();
			return viewHeaderDao.queryForFirst(server, "id", viewId);
		} catch (SQLException e) {
			log.toError(e);
			throw new StatusException("Try to load custom view failed");
		}
	}

	/**
	 * Errors are logged, not thrown.
	 */
	@Override
	public void saveCustomViewHeader(String server, int coId, CustomViewHeader header) {
		try {
			CustomResourceUserDependencyDao<CustomViewHeader> viewHeaderDao = getCustomViewHeaderDao();
			createOrUpdateViewHeader(viewHeaderDao, server, coId, header);
		} catch (SQLException e) {
			log.toError(e);
		}
	}

	/**
	 * When a header is stored, only its groups are replaced, with a new list of the given groups,
	 * while its other stored fields and table id are kept. Otherwise a clone of the given header
	 * is saved whole. Clone and SQL failures become a StatusException.
	 */
	@Override
	public void saveCustomViewGroups(String server, int coId, CustomViewHeader header) throws StatusException {
		try {
			CustomViewHeader hToSave = header.clone();

			CustomResourceUserDependencyDao<CustomViewHeader> viewHeaderDao = getCustomViewHeaderDao();

			CustomViewHeader storedHeader = viewHeaderDao.queryForFirst(server, "co_id", coId, "id", header.getId());

			if (storedHeader != null) {
				hToSave = storedHeader.clone();
				hToSave.groups = header.groups == null ? new ArrayList<CustomViewGroup>() : new ArrayList<>(header.groups);
			}
			createOrUpdateViewHeader(viewHeaderDao, server, coId, hToSave);

		} catch (SQLException | CloneNotSupportedException e) {
			log.toError(e);
			throw new StatusException(e.getMessage());
		}
	}

	/**
	 * Only records already on the server are handled. Pending comments go first. Then each
	 * attachment not synced yet is queued for create and upload, and each synced one with a local
	 * file path and no upload transmission yet gets an upload scheduled. A record already in
	 * attachmentsSyncInstancesQueue skips the attachment part but still sends comments.
	 */
	@Override
	public void syncNotSynchronisedAttachmentsIfExists(final String server, final CustomInstance instance) {
		if (instance.isNew()) {
			return;
		}

        if (instance.getComments() != null && !instance.getComments().isEmpty()) {
            commentsSender.sync(server, instance);
        }

        if (instance.getAttachments() == null || instance.getAttachments().isEmpty() || attachmentsSyncInstancesQueue.contains(instance.getCiID())) {
            return;
        }

		List<CustomAttachment> attachments = Collections.unmodifiableList(instance.getAttachments());

		for (final CustomAttachment attachment : attachments) {
			if (!attachment.isSyncedWithServer()) {
				syncNotSynchronisedAttachment(server, instance.getCoID(), instance.getCiID(), attachment.getFileName());
				continue;
			}

			if (!TextUtils.isEmpty(attachment.localAbsolutePath) &&
                !networkManager.binaryTransmissionExists(attachment.getFileName(), Transmission.Type.UPLOAD)) {
				log.toTrace("Send file for previously synchronized attachment");
				attachmentsProcessor.scheduleUploadFile(server, attachment);
			}
		}
	}

    @Override
    public void deleteAttachmentInDB(String server, CustomInstance instance, CustomAttachment attachment) {
        log.toTrace(String.format(Locale.US, "Delete attachment locally %s", attachment.getFileName()));

        getDao().deleteAttachment(server, instance, attachment);
    }

	/**
	 * Answers from the stored record when there is one. If it no longer holds an equal attachment
	 * the answer is false; otherwise it is the stored attachment's flag. Without a stored record,
	 * the passed attachment's own flag is used. A SQLException gives false.
	 */
	@Override
	public boolean isAttachmentSyncedWithServer(String server, CustomInstance sentInstance, CustomAttachment attachment) {
		try {
			CustomInstance storedInstance = queryForId(server, sentInstance);

			if (storedInstance == null) {
                // instance wasn't synced with server on save, so use value from attachment
				return attachment.isSyncedWithServer();
			}

            // comparing all files of instance stored in db with the sent. File attachment should be the same
            boolean attachmentExist = storedInstance.getAttachments() != null && storedInstance.getAttachments().contains(attachment);

            // attachment was removed
            if (!attachmentExist) {
                return false;
            }

            CustomAttachment storedAttachment = storedInstance.getAttachments().get(storedInstance.getAttachments().indexOf(attachment));

            return storedAttachment.isSyncedWithServer();
        } catch (SQLException e) {
            return false;
        }
    }

	/**
	 * A null reply gives an empty list.
	 */
	@Override
    public List<CustomInstancesUpdate> getLastUpdates(final String server) throws StatusException {
        RequestTransmissionHolder requestTransmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_UPDATES)
                .setResponseType(CustomInstancesUpdate[].class)
                .build();

        CustomInstancesUpdate[] array = (CustomInstancesUpdate[]) networkManager.execute(requestTransmissionHolder);
        if (array == null) {
            return Collections.emptyList();
        }

        return Arrays.asList(array);
    }

	/**
	 * Local first: the rules become conditions and the database is queried. Only an empty local
	 * result with internet available leads to a server search. A network error there is ignored
	 * and the empty local list returned; other StatusExceptions propagate.
	 */
	@Override
	public List<CustomInstance> find(String server, CustomObject co, List<InstanceSearchQueryRule> rules) throws StatusException {
		List<ValueCondition> conditions = SearchQueryRuleConverter.getConditions(co, rules);
		ArrayList<CustomInstance> instances = findLocally(server, co, conditions);

		try {
			if (instances.isEmpty() && networkManager.isInternetAvailable()) {
				instances = findOnServer(server, co, rules);
			}
		} catch (StatusException e) {
			if (!NetworkHelper.isNetworkError(e)) {
				throw e;
			}
		}

		return instances;
	}

    /**
     * Without conditions, every stored record of the object is returned.
     */
    protected ArrayList<CustomInstance> findLocally(String server, CustomObject co, List<ValueCondition> conditions) throws StatusException {
        log.toDebug(String.format(Locale.US, "Find locally in %s, co: %s %s with rules: %s",
                server, co.getId(), co.getAlias(), conditions));
        if (conditions != null && !conditions.isEmpty()) {
            List<CustomInstance> instances = getAllInstancesByConditions(server, co.getId(), conditions, RecordParts.getFULL());
            printInstancesToLog(instances);
            return new ArrayList<>(instances);
        } else {
            return new ArrayList<>(getAllInstances(server, co.getId(), RecordParts.getFULL()));
        }
    }

    private void printInstancesToLog(List<CustomInstance> instances) {
        log.toTrace(String.format(Locale.US, "Found %s records from", instances.size()));
        for (CustomInstance instance : instances) {
            log.toTrace(String.format(Locale.US, "Found: %s", instance.toFullString()));
        }
    }

    /**
     * Calls deleteInstance for each matching record, so records on the server are only marked
     * DELETING for later sync. It returns the match count. Null or empty conditions return 0, so
     * nothing is deleted.
     */
    @Override
    public int delete(final CustomObject co, final List<ValueCondition> conditions) throws StatusException {
        log.toDebug(String.format(Locale.US, "delete in %s, co: %s %s with conditions: %s",
                co.getServer(), co.getId(), co.getAlias(), conditions));

        if (conditions == null || conditions.isEmpty()) {
            return 0;
        }

        List<CustomInstance> instances = getAllInstancesByConditions(co.getServer(), co.getId(), conditions, RecordParts.getFULL());
        printInstancesToLog(instances);
        for (CustomInstance instance : instances) {
            deleteInstance(instance);
        }
        return instances.size();
    }

	/**
	 * Builds the where condition by hand as a JSON object in which each rule key maps to an array
	 * of its values, joined by ", ". For INTEGER, PRIMARY_KEY, REFERENCE and int-valued ENUM
	 * fields, ".0" is stripped from each value first: "15.0" becomes "15". A value for a known
	 * field is set on the field and written through getValueAsPartOfString; a value for an unknown
	 * key is written raw.
	 */
	protected ArrayList<CustomInstance> findOnServer(String server, CustomObject co, List<InstanceSearchQueryRule> rules) throws StatusException {
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		for (int index = 0; index < rules.size(); ++index) {
			InstanceSearchQueryRule rule = rules.get(index);

			sb.append("\"");
			sb.append(rule.key);
			sb.append("\"");

			sb.append(":");
			sb.append("[");

			CField field = co.getCopyCustomFieldBy(rule.key);
			for (int i = 0; i < rule.values.size(); i++) {
				String value = rule.values.get(i);

				if (field != null) {
					if (field.getType() == CFType.INTEGER
							|| field.getType() == CFType.PRIMARY_KEY
							|| field.getType() == CFType.REFERENCE
							|| (field.getType() == CFType.ENUM && ((CFArray) field).getSubType() == CFArrayType.INT_VALUE)
							) {
						value = value.replace(".0", "");
					}

					field.setValue(value);
				}

				sb.append(field != null ? field.getValueAsPartOfString("\"") : value);

				if (i < rule.values.size() - 1) {
					sb.append(", ");
				}
			}

			sb.append("]");

			if (index < rules.size() - 1) {
				sb.append(",");
			}
		}

		sb.append("}");

		CIFindParameters parameters = new CIFindParameters();
		parameters.coID = co.getId();
		parameters.whereCondition = sb.toString();

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_FIND)
				.setRequestParameters(parameters)
				.setResponseType(CustomInstance[].class)
				.build();

		CustomInstance[] ci = (CustomInstance[]) networkManager.execute(requestTransmissionHolder);
		if (ci == null) {
			return new ArrayList<>(0);
		}

		long syncDate = deviceManager.getCurrentRealDate().getTime();

		ArrayList<CustomInstance> result = new ArrayList<>(ci.length);

		for (CustomInstance instance : ci) {

			instance.setIDs(server, instance.getCiID(), co.getId());

			// A result already stored is returned as received but not written, so the local copy
			// stays as it is. A new one is saved as SYNCHRONIZED after its snapshots are cleared.
			if (!isSavedToDB(server, co.getId(), instance.getCiID())) {
				instance.setLastSyncTime(syncDate);
				instance.setStatus(InstanceStatuses.SYNCHRONIZED);
				removeInvalidDynamicParameters(instance);
				presaveManager.deleteSnapshots(server, co.getId(), instance.getCiID());
				createOrUpdateInstanceLocally(instance);
			}

			result.add(instance);
		}

		return result;
	}


	/**
	 * Fetches records changed relative to time in the given direction and stamps them. Unlike
	 * syncInstancesPortionFor, snapshots are cleared for every received record. The records are
	 * saved through saveBulk, and every received record is returned.
	 */
	@Override
	public List<CustomInstance> getUpdateInstancesByDate(String server, int coId, long time, String direction, String whereCondition) throws StatusException {
		CIGetByDateParameters requestParameters = new CIGetByDateParameters();
		requestParameters.coId = coId;
		requestParameters.time = time;
		requestParameters.direction = direction;
		requestParameters.conditions = whereCondition;

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_GET_INSTANCES)
				.setRequestParameters(requestParameters)
				.setResponseType(CustomInstance[].class)
				.build();

		CustomInstance[] ci = (CustomInstance[]) networkManager.execute(requestTransmissionHolder);

		if (ci == null) {
			return Collections.emptyList();
		}

		long syncDate = deviceManager.getCurrentRealDate().getTime();
		for (CustomInstance instance : ci) {
			instance.setIDs(server, instance.getCiID(), coId);
			instance.setLastSyncTime(syncDate);
			instance.setStatus(InstanceStatuses.SYNCHRONIZED);
			removeInvalidDynamicParameters(instance);
			presaveManager.deleteSnapshots(server, coId, instance.getCiID());
		}

		ArrayList<CustomInstance> result = new ArrayList<>(Arrays.asList(ci));

		saveBulk(server, coId, result);

		return result;
	}

    /**
     * Same first request through the V2 command, whose reply also carries a total count. With
     * loadAll, it keeps asking for pages in direction "down" from the smallest time held, dropping
     * records already held, until the count is reached or a page adds nothing. Recursive calls
     * pass false, so each sends one request. The object's views are marked unreliable when fewer
     * records than the count were gathered.
     */
    @Override
    public List<CustomInstance> getUpdateInstancesByDateV2(String server, int coId, long time, String direction, String whereCondition, boolean loadAll) throws StatusException {
        CIGetByDateParameters requestParameters = new CIGetByDateParameters();
        requestParameters.coId = coId;
        requestParameters.time = time;
        requestParameters.direction = direction;
        requestParameters.conditions = whereCondition;

        RequestTransmissionHolder requestTransmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.V2_CI_GET_INSTANCES)
                .setRequestParameters(requestParameters)
                .setResponseType(GetCustomInstancesV2Response.class)
                .build();

        GetCustomInstancesV2Response response = (GetCustomInstancesV2Response) networkManager.execute(requestTransmissionHolder);

        if (response == null || response.getRecords() == null) {
            return Collections.emptyList();
        }

        long syncDate = deviceManager.getCurrentRealDate().getTime();
        List<CustomInstance> records = new ArrayList<>(response.getRecords());

        for (CustomInstance instance : records) {
            instance.setIDs(server, instance.getCiID(), coId);
            instance.setLastSyncTime(syncDate);
            instance.setStatus(InstanceStatuses.SYNCHRONIZED);
            removeInvalidDynamicParameters(instance);
            presaveManager.deleteSnapshots(server, coId, instance.getCiID());
        }

        saveBulk(server, coId, records);

        // Load next portions while fewer records than the server's count are loaded
        if (loadAll) {
            while (response.getCount() != null && records.size() < response.getCount()) {
                // Use the minimal time of the loaded records
                long minTime = time;
                for (CustomInstance instance : records) {
                    if (minTime > 0 && instance.getTime() >= minTime) {
                        continue;
                    }
                    minTime = instance.getTime();
                }

                // Fetch next batch
                List<CustomInstance> moreRecords = getUpdateInstancesByDateV2(server, coId, minTime, "down", whereCondition, false);

                // Filter out duplicates - keep only records not in current list
                CollectionUtils.filter(moreRecords, COPredicates.notInList(server, records, coId));

                if (moreRecords.isEmpty()) {
                    // No more records, break to avoid infinite loop
                    break;
                }
                records.addAll(moreRecords);
            }
        }

        if (response.getCount() != null && response.getCount() > records.size()) {
            viewHeaderProvider.markViewsUnreliable(server, coId);
        }

        return records;
    }

    /**
     * Gathers deleted ids across pages, removes them locally and marks the object's views
     * unreliable. When there are none, nothing changes locally.
     */
    @Override
    public List<Integer> getDeletedInstancesByDateV2(String server, int coId, long time, String direction) throws StatusException {
        List<Integer> deletedInstancesIds = getDeletedInstanceIdsByDate(server, coId, time, direction);

        if (deletedInstancesIds.isEmpty()) {
            return Collections.emptyList();
        }

        deleteInstancesLocally(server, coId, deletedInstancesIds);
        viewHeaderProvider.markViewsUnreliable(server, coId);

        return deletedInstancesIds;
    }

    /**
     * Pages through deleted ids GET_DELETED_INSTANCES_V2_LIMIT at a time, collecting them in a
     * set, until the set reaches the largest count any page reported. Example: count 250 sends
     * offsets 0, 100 and 200 when all ids are distinct. A null reply ends the loop with what was
     * gathered. A page that reports a positive count but no ids throws.
     */
    private List<Integer> getDeletedInstanceIdsByDate(String server, int coId, long time, String direction) throws StatusException {
        Set<Integer> deletedInstances = new HashSet<>();
        int offset = 0;
        int totalDeletedCount = 0;

        do {
            CIDeletedV2Params requestParameters = new CIDeletedV2Params(coId, direction, time, offset, GET_DELETED_INSTANCES_V2_LIMIT);

            RequestTransmissionHolder requestTransmissionHolder = networkManager
                    .getRequestBuilder(server)
                    .setCommand(NetCommands.V2_CI_GET_DELETED_INSTANCES)
                    .setRequestParameters(requestParameters)
                    .setResponseType(CIDeletedV2Response.class)
                    .build();

            CIDeletedV2Response response = (CIDeletedV2Response) networkManager.execute(requestTransmissionHolder);
            if (response == null) {
                break;
            }

            // Get count from current response
            int currentCount = (response.getCount() != null) ? response.getCount() : 0;

            // Update total count (use max count from any response)
            if (currentCount > totalDeletedCount) {
                totalDeletedCount = currentCount;
            }

            // Validate response
            if (currentCount > 0 && (response.getRecordIds() == null || response.getRecordIds().isEmpty())) {
                throw new StatusException("Received empty records");
            }

            // Add record IDs to the set (automatically avoids duplicates)
            if (response.getRecordIds() != null) {
                deletedInstances.addAll(response.getRecordIds());
            }

            // Increment offset for next iteration
            offset += GET_DELETED_INSTANCES_V2_LIMIT;

            // Continue while we haven't received all deleted instances
        } while (totalDeletedCount > deletedInstances.size());

        return new ArrayList<>(deletedInstances);
    }

    /**
     * Asks which of the given ids are deleted on the server and removes those locally. Unlike the
     * V2 path, views are not marked unreliable. Null or empty input sends nothing.
     */
    @Override
	public List<Integer> getDeletedInstancesByDate(String server, int coId, long time, String direction, List<Integer> instanceIds) throws StatusException {
		if (instanceIds == null || instanceIds.isEmpty()) {
			return Collections.emptyList();
		}

		CIGetDeletedParameters requestParameters = new CIGetDeletedParameters();
		requestParameters.coId = coId;
		requestParameters.time = time;
		requestParameters.direction = direction;
		requestParameters.instances = instanceIds;

		RequestTransmissionHolder requestTransmissionHolder = networkManager
				.getRequestBuilder(server)
				.setCommand(NetCommands.CI_DELETED)
				.setRequestParameters(requestParameters)
				.setResponseType(Integer[].class)
				.build();

		Integer[] deleted = (Integer[]) networkManager.execute(requestTransmissionHolder);
		if (deleted == null) {
			return Collections.emptyList();
		}

		List<Integer> deletedInstancesIds = Arrays.asList(deleted);
		deleteInstancesLocally(server, coId, deletedInstancesIds);

		return deletedInstancesIds;
	}

	/**
	 * Example: a setting of 0 or -5 gives 10, and 50 gives 50.
	 */
	@Override
	public int getInstancesSyncLimit() {
		int limit = configProvider.getIntBy(SETTING_SYNC_LIMIT_SERVER);

		if (limit <= 0) {
			limit = 10;
		}

		return limit;
	}

	/**
	 * Saves locally the parameters which depends on related instances
	 */
	@Override
	public void saveRelatedParameters(CustomInstance instance) {
		log.toDebug(String.format(Locale.US, "Save related parameters for instance %s", instance.toFullString()));

		// Errors are logged, so callers never see a failure.
		try {
			getDao().updateRelatedParameters(instance);
		} catch (Exception e) {
			log.toError(e);
		}
	}

	@Override
	public List<CustomViewHeader> getAllViewHeaders(String server) {
		try {
			CustomResourceUserDependencyDao<CustomViewHeader> viewHeaderDao = getCustomViewHeaderDao();
			return viewHeaderDao.queryForAll(server);
		} catch (SQLException e) {
			log.toError(e);
			return Collections.emptyList();
		}
	}

    /**
     * currentViewId is -1, the value this class uses when no current view is given.
     */
    @Override
	public void updateViewHeaders(String server, CustomObject co, CustomInstance instance, boolean notify) {
		updateViewHeaders(server, co, instance, -1, notify);
	}

	/**
	 * Tells the related synchronizer about the parent first, then passes a one-record list to
	 * ViewHeadersUpdaterImpl.
	 */
	@Override
	public void updateViewHeaders(String server, CustomObject co, CustomInstance instance, int currentViewId, boolean notify) {
		// all related instances should be synced

		final CustomInstance parent = instance.getParentInstance();
		if (parent != null) {
			relatedInstancesSynchronizer.onRelatedInstanceCreateCompleted(instance, parent);
		}

		List<CustomInstance> instances = new ArrayList<>(1);
		instances.add(instance);
		ViewHeadersUpdater updater = DependencyInjector.getInstance(ViewHeadersUpdaterImpl.class);
		updater.updateByNewInstancesAndSave(server, co, instances, currentViewId, notify);
	}

    @Override
	public void updateViewHeaders(String server, CustomObject co, List<CustomInstance> instances, List<Integer> deletedInstances, boolean notify) {
		ViewHeadersUpdater updater = DependencyInjector.getInstance(ViewHeadersUpdaterImpl.class);
		updater.updateByNewInstancesAndSave(server, co, instances, deletedInstances, notify);
	}

	/**
	 * Adds the record to every group whose id, as a string, equals group, or to every group when
	 * group is empty. A null group id compares as "". The header is then saved under coId. A view
	 * that is not stored is left alone, and load errors are logged.
	 */
	@Override
	public void addInstanceToViewHeader(String server, int coId, CustomInstance customInstance, int viewID, String group) {
		try {
			CustomViewHeader cvh = getCustomViewHeader(server, viewID);
			if (cvh == null) {
				return;
			}

			ArrayList<CustomViewGroup> groups = cvh.groups;
			for (CustomViewGroup g : groups) {
				String groupID = g.id == null ? "" : g.id.toString();
				if (TextUtils.isEmpty(group) || group.equals(groupID)) {
					g.addCustomInstance(customInstance);
				}
			}

			saveCustomViewHeader(server, coId, cvh);
		} catch (StatusException e) {
			log.toError(e);
		}
	}

	/**
	 * Reads the stored copy matching the sent record; isAttachmentSyncedWithServer relies on it.
	 */
	protected CustomInstance queryForId(String server, CustomInstance sentInstance) throws SQLException {
		return getDao().queryForId(server, sentInstance);
	}

	/**
	 * Queues one background attachment create. The record and the attachment, found by file name,
	 * are re-read inside the task, so it works on the latest stored state. On success the
	 * attachment is created on the server and its upload scheduled. A network error with
	 * canCreateOffline saves it locally for later. Any other error stores a CREATE offline edit
	 * with the exception; a network error without canCreateOffline records nothing.
	 */
	protected void syncNotSynchronisedAttachment(final String server, final int coId, final int ciId, final String fileName) {
        // Added before submitting, so callers that check the queue right away already see this
        // record as queued.
        attachmentsSyncInstancesQueue.add(ciId);
		
		// Captured in a local so the task checks the queue of the executor it runs on, even if
		// clear() replaces the field.
		ThreadPoolExecutor executor = getAttachmentsSyncExecutor();
		executor.submit(new Runnable() {

			@Override
			public void run() {
				CustomInstance instance = null;
				CustomAttachment attachment = null;

				try {
					instance = getInstance(server, coId, ciId);
					attachment = CollectionUtils.find(instance.getAttachments(), COPredicates.attachmentsByFileName(fileName));
				} catch (Exception e) {
					log.toError(e);
				}

				if (instance == null || attachment == null) {
					if (executor.getQueue().isEmpty()) {
						attachmentsSyncInstancesQueue.clear();
					}
					return;
				}

				if (attachment.isSyncedWithServer()) {
					log.toError(String.format("Attachment is already synced with server, ignore sync, fileName: %s", attachment.getFileName()));
					if (executor.getQueue().isEmpty()) {
						attachmentsSyncInstancesQueue.clear();
					}
					return;
				}

				try {
					CustomAttachmentsProcessor.SubmitResult result = attachmentsProcessor.submit(server, instance, attachment);

					if (!result.cancelled) {
						attachmentsProcessor.createOnServer(server, result, false);
						attachmentsProcessor.scheduleUploadFile(instance.getServer(), attachment);
					}
				} catch (StatusException e) {
					log.toError(e);

					boolean shouldBeSaved = NetworkHelper.isNetworkError(e) && attachment.canCreateOffline;

					if (shouldBeSaved) {
						for (CustomAttachment attach : instance.getAttachments()) {
							if (attach.getFileName().equals(attachment.getFileName())) {

								attachmentsProcessor.saveLocally(instance, attachment, false, true);
								break;
							}
						}
					} else if (!NetworkHelper.isNetworkError(e)) {

						// An empty message is replaced with the status provider's text for the
						// code, so the stored exception has something to show.
						if (TextUtils.isEmpty(e.getMessage())) {
							String message = statusProvider.getMessageForCode(e.getStatus());
							e = new StatusException(message, e.getStatus());
						}

						for (CustomAttachment attach : instance.getAttachments()) {
							if (attach.getFileName().equals(attachment.getFileName())) {
								attach.offlineEdit = new OfflineEdit(OfflineEdit.Type.CREATE);
								attach.offlineEdit.setException(e);
								break;
							}
						}
						saveAttachments(instance);
					}
				}

				// The whole set is cleared only when no further task waits, so every queued id
				// stays marked while any task is pending; each early return does the same.
				if (executor.getQueue().isEmpty()) {
					attachmentsSyncInstancesQueue.clear();
				}
			}
		});
	}

	/**
	 * Rebuilt when clear() has nulled or shut down the previous one.
	 */
	private ThreadPoolExecutor getAttachmentsSyncExecutor() {
		if (attachmentsSyncExecutor == null || attachmentsSyncExecutor.isShutdown()) {
			attachmentsSyncExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		}

		return attachmentsSyncExecutor;
	}

	/**
	 * Rebuilt when clear() has nulled or shut down the previous one.
	 */
	private ThreadPoolExecutor getOfflineEditsSyncExecutor() {
		if (offlineEditsSyncExecutor == null || offlineEditsSyncExecutor.isShutdown()) {
			offlineEditsSyncExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		}

		return offlineEditsSyncExecutor;
	}

	/**
	 * Sync offline edited instances with the server
	 *
	 * The synchronization runs in a single-threaded queue; the caller waits until it is finished
	 */
	@Override
	public void syncOfflineEditedInstances(String server, List<CustomObject> customObjects) {
		log.toDebug(String.format("Start sync offline edits for %s", server));

		// The task counts the latch down in its finally block, so the caller returns even when the
		// task throws. An interrupt only ends the wait; the task keeps running.
		CountDownLatch latch = new CountDownLatch(1);
		SyncOfflineEditsTask task = new SyncOfflineEditsTask(server, customObjects, latch);

		getOfflineEditsSyncExecutor().submit(task);

		try {
			latch.await();
		} catch (InterruptedException e) {
			log.toError(e);
		}

		log.toDebug(String.format("End sync offline edits for %s", server));
	}

    /**
     * Re-reads the record, so each step works on what is stored now, which earlier records in the
     * same pass may have changed. An exception keeps the passed object.
     */
    private CustomInstance refreshWithStored(String server, CustomInstance current) {
        try {
            return getInstance(server, current.getCoID(), current.getID());
        } catch (Exception e) {
            log.toError(e);
            return current;
        }
    }

    /**
     * Checks if any offline edited instances during sync
     *
     * @return true if instances is syncing
     */
    @Override
    public boolean isOfflineEditedInstancesSyncRunning() {
        return coOfflineIsSyncing;
    }

    /**
     * Each item with a start date is completed by fixWrongData and stored; items without one are
     * returned but not stored. A storage error stops storing the rest, but every item is still
     * returned. A null reply gives an empty list.
     */
    @Override
    public List<CustomCalendarViewItem> getCalendarViewItems(String server, int coId, int viewId, Date startDate, Date endDate, String conditions) throws StatusException {

        CustomViewCalendarParameters parameters = new CustomViewCalendarParameters();
        parameters.conditions = conditions;
        parameters.coID = coId;
        parameters.viewId = viewId;
        parameters.startDate = startDate;
        parameters.endDate = endDate;

        RequestTransmissionHolder calendarHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_CALENDAR)
                .setRequestParameters(parameters)
                .setResponseType(CustomCalendarViewItem[].class)
                .build();

        CustomCalendarViewItem[] calendarViewItems = (CustomCalendarViewItem[]) networkManager.execute(calendarHolder);
        if (calendarViewItems == null) {
            return new ArrayList<>(0);
        }

        try {
            for (CustomCalendarViewItem item : calendarViewItems) {
                if (item.startDate != null) {
                    fixWrongData(server, item, coId, viewId);
                    saveCalendarItemToDB(server, coId, item);
                }
            }
        } catch (Exception e) {
            log.toError(e);
        }

        return new ArrayList<>(Arrays.asList(calendarViewItems));
    }

    /**
     * Reuses the table id of a stored row with the same item id and view id, so the write updates
     * that row.
     */
    private void saveCalendarItemToDB(String server, int coId, CustomCalendarViewItem item) throws SQLException {
        List<CustomCalendarViewItem> items = getCalendarDao().queryForEq(server, "id", item.getId(), "view_id", item.viewId);
        if (items != null && !items.isEmpty()) {
            item.setTableID(items.get(0).getTableID());
        }
        CustomResourceUserDependencyDao<CustomCalendarViewItem> calendarDao = getCalendarDao();
        calendarDao.createOrUpdate(server, coId, item);
    }

    /**
     * Fills local fields of the calendar item and extends an item shorter than half an hour to one hour
     */

    @Override
    public void fixWrongData(String server, CustomCalendarViewItem item, int coId, int viewId) {
        // A missing end, or a span under 30 minutes in either direction, becomes start plus one
        // hour. Example: 10:00 to 10:20 becomes 10:00 to 11:00, and 10:00 to 10:45 is kept.
        // Setting HOUR_OF_DAY to 24 rolls into the next day, because Calendar is lenient by
        // default.
        item.setServer(server);
        item.setCoID(coId);
        item.viewId = viewId;
        item.setUser(userProvider.getCurrentUser(server));
        if (item.endDate == null || Math.abs(item.endDate.getTime() - item.startDate.getTime()) < (TimeUnit.HOURS.toMillis(1) / 2)) {
            Calendar c = Calendar.getInstance();
            c.setTime(item.startDate);
            c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) + 1);
            item.endDate = c.getTime();
        }
    }

	/**
	 * Collects the record ids listed in all stored views of the object, each once, in HashSet
	 * order. Headers or groups without lists are skipped.
	 */
	@Override
	public List<Integer> getAllInstancesFromViews(String server, int coId) {
		HashSet<Integer> instances = new HashSet<>(30);

		List<CustomViewHeader> viewHeaders = getAllViewHeaders(server, coId);

		for (CustomViewHeader viewHeader : viewHeaders) {
			if (viewHeader.groups == null) {
				continue;
			}

			for (CustomViewGroup group : viewHeader.groups) {
				if (group.getInstances() == null) {
					continue;
				}

				for (CustomInstance instance : group.getInstances()) {
					instances.add(instance.getID());
				}
			}
		}

		ArrayList<Integer> result = new ArrayList<>(instances);
		result.trimToSize();

		return result;
	}

    @Override
    public List<CustomAttachment> getAttachments(String server, int coId, int ciId) {
        return getDao().getAttachments(server, coId, ciId);
    }

    /**
     * Errors are logged, not thrown.
     */
    @Override
    public void saveAttachments(CustomInstance instance) {
        try {
            getDao().updateAttachments(instance);
        } catch (Exception e) {
            log.toError(e);
        }
    }

	@Override
	public List<CustomInstance> queryForEditingOnView(String server, int coId) {
		return getDao().queryForEditingOnView(server, coId);
	}
	
	/**
	 * Reads the set written by saveInstanceWasDeleted and converts each entry with
	 * Integer.valueOf. A missing or empty set gives an immutable empty set.
	 */
	@Override
	public Set<Integer> getDeletedFromClientInstances(String server, int coId) {
		String key = getDeletedInstancesKey(server, coId);
		
		Set<String> ciIds = configProvider.getStringSetBy(key, true);
		if (ciIds == null || ciIds.isEmpty()) {
			return Collections.emptySet();
		}

		Set<Integer> result = new HashSet<>(ciIds.size());
		
		for(String val : ciIds) {
			result.add(Integer.valueOf(val));
		}
		
		return result;
	}

    /**
     * The scopes are copied into a new list for the request; a null reply gives an empty list.
     */
    @Override
    public List<CSyncScopeFull> getInstancesHashes(String server, List<CSyncScope> syncScopes) throws StatusException {
        CIHashesParameters parameters = new CIHashesParameters();
        parameters.data = new ArrayList<>(syncScopes);

        RequestTransmissionHolder hashesRequestTransmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_GET_HASHES)
                .setRequestParameters(parameters)
                .setResponseType(CSyncScopeFull[].class)
                .build();

        CSyncScopeFull[] hashes = (CSyncScopeFull[]) networkManager.execute(hashesRequestTransmissionHolder);

        if (hashes == null) {
            return Collections.emptyList();
        }

        return Arrays.asList(hashes);
    }

    /**
     * Returns the archive links in reply order, skipping null or empty ones. A missing reply or
     * archive list gives an empty list.
     */
    @Override
    public List<String> getInstancesArchives(String server, int coId, long time, String syncType) throws StatusException {

        CIGetArchiveParameters parameters = new CIGetArchiveParameters(coId, syncType, time);

        RequestTransmissionHolder requestTransmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_GET_ARCHIVE)
                .setRequestParameters(parameters)
                .setResponseType(GetCustomInstancesArchiveResponse.class)
                .build();

        GetCustomInstancesArchiveResponse response = (GetCustomInstancesArchiveResponse) networkManager.execute(requestTransmissionHolder);

        if (response != null && response.getArchives() != null && !response.getArchives().isEmpty()) {
            List<String> archiveList = new ArrayList<>();

            for (CustomInstancesArchiveResponse archiveResp : response.getArchives()) {
                if (archiveResp.getLink() != null && !archiveResp.getLink().isEmpty()) {
                    archiveList.add(archiveResp.getLink());
                }
            }

            return archiveList;
        }

        return Collections.emptyList();
    }

    @Override
    public List<CustomInstance> getAllInstancesByConditions(String server, int coId, List<ValueCondition> conditions, RecordParts parts) {
        return getDao().getAllInstancesByConditions(server, coId, conditions, parts);
    }

    /**
     * Four outcomes. No target model id gives an empty list. An empty current field gives every
     * stored record of the target model, without limit or view filter. No target field alias gives
     * an empty list. Otherwise records must match the current value, through a same-day range for
     * DATETIME or equality otherwise, with limit, offset and ordering by id, then the view filter.
     */
    @Override
    public List<CustomInstance> getFlexibleInstances(
      String server,
      CField currentField, CustomFlexibleItem flexibleItem, RecordParts parts, int limit, int offset
    ) {
        if (flexibleItem.getTargetModel() == null || flexibleItem.getTargetModel().getId() == null) {
            log.toDebug("getFlexibleInstancesCount unknown target model id");
            return Collections.emptyList();
        }

        if (currentField.isEmpty()) {
            log.toDebug("getFlexibleInstances current field value is empty");
            return getDao().queryForAll(server, flexibleItem.getTargetModel().getId());
        }

        if (flexibleItem.getTargetField() == null || flexibleItem.getTargetField().getAlias() == null) {
            log.toDebug("getFlexibleInstancesCount unknown target field alias");
            return Collections.emptyList();
        }

        List<ValueCondition> conditions = new ArrayList<>();
        conditions.add(createFlexibleInstancesCondition(currentField, flexibleItem));
        conditions.add(new Limit(0, limit, offset));
        conditions.add(new OrderByField(0, "id", FieldType.INTEGER, false));

        return getLocalFlexibleInstances(server, flexibleItem, conditions);
    }

    /**
     * The view's filter applies only when the view has a non-empty condition; otherwise the query
     * result is returned as is.
     */
    private List<CustomInstance> getLocalFlexibleInstances(
      String server,
      CustomFlexibleItem flexibleItem,
      List<ValueCondition> conditions
    ) {
        int targetModelId = flexibleItem.getTargetModel().getId();
        CustomFilter filter = getViewFilter(server, flexibleItem);
        if (filter == null) {
            return getDao().getAllInstancesByConditions(server, targetModelId, conditions, RecordParts.Companion.getFULL());
        }

        return getLocalFilteredInstances(server, targetModelId, conditions, filter, RecordParts.Companion.getFULL());
    }

    /**
     * DATETIME values compare as a whole day, so any time on the same date matches; other types
     * use plain equality on the value.
     */
    private ValueCondition createFlexibleInstancesCondition(CField currentField, CustomFlexibleItem flexibleItem) {
        if (currentField.getType() == CFType.DATETIME) {
            String targetFieldAlias = flexibleItem.getTargetField().getAlias();
            Date currentFieldValue = (Date) currentField.getValueBySpecifyType();
            return createSameDayCondition(targetFieldAlias, currentFieldValue);
        }

        return new AliasCondition(0, flexibleItem.getTargetField().getAlias(), "=", currentField.getValue());
    }

    /**
     * Both ends come from DateUtils.startOfDay and endOfDay and are compared in milliseconds.
     * Example: 14:30 on a day matches any target time from that day's start to its end, inclusive.
     */
    private ValueCondition createSameDayCondition(String fieldAlias, Date date) {
        Date start = com.lanberix.streamline.utils.DateUtils.startOfDay(date);
        Date end = com.lanberix.streamline.utils.DateUtils.endOfDay(date);

        AliasCondition startExpression = new AliasCondition(0, fieldAlias, ">=", start.getTime());
        AliasCondition endExpression = new AliasCondition(0, fieldAlias, "<=", end.getTime());

        return new ComplexCondition(0, startExpression, ConditionSign.AND, endExpression);
    }

    /**
     * Returns null when the view is missing, has an empty filter, or its lookup throws a
     * StatusException; callers then skip filtering.
     */
    private CustomFilter getViewFilter(String server, CustomFlexibleItem flexibleItem) {
        CustomResourceProvider<CustomView> viewsProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);

        try {
            CustomView customView = viewsProvider.getResource(server, flexibleItem.getTargetModel().getId(), flexibleItem.getViewId());
            if (customView == null || isFilterEmpty(customView.filter)) {
                return null;
            }
            return customView.filter;
        } catch (StatusException e) {
            return null;
        }
    }

    private boolean isFilterEmpty(CustomFilter filter) {
        return filter == null || filter.condition == null || filter.condition.isEmpty();
    }

    /**
     * Filters in memory after the database query. An object that cannot be found gives an empty
     * list rather than unfiltered records.
     */
    private List<CustomInstance> getLocalFilteredInstances(
      String server,
      int coId,
      List<ValueCondition> conditions,
      CustomFilter filter,
      RecordParts part
    ) {
        List<CustomInstance> instances = getDao().getAllInstancesByConditions(server, coId, conditions, part);

        if (instances.isEmpty()) {
            return Collections.emptyList();
        }

        COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        CustomObject targetModel = coProvider.getCustomBy(coId, server);

        if (targetModel == null) {
            return Collections.emptyList();
        }

        return filterInstances(server, targetModel, filter, instances);
    }

    /**
     * Removes non-matching records in place through the iterator, so the DAO's list must allow
     * removal. A record whose match check throws is kept.
     */
    private List<CustomInstance> filterInstances(String server, CustomObject customObject, CustomFilter filter, List<CustomInstance> instances) {
        for (Iterator<CustomInstance> iterator = instances.iterator(); iterator.hasNext(); ) {
            CustomInstance instance = iterator.next();
            try {
                boolean match = CustomFilterHelper.matchesFilter(server, customObject, filter, instance);
                if (!match) {
                    iterator.remove();
                }
            } catch (StatusException e) {
                log.toError(e);
            }
        }

        return instances;
    }

    @Override
    public int getCountByConditions(String server, int coId, List<ValueCondition> conditions) {
        return getDao().getCountByConditions(server, coId, conditions);
    }

    @Override
    public void deleteAllSynchronizedNotInList(String server, int coId, List<Integer> ids) {
        getDao().deleteAllSynchronizedNotInList(server, coId, ids);
    }

    @Override
    public void deleteAllInstances(String server, int objectId) {
        getDao().deleteAllInstances(server, objectId);
    }

    /**
     * Returns the result field of the reply; the code string is sent unchanged.
     */
    @Override
    public String executeOnServer(String server, String code) throws StatusException {

        CIExecOnServerParameters parameters = new CIExecOnServerParameters();
        parameters.code = code;

        RequestTransmissionHolder requestTransmissionHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_EXEC_ON_SERVER)
                .setRequestParameters(parameters)
                .setResponseType(ExecuteOnServerResult.class)
                .build();

        ExecuteOnServerResult execOnServerResult = (ExecuteOnServerResult) networkManager.execute(requestTransmissionHolder);

        return execOnServerResult.result;
    }

    @Override
    public List<Integer> getAllInstancesIds(String server, int coId) {
        return getDao().queryForAllIds(server, coId);
    }

    /**
     * Filters on the server column and the object id.
     */
    @Override
    public List<CustomViewHeader> getAllViewHeaders(final String server, int coID) {
        try {
            CustomResourceUserDependencyDao<CustomViewHeader> viewHeaderDao = getCustomViewHeaderDao();
            return viewHeaderDao.queryForEq("server", server, "co_id", coID);
        } catch (SQLException e) {
            log.toError(e);
            return Collections.emptyList();
        }
    }

    /**
     * A SQLException is logged and gives an empty iterator instead of failing.
     */
    @Override
    public CloseableIterator<CustomViewHeader> getAllViewHeadersIterator(final String server, int coId) {
        try {
            final CustomResourceUserDependencyDao<CustomViewHeader> viewHeaderDao = getCustomViewHeaderDao();
            return viewHeaderDao.queryForEqIterator("server", server, "co_id", coId);
        } catch (SQLException e) {
            log.toError(e);
            return CloseableIterator.empty();
        }
    }

    /**
     * Like getCalendarViewItems, but without conditions. A StatusException from the request is
     * logged and gives an empty list instead of being thrown. Only SQLException is caught while
     * storing.
     */
    @Override
    public List<CustomCalendarViewItem> syncCalendarViewItems(String server, int coId, int viewId,
                                                              Date startDate, Date endDate) {
        CustomViewCalendarParameters parameters = new CustomViewCalendarParameters();

        parameters.coID = coId;
        parameters.viewId = viewId;
        parameters.startDate = startDate;
        parameters.endDate = endDate;

        RequestTransmissionHolder calendarHolder = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CI_CALENDAR)
                .setRequestParameters(parameters)
                .setResponseType(CustomCalendarViewItem[].class)
                .build();

        try {
            CustomCalendarViewItem[] calendarViewItems = (CustomCalendarViewItem[]) networkManager.execute(calendarHolder);
            if (calendarViewItems == null) {
                return new ArrayList<>(0);
            }
            try {
                for (CustomCalendarViewItem item : calendarViewItems) {
                    if (item.startDate != null) {
                        fixWrongData(server, item, coId, viewId);
                        saveCalendarItemToDB(server, coId, item);
                    }
                }
            } catch (SQLException sqle) {
                log.toError(sqle);
            }

            return new ArrayList<>(Arrays.asList(calendarViewItems));
        } catch (StatusException se) {
            log.toError(se);

            return Collections.emptyList();
        }
    }

    /**
     * Reads the view's stored items and keeps those that calendarInRange accepts. A SQLException
     * gives an empty mutable list.
     */
    @Override
    public List<CustomCalendarViewItem> getCalendarViewItemsLocally(String server, int coId, int viewId, Date startDate, Date endDate) {
        try {
            List<CustomCalendarViewItem> items = getCalendarDao().queryForEq(server, "co_id", coId, "view_id", viewId);

            CollectionUtils.filter(items, COPredicates.calendarInRange(startDate, endDate));

            return items;
        } catch (SQLException e) {
            log.toError(e);
            return new ArrayList<>(1);
        }
    }

    /**
     * The reply is ignored; only a StatusException signals failure.
     */
    @Override
    public void sendComment(String server, int coId, int ciId, int fieldId, String text) throws StatusException {

        CIComments parameters = new CIComments();
        parameters.coID = coId;
        parameters.ciID = ciId;
        parameters.fieldID = fieldId;
        parameters.comment = text;

        RequestTransmissionHolder request = networkManager
                .getRequestBuilder(server)
                .setRequestParameters(parameters)
                .setCommand(NetCommands.CI_COMMENT_CREATE)
                .build();

        networkManager.execute(request);
    }

    /**
     * Returns true when the stored record's edit was sent.
     * Returns false when the record is gone, its status needs no request, or the server call failed.
     */
    private boolean syncOfflineEditWithServer(final String server, final CustomObject co, CustomInstance instance) {
        // The stored copy decides the action, since its status may differ from the one in the
        // passed object.
        CustomInstance stored = getInstance(server, co.getId(), instance.getID());
        if (stored == null) {
            return false;
        }

        switch (stored.getStatus()) {
            case CREATING:
            case UPDATING:
                CustomInstance updateInstance = stored;
                try {
                    // A new record is created on the server, its audit records move from the old
                    // id to the server id, and views are updated. An existing record is updated
                    // and then re-read in full, so views get the merged server values.
                    if (updateInstance.isNew()) {
                        int oldCiID = stored.getCiID();
                        updateInstance = syncOfflineEditCreate(server, stored);
                        fieldProvider.updateAuditRecordsIDs(server, stored.getCoID(), oldCiID, updateInstance.getCiID());
                        updateViewHeaders(server, co, stored, true);
                    } else {
                        syncOfflineEditUpdate(server, stored);
                        stored = getInstance(server, co.getId(), stored.getID(), RecordParts.getFULL());
                        updateViewHeaders(server, co, stored, true);
                    }

                    fieldProvider.updateNotSyncAuditRecordsFor(server, updateInstance);
                } catch (StatusException e) {
                    log.toError(e);
                    onSyncOfflineEditWithError(server, stored, e);
                    return false;
                }
                break;
            case DELETING:
                // Audit records are updated before deleteInstance, whose result becomes this
                // method's answer.
                fieldProvider.updateNotSyncAuditRecordsFor(server, stored);
                return syncOfflineEditDelete(server, stored);

            default:
                return false;
        }

        return true;
    }

    /**
     * Creates the record on the server, deletes the local row under the old id, and posts an event
     * carrying the old id. The new record returned comes from createInstanceOnServer.
     */
    private CustomInstance syncOfflineEditCreate(String server, CustomInstance instance) throws StatusException {
        int coId = instance.getCoID();
        int ciId = instance.getCiID();
        SentInstanceData instanceData = SentInstanceData.from(server, instance);
        CustomInstance newInstance = createInstanceOnServer(instanceData);

        deleteInstanceLocally(server, coId, ciId);

        eventBus.post(new CustomInstanceOfflineEditSyncEvent(this, server, coId, ciId));

        return newInstance;
    }

    /**
     * Network errors and old-session errors leave the record untouched for a later pass. Any other
     * error is stored on the record's offline edit, and the record is saved and an event posted.
     * Instance-not-found uses the saved message for its code, and an empty message uses the
     * standard text for the code.
     */
    private void onSyncOfflineEditWithError(String server, CustomInstance instance, StatusException e) {
        boolean ignoreException = NetworkHelper.isNetworkError(e) || e.getStatus() == ResponseStatusProvider.CODE_OLD_SESSION;

        if (ignoreException) {
            return;
        }

        if (e.getStatus() == ResponseStatusProvider.CODE_INSTANCE_NOT_FOUND) {
            String message = statusProvider.getSavedMessageForCode(e.getStatus());
            e = new StatusException(message, e.getStatus());
        } else if (TextUtils.isEmpty(e.getMessage())) {
            String message = statusProvider.getMessageForCode(e.getStatus());
            e = new StatusException(message, e.getStatus());
        }

        int ciId = instance.getID();
        int coId = instance.getCoID();
        instance.getOfflineEdit().setException(e);
        createOrUpdateInstanceLocally(instance);

        eventBus.post(new CustomInstanceOfflineEditSyncEvent(this, server, coId, ciId));
    }

    /**
     * Posts the sync event only after updateInstanceOnServer returns; a StatusException skips it.
     */
    private void syncOfflineEditUpdate(String server, CustomInstance instance) throws StatusException {
        SentInstanceData instanceData = SentInstanceData.from(server, instance);
        updateInstanceOnServer(instanceData);

        int ciId = instance.getID();
        int coId = instance.getCoID();

        eventBus.post(new CustomInstanceOfflineEditSyncEvent(this, server, coId, ciId));
    }

    /**
     * A StatusException goes to onSyncOfflineEditWithError and gives false.
     */
    private boolean syncOfflineEditDelete(String server, CustomInstance instance) {
        try {
            SentInstanceData instanceData = SentInstanceData.from(server, instance);
            deleteInstance(instanceData);
            return true;
        } catch (StatusException e) {
            log.toError(e);
            onSyncOfflineEditWithError(server, instance, e);
            return false;
        }
    }

    /**
     * Iterates over a copy because the delete branch removes attachments from the record's own
     * list. It stops once canSync fails. An offline edit without a stored error chooses the
     * action. Attachments without one, or whose edit already holds an error, are handled by status
     * CREATE or DELETE.
     */
    private void syncOfflineAndNotSyncAttachments(String server, CustomInstance instance) {
        ArrayList<CustomAttachment> attachments = new ArrayList<>(instance.getAttachments());

        for (CustomAttachment attachment : attachments) {
            if (!canSync()) {
                break;
            }

            if (attachment.offlineEdit != null && !attachment.offlineEdit.isSyncedWithError()) {
                switch (attachment.offlineEdit.getType()) {
                    case CREATE:
                        syncOfflineAttachmentCreate(server, instance, attachment);
                        break;
                    case DUPLICATE:
                        syncOfflineAttachmentDuplicate(server, instance, attachment);
                        break;
                    case LINK:
                        syncOfflineAttachmentLink(server, instance, attachment);
                        break;
                    case DELETE:
                        syncOfflineAttachmentDelete(server, instance, attachment);
                        break;
                }
            } else if (attachment.status != AttachmentStatuses.SYNC) {
                switch (attachment.status) {
                    case CREATE:
                        syncOfflineAttachmentCreate(server, instance, attachment);
                        break;
                    case DELETE:
                        syncOfflineAttachmentDelete(server, instance, attachment);
                        break;
                }
            }
        }
    }

    /**
     * Sync requires a logged-in user, no logout in progress and internet access.
     */
    private boolean canSync() {
        return userProvider.hasLoggedUser() && !userProvider.isLogoutInProgress() && networkManager.isInternetAvailable();
    }

    /**
     * A network error leaves everything for a later pass. Other errors go onto the attachment's
     * offline edit, created when absent, and the whole record is saved.
     */
    private void syncOfflineAttachmentCreate(String server, CustomInstance instance, CustomAttachment attachment) {
        try {
            CustomAttachmentsProcessor.SubmitResult result = attachmentsProcessor.submit(server, instance, attachment);
            if (!result.cancelled) {
                attachmentsProcessor.createOnServer(server, result, false);
                attachmentsProcessor.scheduleUploadFile(server, attachment);
            }
        } catch (StatusException e) {
            log.toError(e);

            if (!NetworkHelper.isNetworkError(e)) {
                if (TextUtils.isEmpty(e.getMessage())) {
                    String message = statusProvider.getMessageForCode(e.getStatus());
                    e = new StatusException(message, e.getStatus());
                }

                if (attachment.offlineEdit == null) {
                    attachment.offlineEdit = new OfflineEdit(OfflineEdit.Type.CREATE);
                }
                attachment.offlineEdit.setException(e);
                createOrUpdateInstanceLocally(instance);
            }
        }
    }

    /**
     * On success the attachment is removed from the record, which is saved, and the local file is
     * deleted if it exists. Error handling is the same as for create, with a DELETE edit.
     */
    private void syncOfflineAttachmentDelete(String server, CustomInstance instance, CustomAttachment currentAttachment) {
        try {
            deleteAttachmentOnServer(server, currentAttachment.id, instance.getCoID(), instance.getCiID());

            instance.getAttachments().remove(currentAttachment);
            createOrUpdateInstanceLocally(instance);

            if (storageManager.isFileExist(currentAttachment.getFileName())) {
                storageManager.deleteFile(currentAttachment.getFileName());
            }
        } catch (StatusException e) {
            log.toError(e);

            if (!NetworkHelper.isNetworkError(e)) {
                if (TextUtils.isEmpty(e.getMessage())) {
                    String message = statusProvider.getMessageForCode(e.getStatus());
                    e = new StatusException(message, e.getStatus());
                }

                if (currentAttachment.offlineEdit == null) {
                    currentAttachment.offlineEdit = new OfflineEdit(OfflineEdit.Type.DELETE);
                }
                currentAttachment.offlineEdit.setException(e);
                createOrUpdateInstanceLocally(instance);
            }
        }
    }

    /**
     * Only reached from the DUPLICATE branch, which requires an offline edit, so offlineEdit is
     * not null in the error path.
     */
    private void syncOfflineAttachmentDuplicate(String server, CustomInstance srcInstance, CustomAttachment attachmentToDups) {
        try {
            CustomInstance updatedInstance = duplicateAttachmentOnServer(server, srcInstance, attachmentToDups);
            updateLocalAttachmentAfterSync(srcInstance, attachmentToDups, updatedInstance);
        } catch (StatusException e) {
            log.toError(e);

            if (!NetworkHelper.isNetworkError(e)) {
                if (TextUtils.isEmpty(e.getMessage())) {
                    String message = statusProvider.getMessageForCode(e.getStatus());
                    e = new StatusException(message, e.getStatus());
                }

                attachmentToDups.offlineEdit.setException(e);
                createOrUpdateInstanceLocally(srcInstance);
            }
        }
    }

    /**
     * Only reached from the LINK branch, which requires an offline edit, so offlineEdit is not
     * null in the error path.
     */
    private void syncOfflineAttachmentLink(String server, CustomInstance dstInstance, CustomAttachment attachmentToLink) {
        try {
            CustomInstance updatedInstance = linkAttachmentOnServer(server, dstInstance, attachmentToLink);
            updateLocalAttachmentAfterSync(dstInstance, attachmentToLink, updatedInstance);
        } catch (StatusException e) {
            log.toError(e);

            if (!NetworkHelper.isNetworkError(e)) {
                if (TextUtils.isEmpty(e.getMessage())) {
                    String message = statusProvider.getMessageForCode(e.getStatus());
                    e = new StatusException(message, e.getStatus());
                }

                attachmentToLink.offlineEdit.setException(e);
                createOrUpdateInstanceLocally(dstInstance);
            }
        }
    }

    /**
     * Clears the offline edit and sets SYNC on the passed attachment and on the record's
     * attachment with the same file name. That one also takes the reply's record id as its id. The
     * record's attachments are then saved.
     */
    private void updateLocalAttachmentAfterSync(CustomInstance instance, CustomAttachment attachment, CustomInstance updatedInstance) {
        attachment.offlineEdit = null;
        attachment.status = AttachmentStatuses.SYNC;

        CustomAttachment storedAttachment = CollectionUtils.find(instance.getAttachments(), stored -> stored != null && stored.getFileName().equals(attachment.getFileName()));

        if (storedAttachment != null) {
            storedAttachment.id = updatedInstance.getCiID();
            storedAttachment.offlineEdit = null;
            storedAttachment.status = AttachmentStatuses.SYNC;
        }

        saveAttachments(instance);
    }

    /**
     * Returns null when no record was saved since the last reset for this server.
     */
    @Override
    public CustomInstance getLastSubmittedInstance(String server) {
        CustomInstance ci = lastSubmittedInstances.get(server);
        log.toDebug(String.format("Get last submitted instance for server '%s' returns ", server) + (ci == null
                ? "null"
                : String.format("instance: object '%d', record '%d'", ci.getCoID(), ci.getCiID())));
        return ci;
    }

    /**
     * Stores null for the server, so getLastSubmittedInstance returns null until the next
     * successful save.
     */
    @Override
    public void resetSubmittedInstance(String server) {
        log.toDebug(String.format("Reset submitted instance for server '%s'", server));
        markLastSubmittedInstance(server, null);
    }

    /**
     * Runs on offlineEditsSyncExecutor. It repeats sync() passes while the previous pass sent at
     * least one record edit, so records skipped for holding offline records as values get another
     * try. The caller's latch is released in finally on every exit.
     */
    private final class SyncOfflineEditsTask implements Runnable {
        private String server;
        private List<CustomObject> coList;
        private CountDownLatch latch;
        /**
         * Reset before each pass and set by any successful record send in that pass.
         */
        private boolean needCheckPossibleSkippedRecords;

        public SyncOfflineEditsTask(String server, List<CustomObject> customObjects, CountDownLatch latch) {
            this.server = server;
            this.coList = customObjects;
            this.latch = latch;
        }

        @Override
        public void run() {
            log.toDebug(String.format("Start sync offline edits task for %s", server));
            coOfflineIsSyncing = false;
            try {
                do {
                    needCheckPossibleSkippedRecords = false;
                    sync();
                } while (needCheckPossibleSkippedRecords);
            } catch (Exception e) {
                log.toError("Sync Offline Edits Task throws:");
                log.toError(e);
            } finally {
                log.toDebug(String.format("End sync offline edits task for %s", server));
                coOfflineIsSyncing = false;
                latch.countDown();
            }
        }

        /**
         * Sorts the objects by order, gathers their offline-edited records and sorts them by sync
         * order. Each record is re-read, then skipped if its reference fields point at offline
         * records. Otherwise attachments and comments are synced for records already on the
         * server, and its edit is sent unless an error is stored. Objects with sent edits get
         * their map views synced at the end.
         */
        private void sync() {
            // Sorts the list passed to syncOfflineEditedInstances in place.
            Collections.sort(coList, COComparators.objectsByOrder());
            List<CustomInstance> instances = new ArrayList<>();

            for (CustomObject co : coList) {
                List<CustomInstance> instancesList = getOfflineEditedInstances(server, co.getId());
                instances.addAll(instancesList);
            }

            if (instances.isEmpty()) {
                return;
            }

            log.toDebug(String.format("%d offline edited instances", instances.size()));
            List<CustomObject> coListForSyncMaps = new ArrayList<>(4);
            Collections.sort(instances, COComparators.instancesBySyncOrder(coList));
            for (CustomInstance currentInstance : instances) {
                // Stops the whole pass, not just this record, as soon as login or network is lost.
                if (!canSync()) {
                    return;
                }

                currentInstance = refreshWithStored(server, currentInstance);

                // Every record came from one of coList's objects, so the lookup finds its object.
                CustomObject currentCO = CollectionUtils.find(coList, COPredicates.customObjectById(currentInstance.getCoID()));

                List<CFType> allowedTypes = new ArrayList<>(3);
                allowedTypes.add(CFType.REFERENCE_TO_LIST);
                allowedTypes.add(CFType.REFERENCE);
                allowedTypes.add(CFType.GLOBAL_REFERENCE);
                ArrayList<CField> fields = currentCO.makeFieldsListByTypes(allowedTypes);

                // Do not sync record if found offline records as values
                if (COFieldHelper.hasOfflineRecordsAsValues(currentInstance, fields)) {
                    log.toTrace(String.format(Locale.US, "Do not sync offline edited, found offline records as values: %s", currentInstance.toFullString()));
                    continue;
                }

                // Attachment replay needs a record already on the server and no pending queued
                // attachment task for it.
                if (!currentInstance.isNew() && (currentInstance.hasEditedOfflineAttachments() || currentInstance.hasNotSyncAttachments()) &&
                        !attachmentsSyncInstancesQueue.contains(currentInstance.getCiID())) {
                    coOfflineIsSyncing = true;
                    syncOfflineAndNotSyncAttachments(server, currentInstance);
                }

                if (!currentInstance.isNew() && currentInstance.hasEditedOfflineComments()) {
                    coOfflineIsSyncing = true;
                    commentsSender.sync(server, currentInstance);
                }

                if (currentInstance.isEditedOffline() && !currentInstance.getOfflineEdit().isSyncedWithError()) {
                    coOfflineIsSyncing = true;
                    if (syncOfflineEditWithServer(server, currentCO, currentInstance)) {
                        // Any successful send schedules another pass.
                        needCheckPossibleSkippedRecords = true;
                    }
                    if (!coListForSyncMaps.contains(currentCO)) {
                        coListForSyncMaps.add(currentCO);
                    }
                }
            }

            // Map views are synced once per object, after all records, and only while sync stays
            // possible.
            if (!coListForSyncMaps.isEmpty()) {
                for (CustomObject co : coListForSyncMaps) {
                    if (canSync()) {
                        viewsSynchroniser.syncMapViews(server, co);
                    }
                }
            }
        }
    }
}
