package com.lanberix.streamline.co.ui.fragments.form;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.gallery.Gallery;
import com.lanberix.gallery.Mode;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessor;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.MediaFileDescriptorProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomFieldsFragment extends AboveFragment implements LanberixEventSubscriber, CustomFormView,
                                                                   BurgerButtonClickListener, ToolbarActionClickListener
{
    /**
     * FORM_LOAD is used when the form is first built, and FORM_CHANGE after its attachments
     * change.
     */
    protected enum AdjustCustomFormAction
    {
        FORM_LOAD,
        FORM_CHANGE,
        NONE
    }

    protected boolean canAttachOffline = true;
    protected CustomInstance instance;
    protected CustomObject object;
    protected JSEnvironment baseJSEnvironment;
    protected PreSaveCondition preSaveCondition;
    protected int lastFieldForShowAttachments;

    protected CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    protected CustomPermissionProvider permissionProvider;
    protected StorageManager storageManager;
    protected MediaFileDescriptorProvider mediaFileDescriptorProvider;
    protected PresaveManager preSaveManager;
    protected CustomAttachmentsProcessor attachmentsProcessor;
    protected FileHelper fileHelper;

    final class ShowFileFieldValueTask extends ProgressTaskDialog
    {
        private Gallery.Builder builder;
        private CField field;
        private boolean isReadOnly;

        public ShowFileFieldValueTask( CField field, boolean isReadOnly )
        {
            this.field = field;
            this.isReadOnly = isReadOnly;
        }

        @Override
        protected void doInBackground() throws StatusException
        {
            if( !permissionProvider.canViewAttachment( baseJSEnvironment, getServer(), getCO() ) )
            {
                return;
            }
            builder = new Gallery.Builder( getServer(), CustomFieldsFragment.this.getActivity(), Mode.PHOTO )
                    .asSignature( false )
                    .withFileNamePrefix( getFileNamePrefix( field ) )
                    .canEdit( !isReadOnly && permissionProvider.canEditAttachment( baseJSEnvironment, getServer(), getCO() ) )
                    .canDelete( !isReadOnly && permissionProvider.canDeleteAttachment( baseJSEnvironment, getServer(), getCO() ) )
                    .canCreate( !isReadOnly && permissionProvider.canCreatePhoto( baseJSEnvironment, getServer(), object.getId() ) )
                    .withItemsLimit( 1 );

            ArrayList<CustomAttachment> attachments = instance.getAttachments();
            for( CustomAttachment attachment : attachments )
            {
                // Attachments with no field id are skipped before the id comparison. Only the
                // attachment whose file name is the field's value is shown.
                if( attachment.fieldId != null && attachment.fieldId == field.getId() && attachment.getFileName().equals( field.getValue() ) )
                {
                    String fileName = attachment.getFileName();
                    boolean isFull = storageManager.fileExists( fileName, StorageManager.FileType.ORIGINAL );

                    // Restore the original file from its compressed copy when only that one is present
                    if( !isFull && storageManager.fileExists( fileName, StorageManager.FileType.COMPRESSED_MEDIA ) )
                    {
                        try
                        {
                            // The target file is created before the copy. If the copy fails,
                            // isFull stays false and the item is shown from the compressed copy.
                            storageManager.createFile( fileName );
                            File fileFrom = storageManager.getFile( fileName, StorageManager.FileType.COMPRESSED_MEDIA );
                            File fileTo = storageManager.getFile( fileName );
                            storageManager.copy( fileFrom, fileTo );
                            isFull = true;
                        }
                        catch( IOException | StorageManager.NotEnoughFreeSpaceException e )
                        {
                            log.toError( e );
                        }
                    }
                    // The descriptor is flagged as compressed or full from isFull, and as synced
                    // only when the status is SYNC.
                    MediaFileDescriptor descriptor = mediaFileDescriptorProvider.getMediaFileDescriptor( fileName, !isFull, isFull, attachment.status == AttachmentStatuses.SYNC );
                    String relativePath = makeRelativeUrlToFile( attachment.serverRelativePath );
                    descriptor.setUrl( getServer(), relativePath );
                    builder.addItem( descriptor.toGalleryItem( Mode.PHOTO ) );
                }
            }
        }

        @Override
        public void onInterrupted( StatusException ex )
        {
            // Session errors get no error toast here.
            if( !NetworkHelper.isSessionError( ex ) )
            {
                toastProvider.showError( ex.getMessage() );
            }
        }

        @Override
        public void onCompleted()
        {
            // builder stays null when viewing attachments is not allowed; then the gallery
            // silently does not open.
            if( builder != null )
            {
                // The field id is stored before the gallery opens.
                lastFieldForShowAttachments = field.getId();
                builder.show( 406 );
            }
        }
    }

    final class SaveSnapshotTask implements Runnable
    {
        @Override
        public void run()
        {
            preSaveManager.saveFormSnapshot( CustomFieldsFragment.this );
        }
    }

    final class DeleteSnapshotTask implements Runnable
    {
        @Override
        public void run()
        {
            preSaveManager.deleteSnapshot( CustomFieldsFragment.this );
        }
    }

    final class CheckPreSaveBeforeLoadTask extends ProgressTaskDialog
    {
        boolean askRestoreFromPreSave;
        boolean autoRestore;

        public CheckPreSaveBeforeLoadTask()
        {
            // This check runs without a progress dialog.
            doNotUseDialog();
        }

        @Override
        protected void doInBackground() throws StatusException
        {
            askRestoreFromPreSave = needAskUserRestoreFromSnapshot();
            autoRestore = needRestoreFromSnapshotAutomatically();
        }

        @Override public void onInterrupted( StatusException ex ) {}

        @Override
        public void onCompleted()
        {
            // The fragment may have been detached while the background check ran. Nothing is built
            // or shown then.
            if( !CustomFieldsFragment.this.isAdded() || CustomFieldsFragment.this.getActivity() == null )
            {
                return;
            }
            if( askRestoreFromPreSave )
            {
                // Automatic restore only applies when a snapshot exists to restore from.
                if( autoRestore )
                {
                    new BuildCustomFormTask( AdjustCustomFormAction.FORM_LOAD, true ).execute();
                }
                else
                {
                    showAskForRestoreDialog();
                }
            }
            else
            {
                new BuildCustomFormTask( AdjustCustomFormAction.FORM_LOAD, false ).execute();
            }
        }

        private void showAskForRestoreDialog()
        {
            String msg = l10n.getStringFor( R.string.pre_save_exists_create );
            // The message differs for an instance being created and one being updated.
            if( !isNewInstance() )
            {
                msg = l10n.getStringFor( R.string.pre_save_exists_update );
            }
            SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                    .makeNegativeButton( l10n.getStringFor( R.string.no ) )
                    .makePositiveButton( l10n.getStringFor( R.string.yes ) )
                    .setTitle( l10n.getStringFor( R.string.pre_save_found ) )
                    .setVisualValue( msg )
                    .setOnButtonListener( new CustomViewDialogFragment.OnButtonListener()
                    {
                        @Override
                        public void onPositiveClick()
                        {
                            new BuildCustomFormTask( AdjustCustomFormAction.FORM_LOAD, true ).execute();
                        }

                        @Override
                        public void onNegativeClick()
                        {
                            // Declining loads the form without the snapshot and deletes the
                            // snapshot in the background.
                            new BuildCustomFormTask( AdjustCustomFormAction.FORM_LOAD, false ).execute();
                            getTasksExecutor().submit( new DeleteSnapshotTask() );
                        }

                        @Override public void onClearClick() {}
                    } )
                    .build();
            dialogProvider.show( dialog, "dialog_ask_restore_pre_save" );
        }
    }

    final class ProcessMediaResultTask extends ProgressTaskDialog
    {
        StatusException deleteError;
        StatusException createError;
        ArrayList<String> mediaResult;
        ArrayList<String> edited;
        CField field;

        List<CustomAttachment> forDelete = Collections.emptyList();
        List<String> forCreate = Collections.emptyList();
        List<String> notTouched = new ArrayList<>( 3 );
        List<String> oldAttachments = Collections.emptyList();
        ArrayList<CustomAttachmentsProcessor.SubmitResult> submitResults;
        List<String> successfullyCreated = Collections.emptyList();

        boolean asFileFieldValue;
        FlexMediaType type;

        private void findAllChanges()
        {
            for( CustomAttachment attach : instance.getAttachments() )
            {
                String attachmentFileName = attach.getFileName();
                if( attach.fieldId != null && attach.fieldId == field.getId() && attach.asFileFieldValue == asFileFieldValue &&
                    isSuitableType( type, attachmentFileName ) )
                {
                    // The lists start as Collections.emptyList(), which is immutable. It must be
                    // swapped for an ArrayList before the first add, or add throws
                    // UnsupportedOperationException.
                    if( oldAttachments.isEmpty() )
                    {
                        oldAttachments = new ArrayList<>( 3 );
                    }
                    oldAttachments.add( attachmentFileName );

                    // mediaResult is the full set of files the field should hold now, so an
                    // existing attachment missing from it is one the user removed.
                    boolean deleted = !mediaResult.contains( attachmentFileName );
                    if( deleted )
                    {
                        log.toTrace( String.format( "For delete: %s", attachmentFileName ) );
                        if( forDelete.isEmpty() )
                        {
                            forDelete = new ArrayList<>( 3 );
                        }
                        forDelete.add( attach );
                    }
                    else
                    {
                        log.toTrace( String.format( "Not touched: %s", attachmentFileName ) );
                        notTouched.add( attachmentFileName );
                    }
                }
            }
            // A file in the result that matches no existing attachment of this field is new. A
            // file name listed twice in mediaResult is queued twice.
            for( String filename : mediaResult )
            {
                if( !notTouched.contains( filename ) )
                {
                    log.toTrace( String.format( "For create: %s", filename ) );
                    if( forCreate.isEmpty() )
                    {
                        forCreate = new ArrayList<>( 3 );
                    }
                    forCreate.add( filename );
                }
            }
        }

        private void processDeleted()
        {
            for( CustomAttachment attach : forDelete )
            {
                // Attachments the server has never seen are only removed locally; no server call
                // is made.
                if( instanceProvider.isAttachmentSyncedWithServer( getServer(), instance, attach ) )
                {
                    try
                    {
                        instanceProvider.deleteAttachmentOnServer( getServer(), attach.id,
                                instance.getCoID(), instance.getID() );
                        removeLocally( attach );
                    }
                    catch( StatusException ex )
                    {
                        log.toError( ex );
                        // status -3: no connection, the deletion is kept as an offline edit
                        if( ex.getStatus() == -3 )
                        {
                            attach.offlineEdit = new OfflineEdit( OfflineEdit.Type.DELETE );
                        }
                        else
                        {
                            // Any other failure keeps the attachment in place. Only the last such
                            // error is kept for the toast.
                            deleteError = ex;
                            continue;
                        }
                    }
                }
                else
                {
                    removeLocally( attach );
                }
            }
        }

        private void removeLocally( CustomAttachment attach )
        {
            // The attachment goes from the in-memory list and the database first, then from both
            // the original and the compressed copy on disk.
            instance.getAttachments().remove( attach );
            instanceProvider.deleteAttachmentInDB( getServer(), instance, attach );
            String fileName = attach.getFileName();
            if( storageManager.fileExists( fileName, StorageManager.FileType.ORIGINAL ) )
            {
                storageManager.deleteFile( fileName );
            }
            if( storageManager.fileExists( fileName, StorageManager.FileType.COMPRESSED_MEDIA ) )
            {
                File file = storageManager.getFile( fileName, StorageManager.FileType.COMPRESSED_MEDIA );
                file.delete();
            }
        }

        private void processCreated()
        {
            submitResults = new ArrayList<>( forCreate.size() );
            final ArrayList<CustomAttachment> result = new ArrayList<>( forCreate.size() );
            int idNeg = getAttachmentMinId( instance );
            for( String fileName : forCreate )
            {
                File originalFile = storageManager.getFile( fileName );
                // Files over the size limit are skipped without an error, so they never reach
                // submitResults.
                if( !fileHelper.checkAttachmentSizeLimit( originalFile ) )
                {
                    continue;
                }
                try
                {
                    CustomAttachmentsProcessor.SubmitResult submitResult =
                            attachmentsProcessor.submit( CustomFieldsFragment.this, idNeg, originalFile, field, asFileFieldValue );
                    submitResults.add( submitResult );
                    result.add( submitResult.attachment );
                    // Each later file takes the next id below the one just handed out. This keeps
                    // a single batch unique even when the processor assigns its own id.
                    idNeg = submitResult.attachment.id - 1;
                }
                catch( StatusException ex )
                {
                    log.toError( ex );
                }
            }
            // For a new instance, or a file field value, attachments are only added to the
            // instance here. For an existing instance they are created on the server at once.
            if( isNewInstance() || asFileFieldValue )
            {
                successfullyCreated = forCreate;
                // An absent or empty list is replaced outright by the new results.
                if( instance.getAttachments() == null || instance.getAttachments().isEmpty() )
                {
                    instance.setAttachments( result );
                }
                else
                {
                    instance.getAttachments().addAll( result );
                }
                // Only new instances keep a form snapshot for their attachments; file field values
                // don't.
                if( isNewInstance() && !asFileFieldValue )
                {
                    saveSnapshot();
                }
            }
            else
            {
                processCreatedOnServer( submitResults );
            }
        }

        // New local attachments get negative ids below the smallest id already in use
        private int getAttachmentMinId( CustomInstance instance )
        {
            // Yields one below the smallest id in use, and never more than -1. For ids {5, -2, -7}
            // it returns -8, and with no attachments it returns -1, so new local ids never clash
            // with server ids.
            int idNeg = 0;
            if( instance != null && instance.getAttachments() != null )
            {
                for( CustomAttachment item : instance.getAttachments() )
                {
                    if( item.id < idNeg )
                    {
                        idNeg = item.id;
                    }
                }
            }
            return idNeg - 1;
        }

        private void processCreatedOnServer( ArrayList<CustomAttachmentsProcessor.SubmitResult> submitResults )
        {
            for( CustomAttachmentsProcessor.SubmitResult submit : submitResults )
            {
                if( submit.cancelled )
                {
                    continue;
                }
                try
                {
                    attachmentsProcessor.createOnServer( getServer(), submit, true );
                    // The contains check stops an attachment that is already in the list from
                    // being added twice.
                    if( !instance.getAttachments().contains( submit.attachment ) )
                    {
                        instance.getAttachments().add( submit.attachment );
                    }
                }
                catch( StatusException statusException )
                {
                    boolean offline = statusException.getStatus() == -3;
                    // With no connection, the attachment is kept locally only if offline attaching
                    // is allowed. Otherwise it counts as a create error, and the last one wins.
                    if( offline && canAttachOffline )
                    {
                        attachmentsProcessor.saveLocally( instance, submit.attachment, true, true );
                    }
                    else
                    {
                        createError = statusException;
                    }
                }
            }
        }

        @Override
        public void onInterrupted( StatusException ex )
        {
            if( !NetworkHelper.isSessionError( ex ) )
            {
                toastProvider.showError( ex.getMessage() );
            }
        }

        @Override
        public void onCompleted()
        {
            if( deleteError != null )
            {
                toastProvider.showError( l10n.getStringFor( R.string.error_delete_attachment ), deleteError.getMessage() );
            }
            if( createError != null )
            {
                toastProvider.showError( l10n.getStringFor( R.string.error_create_attachment ), createError.getMessage() );
            }
            ArrayList<CustomAttachment> needSendFileAttachments = new ArrayList<>( 3 );
            if( submitResults != null && !submitResults.isEmpty() )
            {
                // successfullyCreated is rebuilt from the non-cancelled submit results and
                // replaces the value set in processCreated.
                successfullyCreated = new ArrayList<>( forCreate.size() );
                for( CustomAttachmentsProcessor.SubmitResult submitResult : submitResults )
                {
                    if( !submitResult.cancelled )
                    {
                        successfullyCreated.add( submitResult.attachment.getFileName() );
                        needSendFileAttachments.add( submitResult.attachment );
                    }
                }
            }
            // Existing attachments that were edited but not just created also need their file
            // sent. edited must not be null here.
            for( CustomAttachment attachment : instance.getAttachments() )
            {
                String attachmentFileName = attachment.getFileName();
                if( !forCreate.contains( attachmentFileName ) && edited.contains( attachmentFileName ) )
                {
                    needSendFileAttachments.add( attachment );
                }
            }
            if( needSendFileAttachments.size() > 0 )
            {
                for( CustomAttachment attachment : needSendFileAttachments )
                {
                    // Only attachments with a positive id get a file upload scheduled; local ones
                    // with a negative id are skipped here.
                    if( attachment.id > 0 )
                    {
                        attachmentsProcessor.scheduleUploadFile( getServer(), attachment );
                    }
                }
            }
            if( !successfullyCreated.isEmpty() )
            {
                String successMessage;
                if( successfullyCreated.size() > 1 )
                {
                    successMessage = l10n.getStringFor( R.string.files_successfully_attached );
                }
                else
                {
                    successMessage = l10n.getStringFor( R.string.file_successfully_attached );
                }
                toastProvider.showInfo( successMessage );
            }
            if( anythingChanged() )
            {
                // A signature text field shows the "signed" text when a file was attached. It is
                // cleared only when nothing was created and nothing was kept.
                if( field.getType() == CFType.TEXT && ( (CFText)field ).isSignature() && !( (CFText)field ).isGeoSearch() )
                {
                    if( !successfullyCreated.isEmpty() )
                    {
                        new FieldValueChangedListener( field )
                                .onValueChanged( field.getValue(), l10n.getStringFor( R.string.signed ) );
                    }
                    else if( forCreate.isEmpty() && notTouched.isEmpty() )
                    {
                        new FieldValueChangedListener( field )
                                .onValueChanged( field.getValue(), null );
                    }
                }
                else if( field.getType() == CFType.FILE && asFileFieldValue )
                {
                    if( !successfullyCreated.isEmpty() )
                    {
                        new FieldValueChangedListener( field )
                                .onValueChanged( field.getValue(), submitResults.get( 0 ).attachment.getFileName() );
                    }
                    else if( forCreate.isEmpty() && notTouched.isEmpty() )
                    {
                        new FieldValueChangedListener( field )
                                .onValueChanged( field.getValue(), null );
                    }
                }
                else
                {
                    // Other fields get the form rebuilt from the kept files plus the newly created
                    // ones, compared with the old list.
                    List<String> newAttachments = new ArrayList<>( notTouched.size() + successfullyCreated.size() );
                    newAttachments.addAll( notTouched );
                    newAttachments.addAll( successfullyCreated );
                    onFieldAttachmentsChange( field, oldAttachments, newAttachments );
                }
            }
        }

        private boolean anythingChanged()
        {
            // Only deletions and creations count; edits alone don't trigger the form update.
            return !forDelete.isEmpty() || !forCreate.isEmpty();
        }

        private void onFieldAttachmentsChange( CField field, List<String> oldAttachments, List<String> newAttachments )
        {
            preSaveCondition.onFieldAttachmentsChange();
            BuildCustomFormTask buildFormTask = new BuildCustomFormTask( AdjustCustomFormAction.FORM_CHANGE, false );
            buildFormTask.adjustForFiled( field, oldAttachments, newAttachments );
            buildFormTask.execute();
        }
    }

    final class LeaveFormWithoutSaveTask implements Runnable
    {
        @Override
        public void run()
        {
            preSaveManager.deleteSnapshot( CustomFieldsFragment.this );
            // A negative instance id means the instance exists only locally, so leaving discards
            // it whole.
            if( instance.getID() < 0 )
            {
                instanceProvider.deleteInstanceLocally( getServer(), object.getId(), instance.getID() );
            }
            else
            {
                // The loop runs over a copy because it removes items from the instance's own list.
                ArrayList<CustomAttachment> attachments = new ArrayList<>( instance.getAttachments() );
                ArrayList<CustomAttachment> result = new ArrayList<>( attachments.size() );
                for( CustomAttachment attachment : attachments )
                {
                    // Attachments added in this session are dropped, and pending deletions return
                    // to SYNC. This undoes unsaved attachment changes.
                    if( attachment.status == AttachmentStatuses.CREATE )
                    {
                        instance.getAttachments().remove( attachment );
                        instanceProvider.deleteAttachmentInDB( getServer(), instance, attachment );
                    }
                    else if( attachment.status == AttachmentStatuses.DELETE )
                    {
                        attachment.status = AttachmentStatuses.SYNC;
                        result.add( attachment );
                    }
                    else
                    {
                        result.add( attachment );
                    }
                }
                // The list is replaced by the kept attachments, whatever the removals above did to
                // the old list.
                instance.setAttachments( result );
            }
        }
    }
}
