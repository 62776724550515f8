package com.lanberix.streamline.co.ui.fragments.grid;
import android.view.View;
import android.widget.EditText;
import androidx.constraintlayout.motion.widget.MotionLayout;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.OfflineCORelationProvider;
import com.lanberix.streamline.co.providers.entities.OfflineCORelation;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.EditableView;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomRelatedDynamicCount;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewGroup;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomInstancesFragment extends AboveFragment implements LanberixEventSubscriber, QuickSearchView, CustomInstancesView, QuickSearchPresenter.SearchProvider, EditableView {

    protected DeviceManager deviceManager;
    protected QuickSearchPresenter quickSearchPresenter;
    protected NewInstanceByScrollListener newInstanceByScrollListener;
    protected NetworkManager networkManager;

    protected OfflineCORelationProvider relationProvider;
    protected CustomObject customObject;

    protected CustomViewGroup selectedViewGroup;
    protected CustomView selectedCustomView;
    protected List<CustomView> views;
    protected long relatedID;
    protected CustomInstance parentInstance;

    protected View searchProgress;
    protected View editableLabel;
    protected View searchStop;
    protected EditText searchEdit;

    protected String server;
    protected CustomInstanceProvider instanceProvider;

    private boolean loadFromDb = false;
    private boolean canEditCellOnGrid = false;

    private class TopPanelTransitionListener implements MotionLayout.TransitionListener {
        @Override
        public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
            // The keyboard is hidden as soon as collapsing starts. The label is shown only when
            // grid cells are editable.
            if (endId == com.lanberix.streamline.R.id.selectedExpanded) {
                deviceManager.hideKeyboard(searchEdit);
                ViewUtils.setVisible(editableLabel, canEditCellOnGrid());
            } else if (endId == com.lanberix.streamline.R.id.searchExpanded) {
                ViewUtils.setVisible(editableLabel, false);
                ViewUtils.setVisible(searchEdit, true);
            }
        }

        @Override
        public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {

        }

        @Override
        public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
            // The search widgets are hidden only after the collapse completes, so they stay
            // visible during the animation.
            if (currentId == com.lanberix.streamline.R.id.selectedExpanded) {
                ViewUtils.setVisible(searchEdit, false);
                ViewUtils.setVisible(searchProgress, false);
                ViewUtils.setVisible(searchStop, false);
            } else if (currentId == com.lanberix.streamline.R.id.searchExpanded) {
                // The hint is sized and the keyboard shown only once the search field is fully
                // expanded.
                adjustSearchHintSize();
                deviceManager.showKeyboard(searchEdit);
            }
        }

        @Override
        public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {

        }
    }

    /**
     * Loads instances for one related list of parentInstance, identified by relatedId, and merges
     * in offline relations.
     */
    class GetInstancesInRelatedMode extends GetInstancesInDefaultMode {
        private long relatedId;

        GetInstancesInRelatedMode(long relatedId) {
            this.relatedId = relatedId;
        }

        @Override
        public boolean hasLocalInstances() {
            int viewId = selectedCustomView.getId();
            CustomViewHeader viewHeader = getLocalCustomViewHeader(viewId);

            // In related mode the header comes from the parent's related parameters, so it counts
            // as local only when its id is the selected view's id.
            if (viewHeader != null && viewHeader.getId() == viewId) {
                return true;
            }

            try {
                List<CustomInstance> instances = getNextFilteredLocalInstances(1);
                // The one-row probe above may move the database offset, so it is reset to 0 and
                // the next real local load starts at the first row.
                newInstanceByScrollListener.setLoadFromDbOffset(0L);
                return instances.size() > 0;
            } catch (StatusException e) {
                return false;
            }
        }

        @Override
        public void onCustomViewHeaderSynced(CustomViewHeader viewHeader) {

        }

        @Override
        public void loadLocalInstances() throws StatusException {
            CustomViewHeader customViewHeader = getLocalCustomViewHeader(selectedCustomView.getId());

            if (customViewHeader == null) {
                customViewHeader = tryMakeOfflineViewHeader();
            }

            if (customViewHeader != null) {
                List<CustomViewHeader> customViewHeaders = new ArrayList<>(1);
                customViewHeaders.add(customViewHeader);
                fillCustomViewsWithGroups(customViewHeaders);
            }

            quickSearchPresenter.onCustomViewFilledWithInstances();
        }

        /**
         * @param viewId unused in related mode; in default mode it is used for getting
         *               the local CustomViewHeader.
         */
        @Override
        protected CustomViewHeader getLocalCustomViewHeader(int viewId) {
            // This refreshes the parent's related parameters from the stored copy, when one
            // exists, before they are searched. It requires parentInstance to be set.
            CustomInstance instance = instanceProvider.getInstance(getServer(), parentInstance.getCoID(), parentInstance.getID());

            if (instance != null) {
                parentInstance.setRelatedParameters(instance.getRelatedParameters());
            }

            List<OfflineCORelation> offlineRelations = getOfflineRelations();
            List<CustomRelatedDynamicCount> relatedParameters = parentInstance.getRelatedParameters();

            // A header built here is stored on the parent's parameter, so later calls find it
            // instead of building a new one.
            for (CustomRelatedDynamicCount parameter : relatedParameters) {
                if (parameter.id == relatedId) {
                    if (!offlineRelations.isEmpty() && parameter.relatedViewHeader == null) {
                        parameter.relatedViewHeader = makeOfflineViewHeader(offlineRelations);
                    } else if (!offlineRelations.isEmpty() && parameter.relatedViewHeader.groups != null && !parameter.relatedViewHeader.groups.isEmpty()) {
                        addOfflineRelationsToGroup(offlineRelations, parameter.relatedViewHeader);
                    }
                    // The first parameter matching relatedId decides the result, even if its
                    // header is null. The offline-only fallback below applies only when no
                    // parameter matches.
                    return parameter.relatedViewHeader;
                }
            }

            if (!offlineRelations.isEmpty()) {
                return makeOfflineViewHeader(offlineRelations);
            }
            return null;
        }

        private CustomViewHeader makeOfflineViewHeader(List<OfflineCORelation> offlineRelations) {
            CustomViewHeader viewHeader = new CustomViewHeader();
            viewHeader.setId(selectedCustomView.getId());
            viewHeader.setCoID(customObject.getId());
            viewHeader.setServer(getServer());
            CustomViewGroup group = new CustomViewGroup();
            group.name = "Offline";
            group.count = offlineRelations.size();
            viewHeader.groups = new ArrayList<>(1);
            viewHeader.groups.add(group);
            addOfflineRelationsToGroup(offlineRelations, viewHeader);
            return viewHeader;
        }

        private void addOfflineRelationsToGroup(List<OfflineCORelation> offlineRelations, CustomViewHeader viewHeader) {
            for (OfflineCORelation relation : offlineRelations) {
                // Only related records already saved locally are added. A failure on one record is
                // logged and the rest are still processed.
                if (instanceProvider.isSavedToDB(server, relation.getRelatedObj(), relation.getRelatedRec())) {
                    try {
                        viewHeader.addCustomInstance(instanceProvider.getInstance(server, relation.getRelatedObj(), relation.getRelatedRec()));
                    } catch (Exception e) {
                        log.toError(e);
                    }
                }
            }
        }

        private List<OfflineCORelation> getOfflineRelations() {
            // Without a parent there are no offline relations, so callers see an empty list.
            if (parentInstance == null) {
                return Collections.emptyList();
            }

            // The parent field id is unboxed here, so it must not be null.
            Integer parentFieldId = getParentFieldId();
            return relationProvider.getRelationsFor(server, parentInstance, customObject.getId(), selectedCustomView.getId(), parentFieldId.intValue());
        }

        private CustomViewHeader tryMakeOfflineViewHeader() {
            try {
                List<CustomInstance> localInstances = getNextFilteredLocalInstances();

                // An empty local result or a StatusException yields null, and loadLocalInstances
                // then fills nothing.
                if (localInstances.size() == 0) {
                    return null;
                }

                CustomViewHeader viewHeader = new CustomViewHeader();
                viewHeader.setId(selectedCustomView.getId());
                viewHeader.setCoID(customObject.getId());
                viewHeader.groups = new ArrayList<>(1);
                CustomViewGroup group = new CustomViewGroup();
                group.name = "Offline";
                group.count = localInstances.size();
                group.addListCustomInstance(localInstances);
                viewHeader.groups.add(group);
                return viewHeader;
            } catch (StatusException e) {
                return null;
            }
        }

        @Override
        public void syncWithServer() throws StatusException {
            // A new parent is served from local data only, and no server request is made.
            if (parentInstance.isNew()) {
                loadLocalInstances();
                return;
            }

            // The first page is requested with no group and offset 0. Later pages come from
            // StrategySyncByteScrollForRelatedMode.
            CustomViewHeader customViewHeader = instanceProvider.syncRelatedInstancesFromServer(getServer(), relatedId, parentInstance.getCoID(), customObject.getId(), parentInstance.getID(), null, 0);

            // If the total fits in one sync page, scrolling should not request more. With a limit
            // of 50, a count of 50 stops paging, while 51 lets it continue.
            if (customViewHeader.count <= instanceProvider.getInstancesSyncLimit()) {
                setNoMoreInstancesByCurrentScroll();
            }

            List<CustomViewHeader> customViewHeaders = new ArrayList<>(1);
            customViewHeaders.add(customViewHeader);

            // Locally saved related records are merged into the synced header before filling, so
            // they appear alongside the server results.
            addOfflineRelationsToGroup(getOfflineRelations(), customViewHeader);

            fillCustomViewsWithGroups(customViewHeaders);
        }

        @Override
        public SyncInstancesByScrollStrategy getSyncByScrollStrategy() {
            return new StrategySyncByteScrollForRelatedMode();
        }
    }

    /**
     * Scroll paging for related mode. It changes only which headers are fetched for an offset.
     */
    class StrategySyncByteScrollForRelatedMode extends StrategySyncByScrollForDefaultMode {

        @Override
        protected List<CustomViewHeader> syncCustomViewHeaders(int offset) throws StatusException {

            if (parentInstance.isNew()) {
                return new ArrayList<>(0);
            }

            // Offsets below the sync limit are already covered by the first page that
            // syncWithServer loaded, so no request is made. With a limit of 50, offset 20 returns
            // nothing and offset 50 asks for the next page. The empty result also makes
            // syncByOffset stop further scroll loading.
            if (offset < instanceProvider.getInstancesSyncLimit()) {
                return new ArrayList<>(0);
            }

            Object groupID = null;

            if (selectedViewGroup != null) {
                groupID = selectedViewGroup.id;
            }

            // This uses the fragment's relatedID field, not the relatedId held by
            // GetInstancesInRelatedMode.
            CustomViewHeader customViewHeader = instanceProvider.syncRelatedInstancesFromServer(getServer(), relatedID, parentInstance.getCoID(), customObject.getId(), parentInstance.getID(), groupID, offset);
            ArrayList<CustomViewHeader> customViewHeaders = new ArrayList<>(1);
            customViewHeaders.add(customViewHeader);
            return customViewHeaders;
        }
    }

    /**
     * Loads one more page for a scroll offset, falling back to the local database whenever the
     * network is unavailable.
     */
    class StrategySyncByScrollForDefaultMode extends SyncInstancesByScrollStrategy {
        @Override
        List<CustomInstance> syncByOffset(int offset) {
            try {
                // Once offline, keep loading from the local database
                loadFromDb |= !networkManager.isInternetAvailable();

                // Once set, the server path is skipped for every later scroll, and the
                // more-instances flag is not changed here.
                if (loadFromDb) {
                    return getNextFilteredLocalInstances();
                }

                List<CustomViewHeader> customViewHeaders = syncCustomViewHeaders(offset);
                instanceProvider.syncForViewsHeader(getServer(), customViewHeaders, customObject.getId());
                List<CustomInstance> listCustomInstance = Collections.emptyList();

                if (customViewHeaders.isEmpty()) {
                    newInstanceByScrollListener.setMoreInstancesExist(false);
                } else {
                    // Only the first header's first group is read. Any other groups are ignored.
                    CustomViewHeader customViewHeader = customViewHeaders.get(0);
                    List<CustomViewGroup> groups = customViewHeader.groups;
                    if (groups != null && groups.size() > 0) {
                        listCustomInstance = groups.get(0).getInstances();
                    }
                    // A page shorter than the sync limit is taken as the last one. With a limit of
                    // 50, a page of 30 ends scroll loading.
                    if (listCustomInstance.isEmpty() || listCustomInstance.size() < instanceProvider.getInstancesSyncLimit()) {
                        newInstanceByScrollListener.setMoreInstancesExist(false);
                    }
                }
                return listCustomInstance;
            } catch (StatusException e) {
                log.toError(e);
                return Collections.emptyList();
            }
        }

        protected List<CustomViewHeader> syncCustomViewHeaders(int offset) throws StatusException {
            // Only the selected view is requested, and groupID stays null when no group is
            // selected.
            int[] views = new int[]{selectedCustomView.getId()};
            Object groupID = null;
            if (selectedViewGroup != null) {
                groupID = selectedViewGroup.id;
            }
            GetViewHeaderParameters parameters = new GetViewHeaderParameters.Builder()
                    .withCOID(customObject.getId())
                    .withViewIDs(views)
                    .withSiteIDs(getSiteIDs())
                    .withGroup(groupID)
                    .withConditions(getConditions(selectedCustomView.getId()))
                    .withOffset(offset)
                    .build();
            return instanceProvider.getViewHeadersFromServer(getServer(), parameters, true);
        }
    }
}
