/*
 * Runnable that writes diagnostic data to the trace log: first the device build fields, then, for
 * each available host, every locally stored custom object and its related resources as JSON. Each
 * run calls init first, which fetches all providers from the dependency injector and creates the
 * date format; print and its helpers rely on those fields being set. For each host, output is
 * limited to once per day per user login and host, using a date stored in the config provider
 * under a per-host key, unless forcePrint is set. Failures for a single custom object or a single
 * resource section are logged and do not stop the rest. A failure outside those blocks is logged
 * by run and ends that run.
 */
package com.lanberix.streamline.core.controller.task;

import android.os.Build;
import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomActionProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl;
import com.lanberix.streamline.co.providers.CustomFilterProvider;
import com.lanberix.streamline.co.providers.CustomFormProvider;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomUIRuleProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrintBaseClientInfoTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(PrintBaseClientInfoTask.class);

    /**
     * Uses the yyyy-MM-dd pattern both to store and to parse the last print date, so only the
     * calendar day is kept; it is created again on each run in init.
     */
    private SimpleDateFormat dateFormat;

    private MultiServerProvider serverProvider;
    private COProvider coProvider;
    private CustomResourceProvider<CustomView> viewProvider;
    private CustomResourceProvider<CustomForm> formProvider;
    private CustomResourceProvider<CustomLayout> layoutProvider;
    private CustomResourceProvider<CustomAction> actionProvider;
    private CustomResourceProvider<CustomPermission> permissionProvider;
    private CustomFilterProvider filterProvider;
    private CustomResourceProvider<CustomUIRule> uiRuleProvider;
    private CustomResourceProvider<Appearance> appearancesProvider;
    private CustomObjectPrivilegeProvider privilegeProvider;
    private ConfigProvider configProvider;
    private UserProvider userProvider;

    /**
     * When true, the once-per-day check is skipped and metadata is printed for every host on every
     * run.
     */
    private boolean forcePrint;

    /**
     * Defaults to normal behaviour, where printing is limited to once a day.
     */
    public PrintBaseClientInfoTask() {
        this(false);
    }

    public PrintBaseClientInfoTask(boolean forcePrint) {
        this.forcePrint = forcePrint;
    }

    @Override
    public void run() {
        // init is outside the try, so an injector failure escapes run instead of being logged;
        // print needs the fields set here.
        init();
        try {
            print();
        } catch (Exception e) {
            log.toError(e);
        }
    }

    private void init() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        serverProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
        actionProvider = DependencyInjector.getInstance(CustomActionProvider.class);
        layoutProvider = DependencyInjector.getInstance(CustomLayoutProvider.class);
        configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
        formProvider = DependencyInjector.getInstance(CustomFormProvider.class);
        permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider.class);
        filterProvider = DependencyInjector.getInstance(CustomFilterProvider.class);
        uiRuleProvider = DependencyInjector.getInstance(CustomUIRuleProvider.class);
        appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl.class);
        userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
    }

    private void print() {
        printDeviceInfo();
        printCOMeta();
    }

    /**
     * Reads static android.os.Build fields only, so this part does not depend on any provider.
     */
    private void printDeviceInfo() {
        log.toTrace(String.format("Build MODEL: %s", Build.MODEL));
        log.toTrace(String.format("Build Manufacture: %s", Build.MANUFACTURER));
        log.toTrace(String.format("Build brand: %s", Build.BRAND));
        log.toTrace(String.format("Build type: %s", Build.TYPE));
        log.toTrace(String.format("Build BOARD: %s", Build.BOARD));
        log.toTrace(String.format("Build brand: %s", Build.BRAND));
        log.toTrace(String.format("Build Android Version: %s", Build.VERSION.RELEASE));
    }

    private void printCOMeta() {
        for (String host : serverProvider.getAllAvailableHosts()) {
            // With forcePrint set, the check short-circuits, so the config value is not even read.
            if (!forcePrint && coMetaAlreadyPrintedToday(host)) {
                log.toTrace(String.format("CO meta already printed today for %s", host));
            } else {
                // This call is outside the per-object try; if it throws, the exception reaches
                // run, the remaining hosts are skipped and this host is not marked as printed.
                List<CustomObject> coList = coProvider.getLocalCOList(host);
                for (CustomObject co : coList) {
                    // The try is per custom object, so one object that fails to serialize does not
                    // stop the others or the marking below.
                    try {
                        log.toTrace(String.format(Locale.US, "CO meta for %d %s %s: %s", co.getId(), co.getAlias(), host, Converter.toJSON(co, true)));

                        // Each section helper catches its own exceptions, so a failing section
                        // does not skip the sections after it.
                        printPrivilege(host, co);

                        printPermissions(host, co);

                        printActions(host, co);

                        printViews(host, co);

                        printLayouts(host, co);

                        printForms(host, co);

                        printFilters(host, co);

                        printUIRules(host, co);

                        printAppearances(host, co);
                    } catch (Exception ex) {
                        log.toError(ex);
                    }
                }

                // Runs even when the list is empty or some objects failed, so the next non-forced
                // run on the same day skips this host.
                markCOMetaPrinted(host);
            }
        }
    }

    /**
     * Stores today's date, formatted by dateFormat, under the same key and with the same false
     * flag that coMetaAlreadyPrintedToday reads.
     */
    private void markCOMetaPrinted(String host) {
        String key = getMetaPrintedConfigKey(host);

        configProvider.putString(key, dateFormat.format(Calendar.getInstance().getTime()), false);
    }

    /**
     * Builds the key from login and host, e.g. login u1 on host h1 gives co_meta_printed_u1_h1;
     * with no current user, every such run for a host shares the key with login unknown.
     */
    private String getMetaPrintedConfigKey(String host) {
        User user = userProvider.getCurrentUser(host);
        return String.format("co_meta_printed_%s_%s", user != null ? user.getLogin() : "unknown", host);
    }

    /**
     * Returns true only when the stored date falls on the same day as now. A missing or empty
     * value gives false, and so does a value that cannot be parsed, which is logged; in both cases
     * printing happens again.
     */
    private boolean coMetaAlreadyPrintedToday(String host) {
        String key = getMetaPrintedConfigKey(host);

        String lastPrintedDateStr = configProvider.getStringBy(key, false);

        if (TextUtils.isEmpty(lastPrintedDateStr)) {
            return false;
        } else {
            try {
                // Parsing yyyy-MM-dd gives the start of that day, so the comparison depends only
                // on the day and not on the time of the last print.
                Date lastPrintedDate = dateFormat.parse(lastPrintedDateStr);
                if (DateUtils.isSameDay(lastPrintedDate, Calendar.getInstance().getTime())) {
                    return true;
                } else {
                    return false;
                }

            } catch (ParseException e) {
                log.toError(e);
                return false;
            }
        }
    }

    /**
     * Unlike the other sections, the privilege is put in the log through string formatting rather
     * than Converter.toJSON.
     */
    private void printPrivilege(String host, CustomObject co) {
        try {
            // Every section helper returns without logging when there is no approved logged user,
            // while the custom object itself was already logged by the caller.
            if (!userProvider.hasApprovedLoggedUser()) {
                return;
            }

            log.toTrace(String.format(Locale.US, "CO meta privilege for %d %s %s: %s", co.getId(), co.getAlias(), host, privilegeProvider.getPrivilegeForCO(host, co.getId())));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Same guard and catch as printPrivilege; the permissions for this host and custom object id
     * are serialized to JSON.
     */
    private void printPermissions(String host, CustomObject co) {
        try {
            if (!userProvider.hasApprovedLoggedUser()) {
                return;
            }
            log.toTrace(String.format(Locale.US, "CO meta permissions for %d %s %s: %s", co.getId(), co.getAlias(), host, Converter.toJSON(permissionProvider.getResources(host, co.getId()), true)));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Actions are looked up by host and custom object id, like each resource section below.
     */
    private void printActions(String host, CustomObject co) {
        try {
            if (!userProvider.hasApprovedLoggedUser()) {
                return;
            }
            log.toTrace(String.format(Locale.US, "CO meta actions for %d %s %s: %s", co.getId(), co.getAlias(), host, Converter.toJSON(actionProvider.getResources(host, co.getId()), true)));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Views come from the view provider by host and custom object id; an error is logged and the
     * next section still runs.
     */
    private void printViews(String host, CustomObject co) {
        try {
            if (!userProvider.hasApprovedLoggedUser()) {
                return;
            }
            log.toTrace(String.format(Locale.US, "CO meta views for %d %s %s: %s", co.getId(), co.getAlias(), host, Converter.toJSON(viewProvider.getResources(host, co.getId()), true)));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Layouts use the same guard, lookup and error handling as the other sections.
     */
    private void printLayouts(String host, CustomObject co) {
        try {
            if (!userProvider.hasApprovedLoggedUser()) {
                return;
            }
            log.toTrace(String.format(Locale.US, "CO meta layouts for %d %s %s: %s", co.getId(), co.getAlias(), host, Converter.toJSON(layoutProvider.getResources(host, co.getId()), true)));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Forms are fetched and serialized only for an approved logged user.
     */
    private void printForms(String host, CustomObject co) {
        try {
            if (!userProvider.hasApprovedLoggedUser()) {
                return;
            }

            log.toTrace(String.format(Locale.US, "CO meta forms for %d %s %s: %s", co.getId(), co.getAlias(), host, Converter.toJSON(formProvider.getResources(host, co.getId()), true)));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Filters come from a CustomFilterProvider rather than a typed CustomResourceProvider but are
     * looked up the same way.
     */
    private void printFilters(String host, CustomObject co) {
        try {
            if (!userProvider.hasApprovedLoggedUser()) {
                return;
            }
            log.toTrace(String.format(Locale.US, "CO meta filters for %d %s %s: %s", co.getId(), co.getAlias(), host, Converter.toJSON(filterProvider.getResources(host, co.getId()), true)));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * UI rules follow the same pattern; any exception stays inside this helper.
     */
    private void printUIRules(String host, CustomObject co) {
        try {
            if (!userProvider.hasApprovedLoggedUser()) {
                return;
            }
            log.toTrace(String.format(Locale.US, "CO meta ui rules for %d %s %s: %s", co.getId(), co.getAlias(), host, Converter.toJSON(uiRuleProvider.getResources(host, co.getId()), true)));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Appearances are printed last for each custom object; after this the caller moves to the next
     * object.
     */
    private void printAppearances(String host, CustomObject co) {
        try {
            if (!userProvider.hasApprovedLoggedUser()) {
                return;
            }
            log.toTrace(String.format(Locale.US, "CO meta appearances for %d %s %s: %s", co.getId(), co.getAlias(), host, Converter.toJSON(appearancesProvider.getResources(host, co.getId()), true)));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }
}
