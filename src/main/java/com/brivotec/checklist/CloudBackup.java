/*
 * Wraps a Drive client in Play services Tasks so callers can search, create, list, upload,
 * download and delete files in the app-data space. Each public method submits a Callable to
 * mExecutor, which is a single-thread executor. The Drive requests therefore run off the calling
 * thread one at a time and in submission order, so a later call can rely on an earlier one having
 * finished. Queries go through list, which restricts results to the appDataFolder space, and
 * holder reduces every Drive File to an id and a name. getGoogleDriveService builds a client the
 * constructor can take, scoped to app data only.
 */
package com.brivotec.checklist;

import android.content.Context;

import com.ammarptn.gdriverest.GoogleDriveFileHolder;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Backs the databases up to the signed-in user's Drive app folder and reads them back. Every call
 * runs on one background thread, so the calls finish in the order they were made.
 */
public class CloudBackup {

    /**
     * Drive marks folders with this MIME type, and the folder queries filter on it so that a plain
     * file with the same name is not taken for a folder.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /**
     * Used both as the parent id of the app-data root and as the space name that list passes to
     * setSpaces.
     */
    private static final String APP_FOLDER = "appDataFolder";

    /**
     * One worker thread, so tasks queued here never run concurrently and Drive calls cannot race
     * each other.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Shared by every task, whether it was built by getGoogleDriveService or, in the tests, over a
     * custom transport.
     */
    private final Drive mDriveService;

    public CloudBackup(Drive driveService) {
        mDriveService = driveService;
    }

    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        // Requests only the DRIVE_APPDATA scope, so this client can reach the hidden app folder
        // and nothing else in the user's Drive.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_APPDATA));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(appName)
                .build();
    }

    /**
     * Matches folders by exact name anywhere in the app-data space, whatever their parent, so
     * every same-named folder is returned.
     */
    public Task<List<GoogleDriveFileHolder>> searchFolder(final String name) {
        return Tasks.call(mExecutor, new Callable<List<GoogleDriveFileHolder>>() {
            @Override
            public List<GoogleDriveFileHolder> call() throws Exception {
                return list("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + name + "' and trashed = false");
            }
        });
    }

    /**
     * The search and the create run inside one task, so no other call on this executor can run
     * between them. Repeating a call with the same name and parent reuses the first match instead
     * of adding a duplicate.
     */
    public Task<GoogleDriveFileHolder> createFolderIfNotExist(final String name, final String parentId) {
        return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
            @Override
            public GoogleDriveFileHolder call() throws Exception {
                // A null parentId means the app-data root.
                String parent = parentId == null ? APP_FOLDER : parentId;
                List<GoogleDriveFileHolder> folders = list("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + name
                        + "' and '" + parent + "' in parents and trashed = false");
                // When several folders match, the first one Drive returns is used.
                if (folders.size() > 0) return folders.get(0);

                File metadata = new File()
                        .setParents(Collections.singletonList(parent))
                        .setMimeType(FOLDER_MIME_TYPE)
                        .setName(name);
                // A folder is created from metadata only, with the folder MIME type and no
                // content.
                return holder(mDriveService.files().create(metadata).execute());
            }
        });
    }

    /**
     * Each call creates a new Drive file, and a file with the same name in folderId is not
     * replaced. A caller that wants a single copy must delete the old folder first, as the cloud
     * sync in the tests does.
     */
    public Task<GoogleDriveFileHolder> uploadFile(final java.io.File file, final String mimeType, final String folderId) {
        return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
            @Override
            public GoogleDriveFileHolder call() throws Exception {
                // The Drive name copies the local file's name, and the same mimeType is used for
                // both the metadata and the uploaded content.
                File metadata = new File()
                        .setParents(Collections.singletonList(folderId))
                        .setMimeType(mimeType)
                        .setName(file.getName());
                Drive.Files.Create create = mDriveService.files().create(metadata, new FileContent(mimeType, file));
                // the databases are small: one multipart request instead of a resumable session
                create.getMediaHttpUploader().setDirectUploadEnabled(true);
                return holder(create.execute());
            }
        });
    }

    /**
     * Lists the direct, untrashed children of one folder. Subfolders are included because the
     * query does not filter on MIME type.
     */
    public Task<List<GoogleDriveFileHolder>> queryFiles(final String folderId) {
        return Tasks.call(mExecutor, new Callable<List<GoogleDriveFileHolder>>() {
            @Override
            public List<GoogleDriveFileHolder> call() throws Exception {
                return list("'" + folderId + "' in parents and trashed = false");
            }
        });
    }

    public Task<Void> downloadFile(final java.io.File target, final String fileId) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // FileOutputStream creates or truncates target. try-with-resources closes it even
                // when the download throws, and that exception then fails the Task.
                try (OutputStream outputStream = new FileOutputStream(target)) {
                    mDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
                }
                return null;
            }
        });
    }

    public Task<Void> deleteFolderFile(final String id) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Drive deletes by id permanently rather than moving the item to the trash, and
                // deleting a folder also removes its children.
                mDriveService.files().delete(id).execute();
                return null;
            }
        });
    }

    /**
     * Runs a single list request in the app-data space and turns each returned File into a holder.
     */
    private List<GoogleDriveFileHolder> list(String query) throws IOException {
        List<GoogleDriveFileHolder> holders = new ArrayList<>();
        for (File file : mDriveService.files().list().setQ(query).setSpaces(APP_FOLDER).execute().getFiles()) {
            holders.add(holder(file));
        }
        return holders;
    }

    /**
     * Copies only the id and the name, so any other metadata of the File is dropped.
     */
    private static GoogleDriveFileHolder holder(File file) {
        GoogleDriveFileHolder holder = new GoogleDriveFileHolder();
        holder.setId(file.getId());
        holder.setName(file.getName());
        return holder;
    }
}
