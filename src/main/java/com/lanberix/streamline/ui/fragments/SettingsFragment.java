/*
 * Shows the application's settings as an expandable list, loads the page definitions off the UI
 * thread, and turns clicks on items into preference writes or edit dialogs. onViewCreated wires
 * the RecyclerView and adapter, wraps the config provider in ConfigProviderForAllProxy and starts
 * SettingsLoader. The loader fills fullPages keyed by localized page title, fills in each item's
 * text, then filters the pages and hands them to showPages, which builds the ExpandableList.
 * fullPages and the flags hiddenShowed and connectivityShowed decide which filters later rebuilds
 * apply. Dialog listeners write through configProvider, then refresh the item's title and value
 * and redraw the list.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LogLevel;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.entity.SettingsItem;
import com.lanberix.streamline.core.entity.StringsVariantGroup;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.events.ApplicationStateEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.adapter.expandable.ExpandableList;
import com.lanberix.streamline.ui.adapter.settings.OnSettingsClickListener;
import com.lanberix.streamline.ui.adapter.settings.SettingsAdapter;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.MultiVariantDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.ui.fragments.logs.LogsSharingDelegate;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.ViewUtils;
import com.lanberix.streamline.utils.parser.SettingsParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

/** Fragment which represents the feature 'Settings'. */
public class SettingsFragment extends AboveFragment
    implements LanberixEventSubscriber {

    /**
     * Subscribed to ApplicationStateEvent in onViewCreated and unregistered in onDetach.
     */
    @Dependency(type = GreenRobotEventBus.class)
    protected LanberixEventBus eventBus;

    /**
     * Used here only as a collaborator handed to LogsSharingDelegate.
     */
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;

    /**
     * Not injected: onViewCreated assigns a ConfigProviderForAllProxy to it, and every preference
     * read and write in this fragment goes through it, so nothing may use it before the view is
     * created.
     */
    protected ConfigProvider configProvider;

    /**
     * Plays a notification sound for whichever variant is tapped in a variant dialog.
     */
    @Dependency
    private NotificationManager notificationManager;

    /** True if show hidden allowed, false - else. */
    protected boolean showHiddenAllowed = false;

    /**
     * Stored network-type lists use this code for Wi-Fi. The parsing code compares against the
     * literal -1, which has the same value.
     */
    public static final int FILE_TRANSFER_NETWORK_TYPE_WI_FI_CODE = -1;
    public static final String FILE_TRANSFER_NETWORK_TYPE_WI_FI_NAME = "Wi-Fi";

    /** All loaded settings pages by their localized titles. */
    Map<String, List<SettingsItem>> fullPages;

    /**
     * Hidden by SettingsLoader's constructor while loading and made visible again by showPages.
     */
    private RecyclerView recyclerView;

    /** Uses to fill settings list. */
    private SettingsAdapter settingsAdapter;

    /** True if show hidden was clicked, false - else. */
    private boolean hiddenShowed = false;

    /** True if show connectivity group clicked, false - else */
    private boolean connectivityShowed = false;

    /**
     * Built in onViewCreated. Its context supplier is a lambda, so getContext() is read when logs
     * are shared, not when the delegate is built.
     */
    private LogsSharingDelegate logsSharingDelegate;

    /** Default constructor. */
    public SettingsFragment() {
        super(SettingsFragment.class);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        // Anonymous layout manager whose only change is to turn off predictive item animations for
        // this list.
        recyclerView.setLayoutManager(
            new LinearLayoutManager(getContext()) {
                @Override
                public boolean supportsPredictiveItemAnimations() {
                    return false;
                }
            });
        DividerItemDecoration itemDecorator = new DividerItemDecoration(
            view.getContext(),
            DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecorator);
        // The click listener is set before the adapter is attached, so every click on a row or
        // group header goes to onItemClickListener.
        settingsAdapter = new SettingsAdapter(userProvider);
        settingsAdapter.setOnItemClickListener(onItemClickListener);
        recyclerView.setAdapter(settingsAdapter);
        // Subscribes only after settingsAdapter exists, because onApplicationStateEvent calls
        // notifyDataSetChanged on it.
        eventBus.listenEvent(this, ApplicationStateEvent.class);

        ConfigProviderImpl instance = DependencyInjector.getInstance(ConfigProviderImpl.class);
        // The user-related flag is read once, here. A later login or logout while this view exists
        // does not change which preferences the proxy's base class reads from.
        configProvider = new ConfigProviderForAllProxy(instance, isUserRelatedMode());

        logsSharingDelegate = new LogsSharingDelegate(l10n, storageManager, log, dialogProvider, toastProvider, () -> getContext());

        // Runs last: the loader's constructor resets fullPages and hides the list, then loading
        // starts.
        new SettingsLoader(getString(R.string.progress_loading_settings)).execute();
    }

    /**
     * Rebuilds the visible list from fullPages using the current flags. Dependency filtering
     * always applies; hidden items stay out until showHiddenItems has run, and the connectivity
     * page stays out unless the Advanced group opened it. Called after a CHECK item that needs a
     * rebuild is toggled.
     */
    private void refreshPages() {
        Map<String, List<SettingsItem>> pages = onlyOkByDependency(fullPages);
        if (!hiddenShowed) pages = onlyVisible(pages);
        if (!connectivityShowed) pages = withoutConnectivity(pages);

        showPages(pages);
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.settings;
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.settings);
    }

    /**
     * The show-hidden entry is one-shot: it reports the value of showHiddenAllowed and clears it
     * at once, so it is available for one menu check after the title-click trigger and hidden on
     * the next. The overflow menu is offered only outside user-related mode.
     */
    @Override
    public boolean isMenuItemAvailable(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_settings_item_show_hidden:
                boolean result = showHiddenAllowed;
                showHiddenAllowed = false;
                return result;
            case R.id.menu_settings_overflow:
                return !isUserRelatedMode();
            default:
                return true;
        }
    }

    /**
     * True only with an approved logged-in user and no logout running. It decides the proxy's
     * preference scope, the overflow menu and whether the title-click trigger is installed.
     */
    private boolean isUserRelatedMode() {
        return userProvider.hasApprovedLoggedUser() && !userProvider.isLogoutInProgress();
    }

    /**
     * Handles the three menu actions. Reset defaults asks for confirmation first, and the dialog's
     * value-changed callback is what runs setUpDefaultSettings.
     */
    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_settings_item_share_logs:
                log.toInfo("Share logs btn clicked");
                logsSharingDelegate.shareLogs();
                break;
            case R.id.menu_settings_item_show_hidden:
                log.toInfo("Show hidden btn clicked");
                showHiddenItems();
                break;
            case R.id.menu_settings_item_reset_defaults:
                log.toInfo("Reset defaults btn clicked");
                BaseDialogFragment d = DialogFragmentBuilderFactory.create()
                    .setTitle(getString(R.string.reset_defaults))
                    .makePositiveButton(getString(R.string.yes))
                    .makeNegativeButton(getString(R.string.cancel))
                    .setVisualValue(getString(R.string.are_you_sure_question))
                    .setOnValueChangedListener(
                        new SimpleDialogFragment.OnValueChangedListener() {
                            @Override
                            public void onValueChanged(Object oldValue,
                                                       Object newValue) {
                                setUpDefaultSettings();
                            }
                        })
                    .build();
                dialogProvider.show(d, getString(R.string.reset_defaults));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        // Balances the listenEvent call made in onViewCreated.
        super.onDetach();
        eventBus.unregister(this);
    }

    /**
     * Resets preferences on a background task through the proxy, which forwards to the wrapped
     * provider. On completion it re-reads the title and value of every item in the adapter and
     * redraws. A StatusException is shown as an error toast.
     */
    protected void setUpDefaultSettings() {
        new ProgressTaskDialog(getString(R.string.progress_please_wait)) {
            @Override
            protected void doInBackground() throws StatusException {
                configProvider.setUpDefaultSettings();
            }

            @Override
            public void onCompleted() {
                updateItemsValues();
                updateItemLists();
            }

            @Override
            public void onInterrupted(StatusException e) {
                toastProvider.showError(e.getMessage());
            }
        }.execute();
    }

    protected void updateItemsValues() {
        // Walks every adapter position; positions for which getItem returns null are skipped.
        for (int i = 0; i < settingsAdapter.getItemCount(); i++) {
            SettingsItem item = settingsAdapter.getItem(i);

            if (item != null) {
                refreshTitleAndValue(item);
            }
        }
    }

    /**
     * The title comes from the localized string for the item's key, and the value from the stored
     * preference formatted by getSettingsItemText. Both are written into the item itself, so the
     * list shows them only after a redraw.
     */
    void refreshTitleAndValue(SettingsItem item) {
        item.setTitle(l10n.getStringFor(item.getKey()));
        item.setValue(getSettingsItemText(item));
    }

    @Override
    public Class getSubscriberClass() {
        return SettingsFragment.class;
    }

    @Override
    public void onEvent(LanberixEvent event) {
        // Events that arrive while the fragment is detached or has no activity are dropped before
        // any view work.
        if (!isAdded() || getActivity() == null) return;
        if (event instanceof ApplicationStateEvent) {
            onApplicationStateEvent((ApplicationStateEvent) event);
        }
    }

    /**
     * Only logout and need-change-password states cause a full redraw; any other state is ignored.
     */
    private void onApplicationStateEvent(ApplicationStateEvent event) {
        if (event.state == ApplicationStateEvent.State.USER_WAS_LOGGED_OUT ||
                event.state == ApplicationStateEvent.State.NEED_CHANGE_PASSWORD) {
            settingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Gather all settings items for pages into single list and show it.
     */
    void showPages(Map<String, List<SettingsItem>> pages) {
        for (Map.Entry<String, List<SettingsItem>> e : pages.entrySet())
            log.toTrace(String.format("Settings: update list add page %s with %s items", e.getKey(), e.getValue().size()));

        ExpandableList<SettingsItem> newPages = createExpandableList(pages);
        settingsAdapter.updateItems(newPages);
        ViewUtils.setVisible(recyclerView, true);
    }

    /**
     * Only the three known pages are taken, always in the order main, advanced, connectivity; any
     * other key in pages is left out. Main has no header and is always expanded. The other two
     * keep whatever expansion state the adapter reports for their title, so a rebuild after a
     * toggle does not collapse an open Advanced group.
     */
    private ExpandableList<SettingsItem> createExpandableList(Map<String, List<SettingsItem>> pages) {
        ExpandableList<SettingsItem> expandableList = new ExpandableList<>();
        String mainPageKey = getPageKey(R.string.settingPageMain);
        if (mainPageKey != null && pages.containsKey(mainPageKey)) {
            List<SettingsItem> items = pages.get(mainPageKey);
            expandableList.addGroup(items, true);
        }
        String advancedPageKey = getPageKey(R.string.settingPageAdvanced);
        if (advancedPageKey != null && pages.containsKey(advancedPageKey)) {
            List<SettingsItem> items = pages.get(advancedPageKey);
            boolean expanded = settingsAdapter.isExpanded(advancedPageKey);
            expandableList.addGroup(advancedPageKey, items, expanded);
        }
        String connectivityPageKey = getPageKey(R.string.settingPageConnectivityCheck);
        if (connectivityPageKey != null && pages.containsKey(connectivityPageKey)) {
            List<SettingsItem> items = pages.get(connectivityPageKey);
            boolean expanded = settingsAdapter.isExpanded(connectivityPageKey);
            expandableList.addGroup(connectivityPageKey, items, expanded);
        }
        return expandableList;
    }

    /**
     * Returns the resource text, or null after logging when the resource is missing; callers then
     * skip that page. A page is found only when this text equals the localized title the loader
     * used as the fullPages key.
     */
    private String getPageKey(int stringId) {
        String pageKey = null;
        try {
            pageKey = getString(stringId);
        } catch (Resources.NotFoundException e) {
            log.toError(e);
        }
        return pageKey;
    }

    /**
     * Get text of the setting from preferences depending of its key and type
     *
     * @param item  setting item
     * @return text of the setting
     */
    private String getSettingsItemText(SettingsItem item) {
        String key = item.getKey();
        Object result;

        if (key.equals("settingCDMANetworks")
                || key.equals("settingFileTransferNetwork")) {
            result = makeNetworkTypesString(item);
        } else if (item.getType() == SettingsItem.Type.NUMERIC
                || item.getType() == SettingsItem.Type.PERCENT) {
            result = configProvider.getIntBy(key, -1, false);
        } else if (item.getType() == SettingsItem.Type.CHECK) {
            result = configProvider.getBoolBy(key, false, false);
        } else if (item.getType() == SettingsItem.Type.MULTI_VARIANT) {
            result = configProvider.getStringBy(key, false).replace("|", ", ");
        } else {
            result = configProvider.getStringBy(key, false);
        }

        return result.toString();
    }

    /**
     * An empty stored value yields "". Otherwise each pipe-separated code is parsed as an int and
     * named; for example "-1|3" becomes "Wi-Fi, " followed by Converter's name for 3. A segment
     * that is not an integer throws NumberFormatException.
     */
    private String makeNetworkTypesString(SettingsItem item) {
        String stringBy = configProvider.getStringBy(item.getKey(), false);
        if (TextUtils.isEmpty(stringBy)) return "";
        String[] fileTransferTypesArray = stringBy.split("\\|");
        List<String> fileTransferTypes = Arrays.asList(fileTransferTypesArray);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < fileTransferTypes.size(); i++) {
            int currentType = Integer.parseInt(fileTransferTypes.get(i));
            if (currentType != -1) {
                result.append(Converter.getNetworkTypeName(currentType));
            } else {
                result.append(FILE_TRANSFER_NETWORK_TYPE_WI_FI_NAME);
            }
            if (i < fileTransferTypes.size() - 1) {
                result.append(", ");
            }
        }
        return result.toString();
    }

    /**
     * Show appropriate dialog depending on setting type.
     * If a variant setting has no other variants - show warning.
     *
     * @param item - selected setting item
     */
    @SuppressWarnings("unchecked")
    void showDialogForSettings(final SettingsItem item) {
        BaseDialogFragment dialog = null;

        if (item.getType() == SettingsItem.Type.TEXT) {
            dialog = getTextDialogFragment(item);
        } else if (item.getType() == SettingsItem.Type.NUMERIC) {
            dialog = getNumericDialogFragment(item);
        } else if (item.getType() == SettingsItem.Type.PERCENT) {
            dialog = getPercentDialogFragment(item);
        } else if (item.getType() == SettingsItem.Type.INFO) {
            dialog = getInfoDialogFragment(item);
        } else if (item.getType() == SettingsItem.Type.VARIANT) {
            String[] variantsVals = getVariantsValuesByKey(item.getKey());
            if (variantsVals != null && variantsVals.length != 1) {
                dialog = getVariantDialogFragment(item);
            } else {
                toastProvider.showWarning(l10n.getStringFor(R.string.no_other_variants));
            }
        } else if (item.getType() == SettingsItem.Type.MULTI_VARIANT) {
            dialog = getMultiVariantDialogFragment(item);
        }

        if (dialog != null)
            dialogProvider.show(dialog, item.getKey());
    }

    private BaseDialogFragment getTextDialogFragment(SettingsItem item) {
        return getInputDialogFragment(item);
    }

    private BaseDialogFragment getNumericDialogFragment(SettingsItem item) {
        return getInputDialogFragment(item);
    }

    /**
     * Shared by TEXT and NUMERIC. The empty-input check is on unless the item allows empty values.
     * The field starts with the displayed text, so a NUMERIC setting that is unset starts as "-1".
     * Input goes through ValidateValueListener before ValueChangedListener stores it.
     */
    private BaseDialogFragment getInputDialogFragment(final SettingsItem item) {
        SimpleDialogFragment.Builder builder = DialogFragmentBuilderFactory
            .create(getDialogType(item))
            .setTitle(item.getTitle())
            .makeNegativeButton(l10n.getStringFor(R.string.cancel))
            .makePositiveButton(l10n.getStringFor(R.string.apply))
            .setOnValueChangedListener(new ValueChangedListener(item))
            .setCheckForEmpty(!item.isAllowEmpty())
            .setVisualValue(getSettingsItemText(item));

        builder.setOnValidateValueListener(new ValidateValueListener(item));

        return builder.build();
    }

    /**
     * Percent settings use the seek bar type. They have no empty check and are seeded from
     * getIntBy(key) without a default, unlike the -1 default used for display.
     */
    private BaseDialogFragment getPercentDialogFragment(SettingsItem item) {
        SimpleDialogFragment.Builder builder = DialogFragmentBuilderFactory
            .create(getDialogType(item))
            .setTitle(item.getTitle())
            .makeNegativeButton(l10n.getStringFor(R.string.cancel))
            .makePositiveButton(l10n.getStringFor(R.string.apply))
            .setOnValueChangedListener(new ValueChangedListener(item))
            .setVisualValue(configProvider.getIntBy(item.getKey()));

        builder.setOnValidateValueListener(new ValidateValueListener(item));

        return builder.build();
    }

    /**
     * NUMERIC maps to NUMERIC, PERCENT to SEEK_BAR, VARIANT to ENUM, INFO to INFO and TEXT to
     * NET_ADDRESS; CHECK and MULTI_VARIANT fall through to UNKNOWN.
     */
    private SimpleDialogFragment.DialogType getDialogType(SettingsItem settingsItem) {
        SimpleDialogFragment.DialogType result = SimpleDialogFragment.DialogType.UNKNOWN;

        if (settingsItem.getType() == SettingsItem.Type.NUMERIC) {
            result = SimpleDialogFragment.DialogType.NUMERIC;
        } else if (settingsItem.getType() == SettingsItem.Type.PERCENT) {
            result = SimpleDialogFragment.DialogType.SEEK_BAR;
        } else if (settingsItem.getType() == SettingsItem.Type.VARIANT) {
            result = SimpleDialogFragment.DialogType.ENUM;
        } else if (settingsItem.getType() == SettingsItem.Type.INFO) {
            result = SimpleDialogFragment.DialogType.INFO;
        } else if (settingsItem.getType() == SettingsItem.Type.TEXT) {
            result = SimpleDialogFragment.DialogType.NET_ADDRESS;
        }
        return result;
    }

    /**
     * Read-only display of the stored string with only an OK button and no value listener, so
     * nothing is written back.
     */
    private BaseDialogFragment getInfoDialogFragment(final SettingsItem settingsItem) {
        return DialogFragmentBuilderFactory.create()
            .setTitle(settingsItem.getTitle())
            .makePositiveButton(l10n.getStringFor(R.string.ok))
            .setVisualValue(configProvider.getStringBy(settingsItem.getKey()))
            .build();
    }

    /**
     * The current stored string is passed with the variants to StringsVariantGroup for the initial
     * selection. Tapping any variant plays a notification sound for its value, whatever the
     * setting's key. The cast is needed because the chained setters return the base builder type.
     */
    private BaseDialogFragment getVariantDialogFragment(final SettingsItem settingsItem) {
        String key = settingsItem.getKey();
        String[] variants = getVariantsValuesByKey(key);
        String currentValue = configProvider.getStringBy(key);

        SimpleDialogFragment.Builder dialogBuilder;
        dialogBuilder = new VariantDialogFragment.Builder()
            .setOnItemClickListener(variantItem -> notificationManager
                .playNotificationSound(variantItem.getValueFromString()))
            .setTitle(settingsItem.getTitle())
            .makeNegativeButton(l10n.getStringFor(R.string.cancel))
            .makePositiveButton(l10n.getStringFor(R.string.apply))
            .setVisualValue(
                new StringsVariantGroup(variants, currentValue))
            .setOnValueChangedListener(new VariantValueChangedListener(settingsItem, variants));

        return ((VariantDialogFragment.Builder) dialogBuilder).build();
    }

    @SuppressWarnings("unchecked")
    private BaseDialogFragment getMultiVariantDialogFragment(final SettingsItem settingsItem) {
        List<MultiVariantDialogFragment.VariantItem> variants = settingsItem.getMultiVariants();
        String key = settingsItem.getKey();

        if (key.equals("settingCDMANetworks") ||
                key.equals("settingFileTransferNetwork")) {
            for (MultiVariantDialogFragment.VariantItem item : variants) {
                int currentType = Integer.parseInt(item.getValue());
                if (currentType != -1) {
                    item.setDisplayedName(Converter.getNetworkTypeName(currentType));
                } else {
                    item.setDisplayedName(FILE_TRANSFER_NETWORK_TYPE_WI_FI_NAME);
                }
            }
        }

        String availableNetworkTypes = configProvider.getStringBy(key);
        if (!TextUtils.isEmpty(availableNetworkTypes)) {
            List<String> availableInts =
                    Arrays.asList(availableNetworkTypes.split("\\|"));
            for (MultiVariantDialogFragment.VariantItem item : variants) {
                item.setChecked(availableInts.contains(item.getValue()));
            }
        } else {
            for (MultiVariantDialogFragment.VariantItem item : variants) {
                item.setChecked(false);
            }
        }

        return DialogFragmentBuilderFactory
                .create(SimpleDialogFragment.DialogType.MULTI_CHECK)
                .setTitle(settingsItem.getTitle())
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.apply))
                .setVisualValue(variants)
                .setOnValueChangedListener(new MultiVariantValueChangedListener(settingsItem))
                .build();
    }

    /**
     * Refreshes the settings list views.
     */
    void updateItemLists() {
        settingsAdapter.notifyDataSetChanged();
    }


    /** Shows not visible items. */
    private void showHiddenItems() {
        Map<String, List<SettingsItem>> pages = onlyOkByDependency(fullPages);
        if (!connectivityShowed) pages = withoutConnectivity(pages);
        showPages(pages);
        hiddenShowed = true;
    }

    /**
     * Tries to choose suitable variants list by preference key.
     *
     * @return variants list if need, null - else.
     */
    private String[] getVariantsValuesByKey(String keyPref) {
        String[] result = null;

        if (keyPref.equals("settingLanguage"))
            result = getResources().getStringArray(R.array.languages);
        else if (keyPref.equals("settingLogLevel"))
            result = getResources().getStringArray(R.array.log_level);
        else if (keyPref.equals("settingPhotoFileMaxSize"))
            result = getResources().getStringArray(R.array.file_sizes);
        else if (keyPref.equals("settingNotificationsRingtone"))
            result = getResources().getStringArray(R.array.notification_ringtone);

        return result;
    }

    /**
     * Copies pages in their order and drops the page titled groupName. A page with an empty list
     * is dropped too, since its entry is created only on its first item. A null groupName matches
     * no page. The lists are new, but the SettingsItem objects are shared.
     */
    Map<String, List<SettingsItem>> withoutGroup(String groupName, Map<String, List<SettingsItem>> pages) {
        Map<String, List<SettingsItem>> result =
            new LinkedHashMap<>(pages.size());

        for (String page : pages.keySet()) {
            if (!page.equals(groupName)) {
                for (SettingsItem si : pages.get(page)) {
                    if (result.get(page) == null) {
                        result.put(page, new ArrayList<SettingsItem>());
                    }
                    result.get(page).add(si);
                }
            }
        }

        return result;
    }

    /**
     * Drops the page whose title is the localized connectivity-check name; if that resource is
     * missing, nothing is dropped.
     */
    Map<String, List<SettingsItem>> withoutConnectivity(Map<String, List<SettingsItem>> pages) {
        String connectivityGroupName = getPageKey(R.string.settingPageConnectivityCheck);
        return withoutGroup(connectivityGroupName, pages);
    }

    /**
     * Keeps only visible items, in order; a page with no visible items disappears from the result.
     */
    Map<String, List<SettingsItem>> onlyVisible(Map<String, List<SettingsItem>> pages) {
        Map<String, List<SettingsItem>> result = new LinkedHashMap<>(pages.size());
        for (String page : pages.keySet()) {
            for (SettingsItem si : pages.get(page)) {
                if (si.isVisible()) {
                    if (result.get(page) == null) result.put(page, new ArrayList<SettingsItem>());
                    result.get(page).add(si);
                }
            }
        }
        return result;
    }

    /**
     * Keeps only items whose dependency preference allows them, keeping page and item order; pages
     * left empty are omitted.
     */
    Map<String, List<SettingsItem>> onlyOkByDependency(Map<String, List<SettingsItem>> pages) {
        Map<String, List<SettingsItem>> result =
            new LinkedHashMap<>(pages.size());
        for (String page : pages.keySet()) {
            for (SettingsItem si : pages.get(page)) {
                if (isOkByDependency(si)) {
                    if (result.get(page) == null) {
                        result.put(page, new ArrayList<SettingsItem>());
                    }
                    result.get(page).add(si);
                }
            }
        }
        return result;
    }

    /**
     * An item with no dependency is always kept. Otherwise the boolean preference named by
     * getDependentFrom decides, with true as the default, so a controlling switch that was never
     * stored still lets the item show.
     */
    private boolean isOkByDependency(SettingsItem settingsItem) {
        String dependentFrom = settingsItem.getDependentFrom();
        if (TextUtils.isEmpty(dependentFrom)) {
            return true;
        } else {
            return configProvider.getBoolBy(dependentFrom, true, false);
        }
    }

    /** Item click listener to do operations. */
    private OnSettingsClickListener onItemClickListener =
        new OnSettingsClickListener() {

            // Only the Advanced header matters. When expanded is true, the connectivity group is
            // removed and the flag cleared; when false, it is added and the flag set, so
            // refreshPages and showHiddenItems follow the same state.
            @Override
            public void onGroupHeaderClick(String title, boolean expanded) {
                String advanced = getString(R.string.settingPageAdvanced);
                if (!title.equals(advanced)) return;
                connectivityShowed = !expanded;
                if (expanded) removeConnectivityCheckGroup();
                else addConnectivityCheckGroup();
            }

            // Rebuilds from fullPages with the dependency filter, and the visibility filter unless
            // hidden items are shown, then adds only the connectivity page, with a header and
            // collapsed.
            private void addConnectivityCheckGroup() {
                Map<String, List<SettingsItem>> pages = onlyOkByDependency(fullPages);

                if (!hiddenShowed) pages = onlyVisible(pages);

                addGroup(pages, R.string.settingPageConnectivityCheck, true, false);
            }

            // A missing title resource is logged and nothing is added. A missing or empty page
            // also adds nothing. withHeader chooses the titled or untitled adapter overload.
            private void addGroup(Map<String, List<SettingsItem>> pages, int string, boolean withHeader, boolean expanded) {
                String title = getPageKey(string);
                if (title == null) {
                    log.toError(String.format("Settings page not added to list. Page name for stringResId: %s doesn't found", string));
                    return;
                }

                List<SettingsItem> pageItems = pages.get(title);
                if (pageItems != null && !pageItems.isEmpty()) {
                    if (withHeader) {
                        settingsAdapter.addGroup(title, pageItems, expanded);
                    } else {
                        settingsAdapter.addGroup(pageItems, expanded);
                    }
                }
            }

            // Removes the group by its localized title; a missing resource is logged rather than
            // thrown.
            private void removeConnectivityCheckGroup() {
                try {
                    String title = getString(R.string.settingPageConnectivityCheck);
                    settingsAdapter.removeGroup(title);
                } catch (Resources.NotFoundException e) {
                    log.toError(e);
                }
            }

            @Override
            public void onItemClick(SettingsItem item, int position) {
                log.toInfo(String.format("On item click %s", item.getTitle()));
                boolean changeRuntime = item.isChangeRuntime() || !userProvider.hasLoggedUser();
                if (!changeRuntime) {
                    toastProvider.showWarning(l10n.getStringFor(R.string.warningChangeNotRuntimeSetting));
                    return;
                }

                if (item.getType() == SettingsItem.Type.CHECK) {
                    settingsAdapter.toggleSwitch(position);
                }

                handleItemClick(item);
            }

            @Override
            public void onItemSwitchChanged(SettingsItem item, boolean isChecked) {
                log.toInfo(String.format("Switch check for '%s' changed to %s", item.getTitle(), isChecked));

                handleItemClick(item);
            }

            // Read-only items only show their reason, or the default reason when none is set.
            // CHECK items flip the stored boolean through the proxy, update the item text and
            // rebuild the pages when needRebuild says dependent items may change. All other items
            // open their dialog.
            private void handleItemClick(SettingsItem item) {
                log.toInfo(String.format("Item clicked: %s", item.getKey()));
                if (item.isReadOnly()) {
                    String readOnlyReason = item.getReadOnlyReason();
                    if (TextUtils.isEmpty(readOnlyReason))
                        readOnlyReason = l10n.getStringFor(R.string.setting_item_default_readonly_reason);
                    toastProvider.showWarning(readOnlyReason);
                } else if (item.getType() == SettingsItem.Type.CHECK) {
                    boolean value = configProvider.getBoolBy(item.getKey());
                    value = !value; // toggle value
                    configProvider.putBoolean(item.getKey(), value);
                    item.setValue(String.valueOf(value));
                    if (item.needRebuild()) refreshPages();
                } else {
                    showDialogForSettings(item);
                }
            }


        };

    /**
     * Reads go straight to the wrapped provider, and each put writes the same value twice, once
     * with the user-related flag true and once false. Outside user-related mode the overridden
     * getUserPrefsOrDefault returns the default preferences, which changes any inherited
     * ConfigProviderImpl code that calls it and is not overridden here.
     */
    private static class ConfigProviderForAllProxy extends ConfigProviderImpl {

        private ConfigProvider configProvider;
        private boolean isUserRelatedMode;

        ConfigProviderForAllProxy(ConfigProvider configProvider, boolean isUserRelatedMode) {
            this.configProvider = configProvider;
            this.isUserRelatedMode = isUserRelatedMode;
            log.toDebug(String.format("Init settings config proxy, user related mode = %s", isUserRelatedMode));
        }

        @Override
        protected SharedPreferences getUserPrefsOrDefault() {
            // The mode is fixed at construction, so it follows the fragment's state when the view
            // was created.
            return isUserRelatedMode ? super.getUserPrefsOrDefault() : getDefaultPrefs();
        }

        @Override
        public void setUpDefaultSettings() {
            configProvider.setUpDefaultSettings();
        }

        @Override
        public void setUpUserDefaultSettings() {
            configProvider.setUpUserDefaultSettings();
        }

        @Override
        public int getIntBy(String key) {
            return configProvider.getIntBy(key);
        }

        @Override
        public int getIntBy(String key, int defaultValue) {
            return configProvider.getIntBy(key, defaultValue);
        }

        @Override
        public int getIntBy(String key, int defaultValue, boolean isUserRelated) {
            return configProvider.getIntBy(key, defaultValue, isUserRelated);
        }

        @Override
        public boolean getBoolBy(String key) {
            return configProvider.getBoolBy(key);
        }

        @Override
        public boolean getBoolBy(String key, boolean defaultValue) {
            return configProvider.getBoolBy(key, defaultValue);
        }

        @Override
        public boolean getBoolBy(String key, boolean defaultValue, boolean isUserRelated) {
            return configProvider.getBoolBy(key, defaultValue, isUserRelated);
        }

        @Override
        public String getStringBy(String key) {
            return configProvider.getStringBy(key);
        }

        @Override
        public String getStringBy(String key, boolean isUserRelated) {
            return configProvider.getStringBy(key, isUserRelated);
        }

        @Override
        public long getLongBy(String key) {
            return configProvider.getLongBy(key);
        }

        @Override
        public long getLongBy(String key, long defaultValue) {
            return configProvider.getLongBy(key, defaultValue);
        }

        @Override
        public long getLongBy(String key, long defaultValue, boolean isUserRelated) {
            return configProvider.getLongBy(key, defaultValue, isUserRelated);
        }

        @Override
        public void putLong(String keyPrefs, long value) {
            // Writes with the user-related flag set first, then cleared; the put methods below
            // follow the same pattern.
            configProvider.putLong(keyPrefs, value, true);
            configProvider.putLong(keyPrefs, value, false);
        }

        @Override
        public void putInt(String keyPrefs, int value) {
            configProvider.putInt(keyPrefs, value, true);
            configProvider.putInt(keyPrefs, value, false);
        }

        @Override
        public void putBoolean(String keyPrefs, boolean value) {
            configProvider.putBoolean(keyPrefs, value, true);
            configProvider.putBoolean(keyPrefs, value, false);
        }

        @Override
        public void putString(String keyPrefs, String value) {
            configProvider.putString(keyPrefs, value, true);
            configProvider.putString(keyPrefs, value, false);
        }
    }

    /**
     * One listener per dialog, bound to one item. validationErrorMsg is set only by matchesLimits
     * and keeps the last message it set.
     */
    private class ValidateValueListener
            implements SimpleDialogFragment.OnValidateValueListener {
        SettingsItem si;
        private String validationErrorMsg;

        ValidateValueListener(SettingsItem item) {
            si = item;
        }

        @Override
        public boolean isValueCorrect(Object newValue) {
            // Empty input skips pattern checks only when the item allows empty values. A NUMERIC
            // value is stored as an int, so empty input fails its number check like other text.
            // Types other than TEXT and NUMERIC always pass.
            if (newValue.toString().isEmpty() && si.isAllowEmpty()
                    && si.getType() != SettingsItem.Type.NUMERIC) {
                return true;
            } else if (si.getType() == SettingsItem.Type.TEXT) {
                return matchesPatterns(si, newValue);
            } else if (si.getType() == SettingsItem.Type.NUMERIC) {
                return matchesLimits(si, newValue);
            } else return true;
        }

        @Override
        public String getValidationError() {
            return validationErrorMsg;
        }

        /**
         * Only NUMERIC items get a description: the localized range format filled with min and
         * max, for example 1 and 60.
         */
        @Override
        public String getValidationDescription() {
            if (si.getType() == SettingsItem.Type.NUMERIC) {
                SettingsItem.NumericValidation validation =
                        (SettingsItem.NumericValidation) si.getValidation();
                int min = validation.getMin();
                int max = validation.getMax();
                return String.format(l10n.getStringFor(R.string
                        .dialog_title_format_range_int), min, max);
            }
            return "";
        }

        /**
         * A null pattern list accepts any value, while an empty list accepts none. The value must
         * fully match at least one pattern, and each pattern is compiled again on every check.
         */
        private boolean matchesPatterns(SettingsItem si, Object newValue) {
            List<String> patterns =
                    ((SettingsItem.TextValidation) si.getValidation()).getPatterns();
            if (patterns == null) return true;
            for (String pattern : patterns) {
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(newValue.toString()); // get a matcher object
                if (m.matches()) return true;
            }
            return false;
        }

        /**
         * Bounds are inclusive. With min 1 and max 60: "0" fails with the less-than-min message
         * showing 1, "61" fails with the greater-than-max message showing 60, and "abc" or a value
         * too large for an int fails with the invalid-value message.
         */
        private boolean matchesLimits(SettingsItem si, Object newValue) {
            SettingsItem.NumericValidation validation =
                    (SettingsItem.NumericValidation) si.getValidation();
            int min = validation.getMin();
            int max = validation.getMax();

            int mVal;
            try {
                mVal = Integer.parseInt(newValue.toString());
            } catch (NumberFormatException e) {
                log.toError(e);
                validationErrorMsg = l10n
                        .getStringFor(R.string.error_entered_invalid_value);
                return false;
            }

            if (mVal < min) {
                validationErrorMsg = String
                        .format(l10n.getStringFor(R.string
                            .dialog_error_less_than_min), min);
                return false;
            }

            if (mVal > max) {
                validationErrorMsg = String
                        .format(l10n.getStringFor(R.string
                            .dialog_error_greater_than_max), max);
                return false;
            }

            return true;
        }

    }

    /**
     * Stores the dialog result under the item's key, then refreshes the item and redraws the whole
     * list.
     */
    private class ValueChangedListener
            implements SimpleDialogFragment.OnValueChangedListener {
        SettingsItem mSI;

        ValueChangedListener(SettingsItem e) {
            mSI = e;
        }

        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
            // NUMERIC and PERCENT results are parsed and stored as ints; every other type is
            // stored as its string form.
            if (mSI.getType() == SettingsItem.Type.NUMERIC
                    || mSI.getType() == SettingsItem.Type.PERCENT) {
                configProvider.putInt(mSI.getKey(), Integer.parseInt(newValue.toString()));
            } else {
                configProvider.putString(mSI.getKey(), newValue.toString());
            }

            refreshTitleAndValue(mSI);
            updateItemLists();
        }
    }

    /**
     * Joins the values of checked variants with "|" and strips the trailing separator; for
     * example, checked "1" and "-1" give "1|-1", and none checked gives "". The item is redrawn
     * before any restart prompt.
     */
    private class MultiVariantValueChangedListener
            implements SimpleDialogFragment.OnValueChangedListener {
        SettingsItem mSI;

        MultiVariantValueChangedListener(SettingsItem e) {
            mSI = e;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onValueChanged(Object oldValue, Object newValue) {
            List<MultiVariantDialogFragment.VariantItem> allVariantItems =
                (List<MultiVariantDialogFragment.VariantItem>) newValue;
            StringBuilder result = new StringBuilder();
            for (MultiVariantDialogFragment.VariantItem vi : allVariantItems) {
                if (vi.isChecked()) result.append(vi.getValue()).append("|");
            }

            String resultStr = result.toString();
            if (!TextUtils.isEmpty(resultStr)) {
                resultStr = resultStr.substring(0, resultStr.length() - 1);
            }

            configProvider.putString(mSI.getKey(), resultStr);

            refreshTitleAndValue(mSI);
            updateItemLists();

            // Items that need a reload ask for an app restart instead of applying the change live.
            if (mSI.needReload()) {
                String dialogTitle = l10n.getStringFor(R.string.settings_change_restart_title);

                String dialogMessage = l10n.getStringFor(R.string.settings_change_restart_message);
                getMainView().showRestartAppDialog(dialogTitle, dialogMessage);
            }
        }
    }

    /**
     * newValue is an index into the same variants array the dialog was built from, and the entry
     * text at that index is what gets stored.
     */
    private class VariantValueChangedListener implements SimpleDialogFragment.OnValueChangedListener {
        SettingsItem mSI;
        String[] variants;

        VariantValueChangedListener(SettingsItem e, String[] v) {
            mSI = e;
            variants = v;
        }

        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
            String item = variants[(Integer) newValue];
            configProvider.putString(mSI.getKey(), item);

            refreshTitleAndValue(mSI);
            updateItemLists();

            if (mSI.needReload()) {
                String dialogTitle = l10n.getStringFor(R.string.settings_change_restart_title);

                String dialogMessage = l10n.getStringFor(R.string.settings_change_restart_message);

                // The language setting uses its own restart message; every other reload item uses
                // the generic one.
                if ("settingLanguage".equals(mSI.getKey())) {
                    dialogMessage = l10n.getStringFor(R.string.settings_change_restart_message_language);
                }

                getMainView().showRestartAppDialog(dialogTitle, dialogMessage);
            } else if (mSI.getKey().equals("settingLogLevel")) {
                switchLogLevel((Integer) newValue);
            }
        }

        /**
         * Indices 0 to 3 select NONE, TRACE, DEBUG and INFO; any other index leaves the level
         * unchanged. Each confirmation is logged at the level just set, except NONE, which logs a
         * warning.
         */
        private void switchLogLevel(Integer level) {
            switch (level) {
                case 0:
                    LoggerFactory.switchLogLevel(LogLevel.NONE);
                    log.toWarn("Switched log level to NONE");
                    break;
                case 1:
                    LoggerFactory.switchLogLevel(LogLevel.TRACE);
                    log.toTrace("Switched log level to TRACE");
                    break;
                case 2:
                    LoggerFactory.switchLogLevel(LogLevel.DEBUG);
                    log.toDebug("Switched log level to DEBUG");
                    break;
                case 3:
                    LoggerFactory.switchLogLevel(LogLevel.INFO);
                    log.toInfo("Switched log level to INFO");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs in three phases: the constructor on the calling thread, doInBackground off it, and
     * onCompleted after it. The constructor replaces fullPages and hides the list before loading
     * starts.
     */
    private class SettingsLoader extends ProgressTaskDialog {
        SettingsParser xPathParser;
        String firstPageKey;

        public SettingsLoader(String progressString) {
            super(progressString);
            xPathParser = DependencyInjector.getInstance(SettingsParser.class);
            fullPages = new LinkedHashMap<>();
            log.toTrace("Settings: make settings list invisible");
            ViewUtils.setVisible(recyclerView, false);
        }

        @Override
        protected void doInBackground() throws StatusException {
            try {
                List<String> pagesKeys = xPathParser.getSettingsPages(true);
                firstPageKey = pagesKeys.get(0);
                for (String pageKey : pagesKeys) {
                    List<SettingsItem> settingItems =
                            xPathParser.getSettingsItems(pageKey);
                    String pageTitle = l10n.getStringFor(pageKey);
                    fullPages.put(pageTitle, settingItems);
                }

                // Add a dummy item to the first page for id display
                SettingsItem IMEI_ID =
                        new SettingsItem("unique_id", SettingsItem.Type.INFO,
                                false, true);
                // Looks up the first page by the same localized title the loop used as its key.
                String title = l10n.getStringFor(firstPageKey);
                fullPages.get(title).add(IMEI_ID);
            } catch (IOException | XPathExpressionException e) {
                log.toError(e);
            }
        }

        /**
         * Every loaded item gets its read-only rule and display text before filtering, so hidden
         * and connectivity items already have values when shown later. Initial filters drop
         * connectivity, then unmet dependencies, then invisible items. The menu is refreshed, and
         * the title-click trigger is installed only outside user-related mode.
         */
        @Override
        public void onCompleted() {
            for (String pageTitle : fullPages.keySet())
                addAdditionalData(fullPages.get(pageTitle));

            Map<String, List<SettingsItem>> pages = withoutConnectivity(fullPages);
            pages = onlyOkByDependency(pages);
            pages = onlyVisible(pages);
            showPages(pages);

            getMainView().invalidateActionbarMenu();
            if (!isUserRelatedMode())
                getMainView().setActionBarTitleClickListener(new ActionBarTitleClickListener());
        }

        private void addAdditionalData(List<SettingsItem> items) {
            for (SettingsItem item : items) {
                updateReadOnlyRule(item);
                refreshTitleAndValue(item);
            }
        }

        /**
         * The quick-search keys are read-only unless ConfigHelper allows the change, and they
         * always get the not-allowed reason, which is shown only while read-only. Pinned
         * certificates are always read-only with no reason set, so the default reason is shown.
         */
        private void updateReadOnlyRule(SettingsItem item) {
            String key = item.getKey();

            if (key.equals("settingQuickSearchInputDelay") || key.equals("settingQuickSearchCharsNumber")) {
                item.setReadOnly(!ConfigHelper.isAllowedToChangeQuickSearchSettings());
                item.setReadOnlyReason(l10n.getStringFor(R.string.setting_item_change_not_allowed));
            }

            if (key.equals("settingPinnedCertificates")) {
                item.setReadOnly(true);
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * When user clicks 20 times on the action bar title -
     * the 'show hidden' menu item becomes available
     */
    private class ActionBarTitleClickListener implements View.OnClickListener {
        /**
         * Counts clicks per listener instance. Only the 20th click matches, so later clicks do not
         * arm the one-shot menu entry again.
         */
        private int titleClickedCount;

        @Override
        public void onClick(View v) {
            if (++titleClickedCount == 20) {
                showHiddenAllowed = true;

                getMainView().invalidateActionbarMenu();
            }
        }
    }

}
