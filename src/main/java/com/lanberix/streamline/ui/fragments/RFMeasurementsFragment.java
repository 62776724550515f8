/*
 * Shows the device's current radio readings as a table that refreshes on a timer. On each refresh,
 * which TableInformationFragment schedules, it rebuilds one expandable card for the latest
 * position from PositionsRepository and one card for each registered cell that TelephonyManager
 * reports. The refresh interval is read from configuration in onCreateView, before the base class
 * builds the view and starts the refresh chain. The longitude and latitude rows share a click
 * listener that copies the current pair to the clipboard through DeviceManager and confirms with a
 * toast.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.ui.widget.ExpandableView;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RFMeasurementsFragment extends TableInformationFragment {
    /**
     * Configuration key for the refresh interval, in seconds; onCreateView converts it to
     * milliseconds.
     */
    private static final String KEY_RF_UPDATE_TIME = "settingRFUpdateTime";

    @Dependency(type = ConfigProviderImpl.class) private ConfigProvider configProvider;
    /**
     * Used both for the clipboard copy and for the network type shown on every cell card.
     */
    @Dependency(type = DeviceManagerImpl.class) DeviceManager deviceManager;

    private PositionsRepository positionsRepository;
    /**
     * These hold the value TextViews built by the most recent updateTable, which reassigns them on
     * each refresh, so the click listener always reads the values currently on screen.
     */
    protected TextView latitude;
    protected TextView longitude;

    public RFMeasurementsFragment() {
        // DEFAULT_UPDATE_PERIOD is only a starting value; onCreateView replaces it with the
        // configured interval before any update is posted.
        super(RFMeasurementsFragment.class, DEFAULT_UPDATE_PERIOD);
        RepositoryProvider repositoryProvider = DependencyInjector.getInstance(RepositoryProvider.class);
        positionsRepository = repositoryProvider.getPositionsRepository();
    }

    @Override public String getTitle() { return l10n.getStringFor(R.string.rf_measurements); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Seconds become milliseconds, so a setting of 15 gives 15000. A setting of 0 gives 0, and
        // UpdateAction then runs once without rescheduling. This must run before
        // super.onCreateView so that the chain started later uses the configured period.
        updatePeriod = (int) TimeUnit.SECONDS.toMillis(configProvider.getIntBy(KEY_RF_UPDATE_TIME));
        return super.onCreateView(inflater, container, bundle);
    }

    @Override protected void updateTable() {
        log.toInfo("Update table content");
        // Each refresh rebuilds every card, so the table is emptied first to keep rows from piling
        // up on each timer tick.
        clearTable();
        LinearLayout contentLayout = makeEmptyVerticalLayout();
        Position position = positionsRepository.getActualPosition();

        View v;
        v = makeRowView(l10n.getStringFor(R.string.rssi), position.getRssi());
        contentLayout.addView(v);
        v = makeRowView(l10n.getStringFor(R.string.longitude), position.getLongitude());
        longitude = (TextView) v.findViewById(R.id.value);
        addLocationClickListener(v);
        contentLayout.addView(v);
        v = makeRowView(l10n.getStringFor(R.string.latitude), position.getLatitude());
        latitude = (TextView) v.findViewById(R.id.value);
        addLocationClickListener(v);
        contentLayout.addView(v);
        // Altitude is the last row of the card, so its divider is hidden.
        v = makeRowView(l10n.getStringFor(R.string.altitude), position.getAltitude(), false);
        contentLayout.addView(v);

        View title = makeRowView(l10n.getStringFor(R.string.cell_id), position.getCell(), false);
        // The header row's key is tinted grey to set the collapsed title apart from the detail
        // rows inside the card.
        ViewUtils.getTextView(title, R.id.key).setTextColor(getResources().getColor(R.color.grey_light));
        ExpandableView expandableView = new ExpandableView(getActivity(), title, contentLayout, ExpandableView.Type.ROUNDED);
        addBottomMargin(expandableView);

        addToContent(expandableView);

        // Only cells the device reports as registered get a card; unregistered entries in the list
        // are skipped.
        List<CellInfo> nearCGIList = getNearCGI();
        for (CellInfo cell : nearCGIList) {
            if (cell.isRegistered()) {
                v = makeNeighbourCell(cell);
                addToContent(v);
            }
        }
    }

    private List<CellInfo> getNearCGI() {
        // Without location permission no cell list is requested, and the empty result adds no
        // cards.
        if (!PermissionHelper.INSTANCE.accessLocationPermissionsGranted(getActivity())) {
            log.toError("Access to location is not granted");
            return Collections.emptyList();
        }

        // Returns no cells when the fragment is not attached to an activity.
        if (!isAdded()) return Collections.emptyList();

        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> list = tm.getAllCellInfo();
        // getAllCellInfo can return null; that case is treated the same as no cells.
        if (list == null) return Collections.emptyList();

        log.toTrace(String.format("Received %d neighboring cells", list.size()));
        return list;
    }

    /**
     * Full-width container that wraps its height, used as the body of each expandable card.
     */
    protected LinearLayout makeEmptyVerticalLayout() {
        LinearLayout contentLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(params);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        return contentLayout;
    }

    protected void addBottomMargin(LinearLayout linearLayout) {
        // Keeps any layout params already set and only changes the bottom margin. If none are set,
        // it creates full-width, wrap-height params, so cards stacked in the table are spaced by
        // padding_base.
        ActionMenuView.LayoutParams params = (ActionMenuView.LayoutParams) linearLayout.getLayoutParams();
        if (params == null) {
            params = new ActionMenuView.LayoutParams(ActionMenuView.LayoutParams.MATCH_PARENT, ActionMenuView.LayoutParams.WRAP_CONTENT);
        }
        params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.padding_base);
        linearLayout.setLayoutParams(params);
    }

    protected void addLocationClickListener(View v){
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always produces latitude then longitude, such as "51.5, -0.12", whichever of the
                // two rows was tapped.
                String clipBoardString = String.format("%s, %s", latitude.getText().toString(), longitude.getText().toString());

                deviceManager.copyToClipboard(clipBoardString);

                toastProvider.showInfo(l10n.getStringFor(R.string.location_to_clipboard_message));
            }
        });
    }

    protected View makeNeighbourCell(CellInfo cellInfo) {
        LinearLayout contentLayout = makeEmptyVerticalLayout();
        View v;
        v = makeRowView(l10n.getStringFor(R.string.rssi), CellInfoHelper.INSTANCE.getCellSignalStrength(cellInfo));
        contentLayout.addView(v);
        int lac = CellInfoHelper.INSTANCE.getLac(cellInfo);
        // The helper's Integer.MAX_VALUE result means no value, and in that case the LAC row is
        // left out. The PSC row below follows the same rule.
        if (lac != Integer.MAX_VALUE) {
            v = makeRowView(l10n.getStringFor(R.string.lac), lac);
            contentLayout.addView(v);

        }
        int psc = CellInfoHelper.INSTANCE.getPsc(cellInfo);
        if (psc != Integer.MAX_VALUE) {
            v = makeRowView(l10n.getStringFor(R.string.psc), psc);
            contentLayout.addView(v);
        }

        // The network type comes from deviceManager rather than from cellInfo, so every cell card
        // shows the same value.
        v = makeRowView(l10n.getStringFor(R.string.network_type), deviceManager.getNetworkType(), false);
        contentLayout.addView(v);
        // The card header shows the cell's CID, with its key tinted grey like the header of the
        // position card.
        View title = makeRowView(l10n.getStringFor(R.string.neighbouring_cell_id),
                CellInfoHelper.INSTANCE.getCid(cellInfo), false);
        ViewUtils.getTextView(title, R.id.key).setTextColor(getResources().getColor(R.color.grey_light));

        ExpandableView expandableView = new ExpandableView(getActivity(), title, contentLayout, ExpandableView.Type.ROUNDED);
        addBottomMargin(expandableView);
        return expandableView;
    }
}
