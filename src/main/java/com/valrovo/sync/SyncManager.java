/*
 * Synchronizes the local library database with a remote sync service, one table at a time, using
 * blocking Volley requests. Each table has an integer type. Its last known server version is kept
 * in shared preferences under version_table_<type>. Work is queued on the single-thread executor
 * of a lazily created singleton, so queued syncs run one after another in submission order. A push
 * uploads rows flagged modified in the versions table and records the server ids and version
 * returned; a pull pages through server deletions and updates and applies them in a transaction.
 * Progress text goes through a Handler to the registered listener.
 */
package com.valrovo.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valrovo.user.UserAccount;
import com.valrovo.net.NetworkManager;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.db.BookStore;
import com.valrovo.reader.engine.db.HighlightStore;
import com.valrovo.reader.engine.model.LibraryDatabase;
import com.valrovo.reader.gui.logic.DeviceIdHelper;
import com.valrovo.user_v2.ApiConfig;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;

/**
 * Only one instance exists, reached through getInstance, because the constructor is private.
 */
public final class SyncManager {
    public TextView statusView;
    /**
     * Built on the first getInstance call with the application context and kept in this static
     * field afterwards.
     */
    private static SyncManager instance;
    final SharedPreferences prefs;
    SyncController syncWorker;
    Runnable refreshTask;
    Context context;
    View rootView;
    SyncListener listener;
    /**
     * A single worker thread, so submitted tasks run one at a time in submission order; cancelSync
     * swaps it for a fresh pool.
     */
    ExecutorService executor;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread running the
     * constructor, which is the first caller of getInstance.
     */
    final Handler handler;
    /**
     * Shared observer handed to most SyncTask instances queued by syncNow and syncForClass.
     */
    Observer<String> resultObserver;

    private SyncManager(final Context context) {
        this.executor = Executors.newFixedThreadPool(1);
        this.refreshTask = new RefreshRunnable(this);
        this.syncWorker = new SyncController(this);
        this.resultObserver = new ResultObserver(this);
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.handler = new Handler();
    }

    /**
     * Returns 0 until a push or pull has stored a version for this type, so the first pull sends
     * clientVersion 0.
     */
    private int getTableVersion(final int tableType) {
        return this.prefs.getInt("version_table_" + tableType, 0);
    }

    // Applies server rows; returns the rows that could not be applied yet.
    final JSONArray applyRows(final JSONArray rows, final int tableType, final SQLiteDatabase sqLiteDatabase, final SyncTable syncTable, final int version, int processed, final int total) {
        // Holds rows whose applyRow returned non-null, for pullTable's next pass; rows that fail
        // to parse are logged and dropped, not deferred.
        JSONArray deferred = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            try {
                final JSONObject row = rows.getJSONObject(i);
                final int scopeId = row.getInt("ScopeId");
                final String device = row.getString("Device");
                // Content arrives as a string holding a JSON array, so it is parsed a second time
                // here.
                final JSONArray content = new JSONArray(row.getString("Content"));
                if (!content.isNull(0)) {
                    content.getInt(0);
                }
                int state;
                // A null state counts as 1, the only state that selects a table below.
                if (content.isNull(1)) {
                    state = 1;
                } else {
                    state = content.getInt(1);
                }
                if (!content.isNull(2)) {
                    content.getInt(2);
                }
                // A null local id at index 3 becomes 0.
                int localId = content.isNull(3) ? 0 : content.getInt(3);
                // The row's column values start at index 4
                JSONArray values = new JSONArray();
                for (int k = 4; k < content.length(); k++) {
                    values.put(content.get(k));
                }
                // A fresh SyncTable is built for each row from tableType rather than reusing
                // syncTable; for example type 1 with state 1 gives a NoteTable, and any type
                // outside 0 to 6 gives null.
                SyncTable rowTable = tableType == 0 && state == 1 ? new HighlightTable()
                        : tableType == 1 && state == 1 ? new NoteTable()
                        : tableType == 3 && state == 1 ? new Book()
                        : tableType == 2 && state == 1 ? new FavoriteBookTable()
                        : tableType == 4 && state == 1 ? new SearchTable()
                        : tableType == 5 && state == 1 ? new NoteCategoryTable()
                        : tableType == 6 && state == 1 ? new NoteCategoryItemTable() : null;
                // A row that isn't live (state 0: deleted) has nothing to apply; deletions come as deletedIds
                if (rowTable == null) {
                    continue;
                }
                // A non-null result keeps the row for another pass; such a row is neither counted
                // nor has its versions row touched.
                if (rowTable.applyRow(values, sqLiteDatabase, scopeId, version, localId, device) != null) {
                    deferred.put(row);
                } else {
                    // processed is this call's own copy, so the caller's count is unchanged and
                    // pullTable adds the page size itself afterwards. Progress is posted on every
                    // tenth applied row: starting from 8, the second applied row makes 10 and
                    // posts "10/total".
                    ++processed;
                    if (processed % 10 == 0) {
                        this.updateProgress(processed + "/" + total, syncTable);
                    }
                    // Clears the modified flag and stamps the page's server version on the
                    // versions row that matches this table type and server id.
                    sqLiteDatabase.execSQL("update versions set modified = 0, version = " + version + " where table_type = " + syncTable.tableType() + " and server_id = " + scopeId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deferred;
    }

    private Observable<String> observeSync(final SyncTable syncTable) {
        // Wraps a sync of one table in an Observable; syncAll chains several of these.
        return Observable.create(new SyncSubscribe(this, syncTable));
    }

    public static void pullInBackground(final Context context, final int tableType, final int id) {
        // Queues the pull on the singleton's executor, behind any sync work already queued there.
        getInstance().executor.submit(new PullTask(context, tableType, id));
    }

    // Downloads the server's changes of one table page by page and applies them locally.
    void pullTable(final SyncTable syncTable) {
        // Nothing happens when no user is logged in.
        if (UserAccount.getInstance(this.context).isLoggedIn()) {
            SQLiteDatabase writableDatabase = LibraryDatabase.getInstance(this.context).getWritableDatabase();
            String url = ApiConfig.BASE_URL + "/api/sync/UpdateV2";
            int tableType = syncTable.tableType();
            // clientVersion stays fixed for every page; only lastScopeId moves the paging forward.
            int clientVersion = this.getTableVersion(tableType);
            try {
                int total = 0;
                int processed = 0;
                boolean changed = false;
                // 0 requests the first page; each response supplies the scope id the next request
                // continues from.
                int lastScopeId = 0;
                int serverVersion;
                boolean remained;
                do {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("clientVersion", clientVersion);
                        request.put("tableType", tableType);
                        request.put("rows", new ArrayList());
                        request.put("session", UserAccount.getInstance(this.context).getSession());
                        request.put("lastScopeId", lastScopeId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    JsonObjectRequest updateRequest = new JsonObjectRequest(Request.Method.POST, url, request, future, future);
                    RequestQueue queue = NetworkManager.getInstance(this.context).getRequestQueue();
                    updateRequest.setRetryPolicy(NetworkManager.getRetryPolicy());
                    queue.add(updateRequest);
                    // Blocks the calling thread until the answer arrives, so pullTable belongs on
                    // a worker thread such as the executor's. A request failure surfaces as an
                    // ExecutionException caught at the end, leaving the stored version as it was.
                    JSONObject response = future.get();
                    JSONArray deletedIds = response.getJSONArray("deletedIds");
                    JSONArray updateRows = response.getJSONArray("updateRows");
                    serverVersion = response.getInt("version");
                    lastScopeId = response.getInt("lastScopeId");
                    remained = response.getBoolean("remained");
                    // total comes from the first page only and is reused in every later progress
                    // string.
                    if (total == 0) {
                        total = response.getInt("total");
                    }
                    this.updateProgress(processed + "/" + total, syncTable);
                    // Deletions are applied before the version check and outside the transaction,
                    // so they stay even when the pull stops early or a later step fails.
                    syncTable.deleteRows(writableDatabase, deletedIds);
                    // Example: with 120 stored locally and 100 from the server, every versions row
                    // of this table above 100 becomes version 100 with modified set. The stored
                    // version becomes 100, and the method returns without applying updates,
                    // refreshing stores or broadcasting.
                    if (serverVersion < clientVersion) {
                        // The server is behind this client: mark newer local rows as modified so they are sent again
                        LibraryDatabase.getInstance(MyApplication.appContext).getDatabase()
                                .execSQL("update versions set version = ? , modified = 1 where table_type = ? and version > ?",
                                        new String[] { String.valueOf(serverVersion), String.valueOf(tableType), String.valueOf(serverVersion) });
                        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                                .putInt("version_table_" + tableType, serverVersion).commit();
                        return;
                    }
                    int passes = 0;
                    try {
                        // All passes over one page share this transaction, so an exception rolls
                        // back every update applied from the page.
                        writableDatabase.beginTransaction();
                        // Rows that depend on rows not yet applied are retried, at most 10 passes
                        for (JSONArray pending = updateRows; pending != null && pending.length() > 0 && passes < 10; pending = this.applyRows(pending, tableType,
                                writableDatabase, syncTable, serverVersion, processed, total), passes++) {}
                        writableDatabase.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Rethrown once the finally has ended the transaction; the outer catch
                        // then abandons the remaining pages and stores no version.
                        throw e;
                    } finally {
                        writableDatabase.endTransaction();
                    }
                    // Counts every row of the page, applied or not, so the counter advances by the
                    // full page size.
                    processed += updateRows.length();
                    this.updateProgress(processed + "/" + total + " ", syncTable);
                    changed = changed || deletedIds.length() > 0 || updateRows.length() > 0;
                } while (remained);
                // The book and highlight stores are refreshed after any completed pull of their
                // table, whether or not rows changed.
                if (syncTable.tableType() == 3) {
                    BookStore.reload();
                }
                if (syncTable.tableType() == 0) {
                    HighlightStore.refresh(writableDatabase);
                }
                // Reached only after the last page, and stores the version reported by that page.
                this.prefs.edit().putInt("version_table_" + tableType, serverVersion).commit();
                // Only some types announce a change: types 1, 5 and 6 share one broadcast action,
                // type 3 has its own, and types 0, 2 and 4 send nothing.
                if (changed) {
                    int changedType = syncTable.tableType();
                    if (changedType == 1) {
                        this.context.sendBroadcast(new Intent("com.valrovo.action_change_notes"));
                    }
                    if (changedType == 3) {
                        this.context.sendBroadcast(new Intent("com.valrovo.action_change_book_list"));
                    }
                    if (changedType == 5) {
                        this.context.sendBroadcast(new Intent("com.valrovo.action_change_notes"));
                    }
                    if (changedType == 6) {
                        this.context.sendBroadcast(new Intent("com.valrovo.action_change_notes"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks a title by table type, with the books text for type 3 and any unlisted type. It posts
     * title and progress as a StatusUpdate on the handler's thread, and posts nothing when no
     * listener is set.
     */
    void updateProgress(String progress, final SyncTable syncTable) {
        int messageId = R.string.sync_books;
        // With nothing to sync, the first progress string reads "0/0"; it is shown as an empty
        // string instead.
        if (progress != null && progress.equalsIgnoreCase("0/0")) {
            progress = "";
        }
        switch (syncTable.tableType()) {
            case 0:
                messageId = R.string.sync_highlights;
                break;
            case 1:
                messageId = R.string.sync_notes;
                break;
            case 2:
                messageId = R.string.sync_fav_books;
                break;
            case 4:
                messageId = R.string.sync_last_search;
                break;
            case 5:
            case 6:
                messageId = R.string.sync_note_category;
                break;
        }
        final String title = this.context.getString(messageId);
        if (this.listener != null) {
            this.handler.post(new StatusUpdate(this, title, progress));
        }
    }

    /**
     * Marks each server id in ids as synced at the given version; an id with no matching versions
     * row changes nothing.
     */
    private void updateVersions(final JSONArray ids, final int tableType, final int version) throws JSONException {
        final SQLiteDatabase database = LibraryDatabase.getInstance(this.context).getDatabase();
        for (int i = 0; i < ids.length(); ++i) {
            final int serverId = ids.getInt(i);
            database.execSQL("update versions set modified = 0, version = ? where table_type = ? and server_id = ?", new String[] { String.valueOf(version), String.valueOf(tableType), String.valueOf(serverId) });
        }
    }

    /**
     * Returns true only when localId is negative, device matches this device's id ignoring case,
     * and a row with _id equal to the absolute local id still exists in tableName. It then stores
     * serverId on that local versions row through applyServerIds. Example: localId -42 with an
     * existing _id 42 gives the pair [-42, serverId], which updates versions row id 42.
     */
    public static boolean markDeleted(final int localId, final String device, final int serverId, final int tableType, final int version, final String tableName) throws JSONException {
        // The device id is URL-encoded before the comparison with the device string given by the
        // caller.
        final String deviceId = URLEncoder.encode(DeviceIdHelper.getDeviceId(MyApplication.appContext));
        if (localId < 0 && !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(device) && deviceId.toLowerCase().equals(device.toLowerCase())) {
            final Cursor cursor = LibraryDatabase.getInstance().getDatabase().rawQuery("select count(*) from " + tableName + " where _id = " + Math.abs(localId), null);
            // count(*) always yields one row; a count of 0 means the local row is gone, so nothing
            // is recorded.
            if (cursor.moveToFirst() && cursor.getInt(0) == 0) {
                cursor.close();
                return false;
            }
            cursor.close();
            final JSONArray entry = new JSONArray();
            entry.put(localId);
            entry.put(serverId);
            final JSONArray entries = new JSONArray();
            entries.put(entry);
            applyServerIds(entries, tableType, version);
            return true;
        }
        return false;
    }

    public static SyncManager getInstance() {
        if (SyncManager.instance == null) {
            SyncManager.instance = new SyncManager(MyApplication.appContext);
        }
        return SyncManager.instance;
    }

    public static void pushInBackground(final Context context, final int tableType, final int id) {
        getInstance().executor.submit(new PushTask(context, tableType, id));
    }

    /**
     * Submits exactly the same PushTask as pushInBackground.
     */
    public static void pushUpdateInBackground(final Context context, final int tableType, final int id) {
        getInstance().executor.submit(new PushTask(context, tableType, id));
    }

    // Uploads the locally modified rows of one table and stores the ids and version the server returns;
    // true when it sent rows and stored the answer.
    boolean pushTable(final SyncTable syncTable) throws InterruptedException, ExecutionException {
        if (UserAccount.getInstance(this.context).isLoggedIn()) {
            SQLiteDatabase database = LibraryDatabase.getInstance(this.context).getDatabase();
            int clientVersion = this.getTableVersion(syncTable.tableType());
            // Each cursor row is sent as an array of its column values read as strings, in cursor
            // column order.
            Cursor cursor = syncTable.queryModified(database);
            JSONArray rows = new JSONArray();
            JSONArray globalIds = new JSONArray();
            if (cursor.moveToFirst()) {
                do {
                    JSONArray row = new JSONArray();
                    for (int column = 0; column < cursor.getColumnCount(); column++) {
                        row.put(cursor.getString(column));
                    }
                    rows.put(row);
                    // A table whose globalIdColumn is -1 sends an empty globalIds array.
                    if (syncTable.globalIdColumn() != -1) {
                        globalIds.put(cursor.getString(syncTable.globalIdColumn()));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (rows.length() != 0) {
                String url = ApiConfig.BASE_URL + "/api/sync/Commit";
                JSONObject request = new JSONObject();
                try {
                    request.put("clientVersion", clientVersion);
                    request.put("rows", rows);
                    request.put("tableType", syncTable.tableType());
                    request.put("session", UserAccount.getInstance(this.context).getSession());
                    request.put("globalIds", globalIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                JsonObjectRequest commitRequest = new JsonObjectRequest(Request.Method.POST, url, request, future, future);
                commitRequest.setRetryPolicy(NetworkManager.getRetryPolicy());
                NetworkManager.getInstance(this.context).getRequestQueue().add(commitRequest);
                // Blocks the calling thread until the commit answer arrives.
                JSONObject response = future.get();
                try {
                    database.beginTransaction();
                    JSONArray newIds = response.getJSONArray("newIds");
                    JSONArray updatedIds = response.getJSONArray("updatedIds");
                    int version = response.getInt("version");
                    this.prefs.edit().putInt("version_table_" + syncTable.tableType(), version).commit();
                    // newIds holds pairs mapping a local or server id to the assigned server id;
                    // updatedIds holds plain server ids.
                    applyServerIds(newIds, syncTable.tableType(), version);
                    this.updateVersions(updatedIds, syncTable.tableType(), version);
                    database.setTransactionSuccessful();
                    // Returning inside the try still runs the finally, so the transaction is ended
                    // as successful.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
            }
        }
        return false;
    }

    /**
     * Each item must be a two-element array [id, serverId], and the matched versions row gets
     * serverId, the version and modified 0. An item that is not an array throws after earlier
     * items were already written. A pair that matches no row is passed to ConflictTracker.record
     * with the absolute id.
     */
    private static void applyServerIds(final JSONArray ids, final int tableType, final int version) throws JSONException {
        final SQLiteDatabase database = LibraryDatabase.getInstance().getDatabase();
        for (int i = 0; i < ids.length(); ++i) {
            final Object item = ids.get(i);
            if (item instanceof JSONArray) {
                final JSONArray pair = (JSONArray) item;
                // A positive first value is a server id, a negative one a local id
                final boolean byServerId = pair.getInt(0) > 0;
                // A first value of 0 is not positive, so it is looked up as local id 0.
                final int abs = Math.abs(pair.getInt(0));
                final int serverId = pair.getInt(1);
                final ContentValues contentValues = new ContentValues();
                contentValues.put("version", Integer.valueOf(version));
                contentValues.put("modified", "0");
                contentValues.put("server_id", Integer.valueOf(serverId));
                int updated;
                if (byServerId) {
                    updated = database.update("versions", contentValues, "table_type = " + tableType + " and server_id = " + abs, null);
                }
                else {
                    updated = database.update("versions", contentValues, "table_type = " + tableType + " and id = " + abs, null);
                }
                if (updated == 0) {
                    ConflictTracker.record(tableType, abs, serverId, version);
                }
            }
            else {
                throw new JSONException("JSONArray[" + i + "] is not a JSONArray.");
            }
        }
    }

    public final void cancelSync() {
        // shutdownNow interrupts the running task and drops queued ones; a new single-thread pool
        // replaces it so later submissions still run.
        this.executor.shutdownNow();
        this.executor = Executors.newFixedThreadPool(1);
        if (this.syncWorker != null) {
            this.syncWorker.stop();
        }
    }

    /**
     * statusView is the view syncNow sets to the syncing text.
     */
    public final void setViews(final View rootView, final TextView statusView) {
        this.rootView = rootView;
        this.statusView = statusView;
    }

    public final void setListener(final SyncListener listener) {
        this.listener = listener;
    }

    /**
     * Syncs only the table whose SyncTable class name equals s, and does nothing when logged out
     * or s is empty. For highlights and favorite books, a book sync on the shared observer is
     * queued first, so books are synced before them. Note categories go through checkPending
     * rather than a SyncTask.
     */
    public final void syncForClass(final String s) {
        if (UserAccount.getInstance(MyApplication.appContext).isLoggedIn() && !TextUtils.isEmpty(s)) {
            if (s.equals(Book.class.getName())) {
                this.executor.submit(new SyncTask(this, new StatusSubscriber(this, this.context.getString(R.string.sync_books)), new Book(), this.listener));
            }
            if (s.equals(HighlightTable.class.getName())) {
                this.executor.submit(new SyncTask(this, this.resultObserver, new Book(), this.listener));
                this.executor.submit(new SyncTask(this, new StatusSubscriber(this, this.context.getString(R.string.sync_highlights)), new HighlightTable(), this.listener));
            }
            if (s.equals(NoteTable.class.getName())) {
                this.executor.submit(new SyncTask(this, new StatusSubscriber(this, this.context.getString(R.string.sync_notes)), new NoteTable(), this.listener));
            }
            if (s.equals(FavoriteBookTable.class.getName())) {
                this.executor.submit(new SyncTask(this, this.resultObserver, new Book(), this.listener));
                this.executor.submit(new SyncTask(this, new StatusSubscriber(this, this.context.getString(R.string.sync_fav_books)), new FavoriteBookTable(), this.listener));
            }
            if (s.equals(SearchTable.class.getName())) {
                this.executor.submit(new SyncTask(this, new StatusSubscriber(this, this.context.getString(R.string.sync_last_search)), new SearchTable(), this.listener));
            }
            if (s.equals(NoteCategoryTable.class.getName())) {
                this.checkPending(new StatusSubscriber(this, this.context.getString(R.string.sync_note_category)));
            }
            if (s.equals(NoteCategoryItemTable.class.getName())) {
                this.executor.submit(new SyncTask(this, new StatusSubscriber(this, this.context.getString(R.string.sync_note_category)), new NoteCategoryItemTable(), this.listener));
            }
        }
    }

    public final void syncAll(final Observer<String> observer) {
        // concat subscribes to each Observable only after the previous one completes, so tables
        // sync in this order, and an error ends the chain before the remaining tables.
        Observable.concat(this.observeSync(new Book()), this.observeSync(new HighlightTable()), this.observeSync(new NoteTable()), this.observeSync(new FavoriteBookTable()), this.observeSync(new SearchTable()), Observable.create(new NoteCategorySubscribe(this)), this.observeSync(new NoteCategoryItemTable())).subscribe(observer);
    }

    /**
     * Not submitted to the executor, so it is not ordered with the queued SyncTasks.
     */
    public final void checkPending(final Observer<String> observer) {
        new CheckPendingTask(this, observer).start();
    }

    /**
     * Does nothing when logged out. Queues one SyncTask per table in a fixed order on the
     * single-thread executor. The note category step runs through checkPending outside the
     * executor, and the last queued task reports to a ResultNotifier instead of the shared
     * observer.
     */
    public final void syncNow() {
        if (UserAccount.getInstance(this.context).isLoggedIn()) {
            if (this.statusView != null) {
                this.statusView.setText(R.string.syncing);
            }
            // Started before any task is queued; cancelSync stops it.
            this.syncWorker.start();
            this.executor.submit(new SyncTask(this, this.resultObserver, new Book(), this.listener));
            this.executor.submit(new SyncTask(this, this.resultObserver, new HighlightTable(), this.listener));
            this.executor.submit(new SyncTask(this, this.resultObserver, new NoteTable(), this.listener));
            this.executor.submit(new SyncTask(this, this.resultObserver, new FavoriteBookTable(), this.listener));
            this.executor.submit(new SyncTask(this, this.resultObserver, new SearchTable(), this.listener));
            this.checkPending(this.resultObserver);
            this.executor.submit(new SyncTask(this, new ResultNotifier(this), new NoteCategoryItemTable(), this.listener));
        }
    }
}
