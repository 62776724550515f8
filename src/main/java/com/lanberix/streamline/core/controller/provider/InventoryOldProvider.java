/*
 * Keeps a local record of inventory edits for one site and sends them to the server.
 * syncInventoryBySite or restore loads the Template into lastSyncedInventory. The add and remove
 * methods change the shared Data object, which saveData persists as a single row and restore reads
 * back. submitChanges swaps temporary object ids for server ids, builds one nested folder tree per
 * object from its dotted path, adds renamed items, sends everything, and then queues media
 * uploads. Those uploads name folders from lastSyncedInventory, so a sync or restore must run
 * before submitChanges whenever media are queued.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.TemplateProvider;
import com.lanberix.streamline.core.controller.delegate.CompressFileDelegate;
import com.lanberix.streamline.core.controller.delegate.CompressFileDelegateImpl;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.json.parameters.IDParameters;
import com.lanberix.streamline.core.json.parameters.InventoryOldEdited;
import com.lanberix.streamline.core.json.parameters.InventoryOldMoveAssetParameters;
import com.lanberix.streamline.core.json.parameters.InventoryOldObjectParameters;
import com.lanberix.streamline.core.json.parameters.InventoryOldSubmitParameters;
import com.lanberix.streamline.core.json.parameters.InventoryOldUpdateResourceParameters;
import com.lanberix.streamline.core.model.InventoryChangesID;
import com.lanberix.streamline.core.model.KeepInformation;
import com.lanberix.streamline.core.model.Slot;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.core.model.flex.attrib.MediaAttributeContent;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.utils.Connectivity;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Provider for the old inventory: syncs a site's inventory, keeps local changes
 * and submits them to the server.
 */

@Global
public class InventoryOldProvider extends BaseProviderImpl {

	/**
	 * Builds requests against the default host, runs them, and creates and starts binary upload
	 * transmissions.
	 */
	@Dependency(type = NetworkManagerImpl.class)
	protected NetworkManager networkManager;
	@Dependency
	protected Context context;
	@Dependency(type = CompressFileDelegateImpl.class)
	protected CompressFileDelegate compressFileDelegate;
	@Dependency(type = MultiServerProviderImpl.class)
	protected MultiServerProvider multiServerProvider;
	@Dependency(type = ConfigProviderImpl.class)
	protected ConfigProvider configProvider;
	@Dependency(type = DBManagerImpl.class)
	protected DBManager dbManager;
	@Dependency(type = StorageManagerImpl.class)
	protected StorageManager storageManager;
	@Dependency(type = L10NProviderImpl.class)
	protected L10NProvider l10n;
	@Dependency(type = TemplateProviderImpl.class)
	protected TemplateProvider templateProvider;
	/**
	 * Set by syncInventoryBySite or restore. collectSendInfo reads its content without a null
	 * check.
	 */
	protected Template lastSyncedInventory;
	/**
	 * The single mutable store shared by every add, remove and submit method. saveData writes it
	 * and restore replaces it.
	 */
	protected Data data;

	public InventoryOldProvider() {
		super(InventoryOldProvider.class);
		DependencyInjector.injectDependency(this);
		// Both lists are created here so the add methods never meet null. edited stays null until
		// addEdited first creates it.
		data = new Data();
		data.dynamics = new ArrayList<>();
		data.media = new ArrayList<>();
	}

	/**
	 * Loads a site-specific inventory and saves it with {@link TemplateProvider#saveTemplateToDB(Template)}.
	 * The result can be obtained by using {@link #getLastSyncedInventory()}
	 */
	public void syncInventoryBySite(int siteID) throws StatusException {
		// Cleared first so that if the request throws, getLastSyncedInventory returns null rather
		// than the previous site's template. Queued media and edited names are kept.
		lastSyncedInventory = null;
		data.dynamics.clear();

		IDParameters parameters = new IDParameters();
		parameters.id = siteID;

		RequestTransmissionHolder request;
		request = networkManager.getDefaultHostRequestBuilder()
				.setCommand(NetCommands.INVENTORY_OLD_SYNC)
				.setRequestParameters(parameters)
				.setResponseType(Template.class)
				.build();

		// execute throws StatusException on a failed exchange, which also skips the database save
		// below.
		lastSyncedInventory = networkManager.execute(request);
		try {
			// A storage failure is only logged, and the in-memory template stays usable.
			templateProvider.saveTemplateToDB(lastSyncedInventory);
		} catch (SQLException e) {
			log.toError(e);
		}
	}

	/**
	 * Saves data to the database
	 */
	public void saveData() {
		try {
			GeneralDao<Data, Integer> dataDAO = dbManager.getDao(Data.class);
			// The table is cleared before the insert so it holds at most one row, which restore
			// reads back as element 0.
			dataDAO.clearTable();
			dataDAO.create(data);
		} catch (SQLException e) {
			// The error is printed and not rethrown, so callers cannot tell that saving failed.
			e.printStackTrace();
		}
	}

	/**
	 * Restores the inventory template and the saved data
	 */
	public void restore(String id) throws SQLException {
		// The template is looked up by id, but the Data row is restored whatever the id, because
		// the table keeps only one row.
		lastSyncedInventory = templateProvider.getTemplateFromDB(id);

		GeneralDao<Data, Integer> dataDAO = dbManager.getDao(Data.class);
		List<Data> list = dataDAO.queryForAll();
		if (list != null && !list.isEmpty()) {
			data = list.get(0);
		} else {
			// An empty table gives a fresh Data set up the same way as in the constructor.
			data = new Data();
			data.dynamics = new ArrayList<>();
			data.media = new ArrayList<>();
		}
	}

	public Template getLastSyncedInventory() {
		return lastSyncedInventory;
	}

	public List<FlexDynamic> getDynamics() {
		// Returns the live list, so changes made by the caller change what saveData stores.
		return data.dynamics;
	}

	/**
	 * Undo changes
	 *
	 * @param dynamic
	 */
	public void cancelDynamicParameterByObjectId(FlexDynamic dynamic) {
		// Removes only the first entry matching both id and objectId. TextUtils.equals treats two
		// null objectIds as equal.
		Iterator<FlexDynamic> iterator = data.dynamics.iterator();
		while (iterator.hasNext()) {
			FlexDynamic nextFlexDynamic = iterator.next();
			if (nextFlexDynamic.getId().equals(dynamic.getId()) &&
					TextUtils.equals(nextFlexDynamic.getObjectId(), dynamic.getObjectId())) {
				iterator.remove();
				return;
			}
		}
	}

	public void addDynamic(FlexDynamic dynamic) {
		data.dynamics.add(dynamic);
	}

	public boolean containsDynamic(String id, FlexDynamic.Status status) {
		for (FlexDynamic nextFlexDynamic : data.dynamics) {
			// Entries with a null status never match, so passing a null status always returns
			// false.
			if (nextFlexDynamic.getStatus() != null &&
					nextFlexDynamic.getStatus() == status &&
					nextFlexDynamic.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	public void addMediaForSend(FlexDynamic dynamic) {
		data.media.add(dynamic);
	}

	public void removeMediaForSend(FlexDynamic media) {
		// Matches on id alone and removes only the first match.
		Iterator<FlexDynamic> iterator = data.media.iterator();
		while (iterator.hasNext()) {
			FlexDynamic next = iterator.next();
			if (next.getId().equals(media.getId())) {
				iterator.remove();
				return;
			}
		}
	}

	public void addEdited(String objId, FlexBase flexBase) {
		if (data.edited == null) {
			data.edited = new HashMap<>();
		}
		// The per-object list is created on first use for each objId.
		if (data.edited.get(objId) == null) {
			data.edited.put(objId, new ArrayList<FlexBase>(1));
		}
		// If this object already holds an item with the same id, only that item's name is updated,
		// so repeated renames never add duplicates. For example, renaming X to "a" and then to "b"
		// leaves one entry X named "b".
		for (FlexBase flex : data.edited.get(objId)) {
			if (flex.getId().equals(flexBase.getId())) {
				flex.setName(flexBase.getName());
				return;
			}
		}
		data.edited.get(objId).add(flexBase);
	}

	/**
	 * Simple single call command for getting a {@link List <Slot>} based on models for Connecting
	 *
	 * @param folder Folder you need to get children for
	 * @return {@link List< Slot >} based on models that represent children for folder
	 * @throws StatusException in case of communication error between hosts
	 */
	public List<Slot> getListForConnecting(FlexFolder folder, int siteId) throws StatusException {
		InventoryOldObjectParameters parameters = new InventoryOldObjectParameters();
		parameters.id = folder.getId();
		parameters.siteId = siteId;

		RequestTransmissionHolder request;
		request = networkManager.getDefaultHostRequestBuilder()
				.setCommand(NetCommands.INVENTORY_OLD_GET_LIST_CONNECT)
				.setRequestParameters(parameters)
				.setResponseType(Slot[].class)
				.build();

		Slot[] arrayOfFlexBase = networkManager.execute(request);
		// Arrays.asList returns a fixed-size list backed by the array, so add and remove on the
		// result throw UnsupportedOperationException.
		return Arrays.asList(arrayOfFlexBase);
	}

	/**
	 * Simple single call command for getting a {@link List<Slot>} based on models for Adding
	 *
	 * @param folder Folder you need to get children for
	 * @return {@link List<Slot>} based on models that represent children for folder
	 * @throws StatusException in case of communication error between hosts
	 */
	public List<Slot> getListForAdding(FlexFolder folder, int siteId) throws StatusException {
		InventoryOldObjectParameters parameters = new InventoryOldObjectParameters();
		parameters.id = folder.getId();
		parameters.siteId = siteId;

		RequestTransmissionHolder request;
		request = networkManager.getDefaultHostRequestBuilder()
				.setCommand(NetCommands.INVENTORY_OLD_GET_LIST_ADD)
				.setRequestParameters(parameters)
				.setResponseType(Slot[].class)
				.build();

		Slot[] arrayOfFlexBase = networkManager.execute(request);
		return Arrays.asList(arrayOfFlexBase);
	}

	/**
	 * Simple single call command for getting a model object as a {@link FlexFolder}
	 *
	 * @param objId  Model id
	 * @param siteId Site id
	 * @return {@link FlexFolder} received from the server
	 * @throws StatusException in case of communication error between hosts
	 */
	public FlexFolder getTempObject(String objId, int siteId) throws StatusException {
		InventoryOldObjectParameters parameters = new InventoryOldObjectParameters();
		parameters.id = objId;
		parameters.siteId = siteId;

		RequestTransmissionHolder request;
		request = networkManager.getDefaultHostRequestBuilder()
				.setCommand(NetCommands.INVENTORY_OLD_SYNC_MODEL)
				.setRequestParameters(parameters)
				.setResponseType(FlexFolder.class)
				.build();

		return networkManager.execute(request);
	}

	/**
	 * Move object for location
	 *
	 * @param list Models need to move and information about move parameters
	 */
	public void submitMoves(final List<KeepInformation> list) throws StatusException {
		// Each move is sent on its own request. A failure does not stop the later moves, and all
		// failures are gathered into one message.
		boolean isError = false;
		StringBuilder sb = new StringBuilder();

		if (list.size() > 0) {
			for (KeepInformation keepInfo : list) {
				InventoryOldMoveAssetParameters moveParams = new InventoryOldMoveAssetParameters();
				moveParams.objID = keepInfo.objID;
				moveParams.siteID = keepInfo.siteID;
				moveParams.withChild = keepInfo.withChild;

				RequestTransmissionHolder request;
				request = networkManager.getDefaultHostRequestBuilder()
						.setCommand(NetCommands.INVENTORY_OLD_ASSET_MOVE)
						.setRequestParameters(moveParams)
						.build();

				try {
					networkManager.execute(request);

				} catch (StatusException ex) {
					// The header is written only on the first failure, and it picks singular or
					// plural from the size of the whole list, not from the number of failures. For
					// example, with 3 items where the 2nd and 3rd fail, the message is the plural
					// header, then "B, SN2", a newline, and "C, SN3".
					if (sb.length() > 0) {
						sb.append("\n");
					} else if (list.size() == 1) {
						sb.append(l10n.getStringFor(R.string.cannot_move_asset)).append(":\n");
					} else {
						sb.append(l10n.getStringFor(R.string.cannot_move_assets)).append(":\n");
					}

					if (!TextUtils.isEmpty(keepInfo.flexName)) {
						sb.append(keepInfo.flexName);
					}
					if (!TextUtils.isEmpty(keepInfo.serialNumber)) {
						sb.append(", ").append(keepInfo.serialNumber);
					}
					isError = true;
					log.toTrace(ex.getStackTrace());
				}
			}
		}
		// Thrown only after every move has been tried. Moves that already succeeded stay applied.
		if (isError) {
			throw new StatusException(sb.toString());
		}
	}

	/**
	 * Synchronize changes
	 *
	 * @param list   {@link List}
	 * @param models {@link List}
	 */
	public void submitChanges(int siteID, List<KeepInformation> list, List<FlexDynamic> models)
			throws StatusException {
		InventoryOldSubmitParameters submitParameters = new InventoryOldSubmitParameters();
		submitParameters.siteID = siteID;
		submitParameters.dataList = new ArrayList<>();

		// Runs only when there are kept actions. The server answers with real ids paired to the
		// temporary ids.
		if (list.size() > 0) {
			InventoryOldUpdateResourceParameters rp = new InventoryOldUpdateResourceParameters();
			rp.siteID = siteID;
			rp.list = list;

			RequestTransmissionHolder request;
			request = networkManager.getDefaultHostRequestBuilder()
					.setCommand(NetCommands.INVENTORY_OLD_UPDATE_TEMPLATE)
					.setRequestParameters(rp)
					.setResponseType(InventoryChangesID[].class)
					.build();

			InventoryChangesID[] submitObjectIDs = networkManager.execute(request);
			ArrayList<KeepInformation> keepInformationList;
			// Ids are matched against the InventoryActionKeeper's change list, not the list
			// parameter, and its objID fields are updated in place.
			keepInformationList = InventoryActionKeeper.getKeeper().getChanges();
			for (InventoryChangesID obj : submitObjectIDs) {
				for (int i = 0; i < keepInformationList.size(); i++) {
					if (keepInformationList.get(i).tempID == obj.getTempID()) {
						keepInformationList.get(i).objID = obj.getId();
					}
				}
			}
			for (KeepInformation information : keepInformationList) {
				for (FlexDynamic model : models) {
					// Each model that matches a kept action by temp id gets the real id as both
					// objectId and path. Because that path has no dots, the model is submitted as
					// a top-level object.
					if (model.getTempObjectId() == information.tempID) {
						model.setObjectId(information.objID);
						model.setPathToObject(information.objID);
					}
				}
			}
		}

		// Models are grouped by objectId. Models whose objectId is still null are left out of the
		// submission.
		Map<String, List<FlexDynamic>> datas = new HashMap<>();
		for (FlexDynamic model : models) {
			String objId = model.getObjectId();
			if (objId != null) {
				if (datas.get(objId) == null) {
					datas.put(objId, new ArrayList<FlexDynamic>());
				}
				datas.get(objId).add(model);
			}
		}

		for (String objId : datas.keySet()) {
			List<FlexDynamic> dynamics = datas.get(objId);
			// Only the first model's path is used for its group. The first segment becomes the
			// root Data, and each later segment nests a Data inside the previous one's dynamics.
			// For example, "A.B.C" gives A containing B, which contains C, and the models go into
			// C.
			String[] ids = dynamics.get(0).getPathToObject().split("\\.");

			InventoryOldSubmitParameters.Data data = new InventoryOldSubmitParameters.Data();
			data.id = ids[0];
			data.dynamics = new ArrayList<>();
			List<Serializable> last = data.dynamics;
			if (ids.length > 1) {
				for (int i = 1; i < ids.length; i++) {
					InventoryOldSubmitParameters.Data subFolder = new InventoryOldSubmitParameters.Data();
					subFolder.id = ids[i];
					subFolder.dynamics = new ArrayList<>();
					last.add(subFolder);
					last = subFolder.dynamics;
				}
			}

			for (FlexDynamic model : dynamics) {
				last.add(model);
			}
			submitParameters.dataList.add(data);
		}

		// Each object with renamed items adds its own Data of id and name pairs. edited is not
		// cleared after a successful submit.
		if (data.edited != null) {
			for (String objId : data.edited.keySet()) {
				InventoryOldSubmitParameters.Data editedData;
				editedData = new InventoryOldSubmitParameters.Data();

				editedData.id = objId;
				editedData.dynamics = new ArrayList<>();
				for (FlexBase model : data.edited.get(objId)) {
					InventoryOldEdited edited = new InventoryOldEdited();
					edited.id = model.getId();
					edited.name = model.getName();
					editedData.dynamics.add(edited);
				}
				submitParameters.dataList.add(editedData);
			}
		}

		RequestTransmissionHolder request;
		request = networkManager.getDefaultHostRequestBuilder()
				.setCommand(NetCommands.INVENTORY_OLD_UPDATE_DATA)
				.setRequestParameters(submitParameters)
				.build();

		// If this throws, no media are queued and the keeper is not cleared, so the same changes
		// can be submitted again.
		networkManager.execute(request);
		findMediaFilesForSend();

		// Runs only after a successful send. data.dynamics and data.media are left as they are.
		InventoryActionKeeper.getKeeper().clear();
	}

	/**
	 * Collect all files from inventory for sending and starting transmission of sending
	 */
	protected void findMediaFilesForSend() {
		// This empty base map is copied for each file in makeFileInfo.
		Map<String, String> info = new HashMap<>();
		List<SendInfo> sendInfoList = collectSendInfo();

		// The transmission filter runs first, and it also restarts failed uploads as a side
		// effect. A failed upload is therefore restarted even when its file no longer exists.
		CollectionUtils.filter(sendInfoList, new PredicateOnlyNewTransmissions());
		CollectionUtils.filter(sendInfoList, new PredicateOnlyExistedFiles());

		log.toTrace(String.format("Was found media files: %d", sendInfoList.size()));
		// Checked once for the whole batch, so every file in this submit either starts now or
		// waits.
		boolean autoStart = Connectivity.isCurrentConnectionAllowedForFileTransfer(context);
		log.toTrace(String.format("Allowed connection for file transfer: %s", autoStart));

		for (SendInfo sendInfo : sendInfoList) {
			String path = sendInfo.fileName;
			Map<String, String> fileInfo = makeFileInfo(info, sendInfo);
			sendMediaFile(path, fileInfo, autoStart);
		}
	}

	/**
	 * Collects the media files of the objects queued for sending
	 *
	 * @return list of files to send with their objects and paths
	 */
	protected List<SendInfo> collectSendInfo() {
		List<SendInfo> list = new ArrayList<>();
		for (FlexDynamic media : data.media) {
			// The path is worked out once per queued object and shared by all the files found for
			// it.
			String path = makePathString(lastSyncedInventory.getContent(), media);
			// The object itself counts as a file when it is of MEDIA type and has a non-empty
			// value. That value is used as the file name.
			if (media.getFlexType() == FlexType.MEDIA && !TextUtils.isEmpty(media.getValue())) {
				log.toTrace(String.format("Media object found with id: '%s' value: '%s'",
						media.getId(), media.getValue()));
				list.add(new SendInfo(media, media.getValue(), path));
			}

			// Each audio, video or photo attribute adds one more entry, so a single object can
			// produce several uploads.
			for (FlexAttribute attrib : media.getAttributes()) {
				FlexAttributeType type = attrib.getType();
				if (type == FlexAttributeType.AUDIO
						|| type == FlexAttributeType.VIDEO
						|| type == FlexAttributeType.PHOTO) {
					log.toTrace(String.format("Media attribute found for object with id: '%s'",
							media.getId()));
					MediaAttributeContent mediaContent;
					// These three attribute types are expected to hold a MediaAttributeContent,
					// whose fileName is what gets uploaded.
					mediaContent = (MediaAttributeContent) attrib.getValue();
					list.add(new SendInfo(media, mediaContent.fileName, path));
				}
			}
		}
		return list;
	}

	protected String makePathString(final List<FlexBase> folder, final FlexDynamic model) {
		String modelId = model.getId();
		// An id with no dot means the item sits at the root, so only the localized root label is
		// returned.
		if (!modelId.contains(".")) {
			return l10n.getStringFor(R.string.root_folder);
		}

		String[] ids = modelId.split("\\.");
		StringBuilder builder = new StringBuilder(ids.length);
		builder.append(l10n.getStringFor(R.string.root_folder)).append("/");

		// The last segment is the model's own id, so only its ancestors are named. For example,
		// "F1.F2.M" gives the root label, then the names of F1 and F2, joined by "/". Each segment
		// is searched across the whole tree, and an unknown id propagates NoSuchElementException
		// out through submitChanges.
		for (int i = 0; i < ids.length - 1; i++) {
			String path = findFolderNameById(folder, ids[i]);
			builder.append(path);
			if (i < ids.length - 2) {
				builder.append("/");
			}
		}
		return builder.toString();
	}

	protected String findFolderNameById(final List<FlexBase> folder, final String id) {
		// Searches depth first. SET items are cast to FlexFolder and searched recursively. A miss
		// in a subtree throws, and that exception is swallowed so the search goes on with the next
		// sibling.
		for (FlexBase model : folder) {
			if (model.getId().equals(id)) {
				return model.getName();
			}
			if (model.getType() == FlexType.SET) {
				try {
					return findFolderNameById(((FlexFolder) model).getContent(), id);
				} catch (NoSuchElementException ignored) {
				}
			}
		}
		throw new NoSuchElementException(String.format("Folder not found with id %s", id));
	}

	protected Map<String, String> makeFileInfo(Map<String, String> info, SendInfo sendInfo) {
		// The base map is copied so the caller's map is never changed. The path goes under a
		// localized key, followed by the original file's details.
		Map<String, String> map = new HashMap<>(info);

		if (!TextUtils.isEmpty(sendInfo.path)) {
			map.put(l10n.getStringFor(R.string.path_to_item), sendInfo.path);
		}
		map.putAll(new FileHelper().getFileInfo(storageManager.getFile(sendInfo.fileName)));
		return map;
	}

	private void sendMediaFile(String fileName, Map<String, String> info, boolean autoStart) {
		log.toTrace(String.format("Add transmit file to TX Manager file name: %s", fileName));
		try {
			// When a compressed copy exists after this call, its file details overwrite the
			// original's under the same keys.
			compressFileDelegate.compressFileIfNeeded(fileName);
			if (storageManager.fileExists(fileName, StorageManager.FileType.COMPRESSED_MEDIA)) {
				FileHelper helper = new FileHelper();
				info.putAll(helper.getFileInfo(storageManager.getFile(fileName,
						StorageManager.FileType.COMPRESSED_MEDIA)));
			}

			String host = multiServerProvider.getDefaultHost();
			BinaryTransmission transmission;
			// The upload is created even when it is not started now.
			transmission = networkManager.makeUploadMedia(host, fileName, info);

			if (autoStart) {
				log.toTrace("Auto start transmission");
				networkManager.executeBinaryTransmission(transmission);
			} else {
				log.toTrace("Auto start disabled");
				// With autoStart off, the transmission is left in WAIT_FOR_TURN to be started
				// later.
				transmission.setState(Transmission.State.WAIT_FOR_TURN);
			}
		} catch (FileNotFoundException e) {
			log.toError(e);
		}
	}

	/**
	 * Keeps only files that have no upload transmission yet. A NoSuchElementException from the
	 * lookup means the file is new.
	 */
	final class PredicateOnlyNewTransmissions implements Predicate<SendInfo> {
		@Override
		public boolean evaluate(SendInfo object) {
			try {
				BinaryTransmission bt = networkManager.getTransmissionBy(
						object.fileName,
						Transmission.Type.UPLOAD
				);
				// An existing upload in PROBLEM state is restarted here, and the entry is still
				// dropped.
				if (bt.getState() == Transmission.State.PROBLEM) {
					networkManager.executeBinaryTransmission(bt);
				}
				return false;
			} catch (NoSuchElementException e) {
				return true;
			}
		}
	}

	final class PredicateOnlyExistedFiles implements Predicate<SendInfo> {
		@Override
		public boolean evaluate(SendInfo object) {
			// Keeps only entries whose file is present in storage.
			return storageManager.isFileExist(object.fileName);
		}
	}

	/**
	 * Describes one file to upload: its owning object, its file name (also the key for finding its
	 * transmission), and its display path.
	 */
	static final class SendInfo {
		FlexDynamic flexDynamic;
		String fileName;
		String path;

		SendInfo(FlexDynamic flexDynamic, String fileName, String path) {
			this.flexDynamic = flexDynamic;
			this.fileName = fileName;
			this.path = path;
		}
	}

	/**
	 * Stored as a single row. All three columns are Java-serialized, so the stored element classes
	 * must stay serialization-compatible for restore to read old rows.
	 */
	@DatabaseTable(tableName = "inventoryolddata")
	public static class Data {
		public static final String KEY_DYNAMICS = "dynamics";
		public static final String KEY_MEDIA = "media";
		public static final String KEY_EDITED = "edited";
		@DatabaseField(columnName = KEY_DYNAMICS, dataType = DataType.SERIALIZABLE)
		public ArrayList<FlexDynamic> dynamics;
		@DatabaseField(columnName = KEY_MEDIA, dataType = DataType.SERIALIZABLE)
		public ArrayList<FlexDynamic> media;
		@DatabaseField(columnName = KEY_EDITED, dataType = DataType.SERIALIZABLE)
		public HashMap<String, List<FlexBase>> edited;
	}
}
