/*
 * Lists a ticket's attachment files, passed in the arguments under KEY_FILES, and opens or
 * downloads one when it is tapped. onViewCreated sorts the list and binds FileListAdapter and
 * ItemClickListener. Each row shows the file name, its date and a marker when StorageManager
 * already holds the file. A tap opens the file with an ACTION_VIEW intent when it is stored and no
 * longer queued in the downloader. Otherwise a dialog offers to enqueue a download from the
 * default host of MultiServerProvider.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.model.TicketAttachmentFile;
import com.lanberix.streamline.domain.download.DownloadRequest;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Fragment with list of all ticket's files .
 * </p>
 */
public class TicketAttachmentsFragment extends AboveFragment {
    /**
     * The caller must put a parcelable ArrayList of TicketAttachmentFile under this key, because
     * onViewCreated reads and sorts it unconditionally.
     */
    public static final String KEY_FILES = "files";
    @Dependency(type = NetworkManagerImpl.class) protected NetworkManager networkManager;
    @Dependency(type = StorageManagerImpl.class) protected StorageManager storageManager;
    @Dependency(type = MultiServerProviderImpl.class) protected MultiServerProvider serverProvider;

    /**
     * Sorted in place in onViewCreated. FileListAdapter reads it directly, so it also sets the
     * display order.
     */
    protected List<TicketAttachmentFile> files;
    protected ListView listView;

    public TicketAttachmentsFragment() {
        super(TicketAttachmentsFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.fragment_ticket_attachments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ticket_attachments_fragment, container, false);
        listView = ViewUtils.getListView(v, R.id.listView);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        files = getArguments().getParcelableArrayList(KEY_FILES);
        // Sorting with BY_DATE and then reversing lists the files in the opposite of that
        // comparator's order.
        Collections.sort(files, TicketAttachmentFile.BY_DATE);
        Collections.reverse(files);

        listView.setAdapter(new FileListAdapter());
        listView.setOnItemClickListener(new ItemClickListener());
    }

    protected void openAttachment(TicketAttachmentFile ticketAttachmentFile) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        // The extension is the text after the last dot, lower-cased with Locale.ROOT so that
        // matching does not depend on the device locale. For example "Report.PDF" gives "pdf". A
        // name without a dot uses the whole name as the extension, and a lookup that finds no type
        // leaves mimeType null.
        final String[] split = ticketAttachmentFile.name.split("\\.");
        String extension = split[split.length - 1].toLowerCase(Locale.ROOT);
        String mimeType = myMime.getMimeTypeFromExtension(extension);
        // The local copy is looked up by attachment name, the same key that isFileExist checks,
        // and wrapped in a Uri that another app can be granted access to.
        Uri data = FileHelper.uriFromFile(getActivity(), storageManager.getFile(ticketAttachmentFile.name));
        newIntent.setDataAndType(data, mimeType);
        // Grants the viewing app read access to the Uri, which it could not otherwise open.
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(newIntent);
        } catch (ActivityNotFoundException e) { // if user doesn't have an application to view the file, notify them about it
            // Reached when no installed app handles the resolved type, for example an extension
            // the MIME map does not know.
            toastProvider.showError("No handler for this type of file.");
        }
    }

    class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the ListView's id argument does not tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TicketAttachmentFile file = files.get(position);

            // inflate this item using the template
            View v = View.inflate(getActivity(), R.layout.file_attachment_item, null);

            ((TextView) v.findViewById(R.id.fileName)).setText(file.name);

            // Day/month/year followed by 24-hour time, using the default locale.
            final String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(file.date);
            ((TextView) v.findViewById(R.id.date)).setText(date);

            // Storage is queried for every row each time it is drawn, so the saved marker follows
            // downloads that finished since the last redraw.
            boolean isSaved = storageManager.isFileExist(file.name);
            ViewUtils.setVisible(v.findViewById(R.id.imgAlreadySave), isSaved);

            return v;
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
            // The item is taken from the adapter so that the position maps into the sorted list.
            TicketAttachmentFile attachment = (TicketAttachmentFile) listView.getAdapter().getItem(position);
            final String fileName = attachment.name;
            if (isFileExistAndDownloadedFully(fileName)) {
                openAttachment(attachment);
            } else {
                onFileNotExist(attachment);
            }
        }

        /**
         * Both conditions are needed. A file that is present but still queued, such as a partial
         * download, returns false and leads to the download dialog instead of being opened.
         */
        private boolean isFileExistAndDownloadedFully(String fileName) {
            if (!storageManager.isFileExist(fileName)) return false;

            UseCaseProvider provider = DependencyInjector.getInstance(UseCaseProvider.class);
            return !provider.getDownloader().isEnqueuedBlocking(serverProvider.getDefaultHost(), fileName);
        }


        void onFileNotExist(final TicketAttachmentFile ticketAttachment) {
            final String fileName = ticketAttachment.name;
            SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                    .setTitle("File not found")
                    .setVisualValue(fileName + " has not yet been downloaded to your device - download now?")
                    .makeNegativeButton("No")
                    .makePositiveButton("Yes")
                    .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                        @Override
                        public void onPositiveClick() {
                            final String server = serverProvider.getDefaultHost();
                            final String urlToFile = ticketAttachment.url;
                            // The full download URL joins the default host with the attachment's
                            // own url.
                            String fullPath = NetworkHelper.makeUrl(server, urlToFile);

                            UseCaseProvider provider = DependencyInjector.getInstance(UseCaseProvider.class);
                            String note = "Streamline TT attachment";
                            // The download is saved under the attachment name as an ORIGINAL file,
                            // which is the name that isFileExist and openAttachment later use.
                            provider.getDownloader().enqueue(new DownloadRequest(server, fullPath, fileName, note,
                                    storageManager.getFile(fileName, StorageManager.FileType.ORIGINAL), true, true));
                        }

                        @Override
                        public void onNegativeClick() {

                        }

                        @Override public void onClearClick() {}
                    })
                    .build();
            // The string is the tag the dialog is shown under.
            dialogProvider.show(dialog, "ticket attachment not exist");
        }

    }
}
