/*
 * Shows download progress for the tiles of one MapCacheItem. The constructor registers the dialog
 * with MapCacheProvider under the item's id. After that, each download callback either updates the
 * progress message or, once all tiles are in, dismisses the dialog. A download error dismisses the
 * dialog and shows an error toast. Cancelling by the user unregisters the dialog and shows an info
 * toast if the download is incomplete. The listener is removed on completion, on error and on
 * cancel.
 */
package com.lanberix.streamline.ui.dialog;

import android.content.DialogInterface;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.MapCacheProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.provider.MapCacheProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.entity.MapCacheItem;

public class MapCacheDownloadingDialog extends ProgressDialogFragment implements MapCacheProvider.TilesListener {

    protected MapCacheItem item;

    protected MapCacheProvider mapCacheProvider;

    public MapCacheDownloadingDialog(MapCacheItem item) {
        super();

        this.item = item;

        mapCacheProvider = DependencyInjector.getInstance(MapCacheProviderImpl.class);
        // Registration happens before the dialog is shown, so callbacks can arrive while it is not
        // yet attached; onTilesDownloaded checks isAdded for this.
        mapCacheProvider.setTilesListener(item.getId(), this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mapCacheProvider.removeTilesListener(item.getId());

        // Uses the dialog's own copy of the item, which onTilesDownloaded updates. For example, 40
        // of 100 tiles triggers the info toast, while 100 of 100 does not.
        if (item.getTilesDownloaded() < item.getTilesCount()) {
            ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);

            String title = l10n.getStringFor(R.string.cached_areas);
            String message = l10n.getStringFor(R.string.map_cache_dialog_cancel_message);
            toastProvider.showInfo(title, message);
        }
    }

    @Override
    public void onTilesDownloaded(MapCacheItem item, int downloadedTilesCount) {
        // Ignores updates for other cache items.
        if (item.getId() != this.item.getId()) {
            return;
        }

        // While the dialog is detached, the UI is not touched. The listener is removed only once
        // the count reaches the total.
        if (!isAdded()) {
            if (downloadedTilesCount >= item.getTilesCount()) {
                mapCacheProvider.removeTilesListener(this.item.getId());
            }
            return;
        }

        // Completion means downloaded tiles are greater than or equal to the total; for example,
        // 100 of 100 closes the dialog and unregisters it.
        if (downloadedTilesCount >= item.getTilesCount()) {
            dismiss();
            mapCacheProvider.removeTilesListener(this.item.getId());

            return;
        }

        // Copies the new state into the dialog's item, lets the provider prepare
        // progressDialogInfo, and then shows that text as the message.
        this.item.updateDownloadingState(item);
        mapCacheProvider.prepareItemForProgress(this.item);

        updateMessage(this.item.progressDialogInfo);
    }

    @Override
    public void onTilesDownloadError(MapCacheItem item) {
        // The listener is removed whether or not the dialog is attached; the error toast appears
        // only when it is attached.
        if (!isAdded()) {
            mapCacheProvider.removeTilesListener(item.getId());
            return;
        }
        dismiss();
        mapCacheProvider.removeTilesListener(item.getId());

        String title = l10n.getStringFor(R.string.cached_areas);
        String message = l10n.getStringFor(R.string.map_cache_dialog_failed_downloading_message);
        toastProvider.showError(title, message);
    }
}
