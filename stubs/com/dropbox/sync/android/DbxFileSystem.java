// Stands in for DbxFileSystem of the Dropbox Sync SDK: works on the account's folder on this
// machine. There is no server, so a sync has nothing to transfer. One file system per account
// (per app, app key and folder) until shutDown; its path listeners hear of every file created,
// written or deleted through it, in the thread that made the change.
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DbxFileSystem {

	public interface PathListener {

		enum Mode {
			PATH_OR_CHILD
		}

		void onPathChange(DbxFileSystem fileSystem, DbxPath changedPath, Mode mode);
	}

	private static final class Watch {
		final PathListener listener;
		final DbxPath path;
		final PathListener.Mode mode;

		Watch(PathListener listener, DbxPath path, PathListener.Mode mode) {
			this.listener = listener;
			this.path = path;
			this.mode = mode;
		}
	}

	private static final Map<List<Object>, DbxFileSystem> systems = new HashMap<List<Object>, DbxFileSystem>();

	private final List<Object> key;
	private final DbxAccount account;
	private final List<Watch> watches = new CopyOnWriteArrayList<Watch>();
	private boolean synced;
	private boolean ended;

	private DbxFileSystem(List<Object> key, DbxAccount account) {
		this.key = key;
		this.account = account;
	}

	public static synchronized DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
		if (account == null || !account.manager.hasLinkedAccount())
			throw new DbxException.Unauthorized("no linked account");
		List<Object> key = Arrays.<Object>asList(account.manager.context, account.manager.appKey, account.root);
		DbxFileSystem fs = systems.get(key);
		if (fs == null) {
			account.root.mkdirs();
			fs = new DbxFileSystem(key, account);
			systems.put(key, fs);
		}
		return fs;
	}

	public DbxAccount getAccount() {
		return account;
	}

	// The files of a folder, by name.
	public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
		File[] files = file(path).listFiles();
		if (files == null)
			throw new DbxException("not a folder: " + path);
		Arrays.sort(files);
		List<DbxFileInfo> infos = new ArrayList<DbxFileInfo>();
		for (File f : files)
			if (f.isFile())
				infos.add(new DbxFileInfo(new DbxPath(path.toString().replaceAll("/$", "") + "/" + f.getName())));
		return infos;
	}

	public DbxFile open(DbxPath path) throws DbxException {
		if (!file(path).isFile())
			throw new DbxException("no such file: " + path);
		return new DbxFile(this, path);
	}

	// Creates an empty file; fails if there is one.
	public DbxFile create(DbxPath path) throws IOException {
		if (!file(path).createNewFile())
			throw new DbxException("file exists: " + path);
		changed(path);
		return new DbxFile(this, path);
	}

	public boolean exists(DbxPath path) throws DbxException {
		return file(path).exists();
	}

	public void delete(DbxPath path) throws DbxException {
		if (!file(path).delete())
			throw new DbxException("cannot delete: " + path);
		changed(path);
	}

	public boolean hasSynced() {
		return synced;
	}

	public void syncNowAndWait() throws DbxException {
		check();
		synced = true;
	}

	public void awaitFirstSync() throws DbxException {
		check();
		synced = true;
	}

	// Drops the listeners; this file system fails from now on and forAccount makes a new one.
	public void shutDown() {
		synchronized (DbxFileSystem.class) {
			ended = true;
			watches.clear();
			systems.remove(key);
		}
	}

	public void addPathListener(PathListener listener, DbxPath path, PathListener.Mode mode) {
		watches.add(new Watch(listener, path, mode));
	}

	public void removePathListenerAll(PathListener listener) {
		for (Watch w : watches)
			if (w.listener == listener)
				watches.remove(w);
	}

	File file(DbxPath path) throws DbxException {
		check();
		return new File(account.root, path.toString().substring(1));
	}

	// Tells the listeners of the path and of its folder (PATH_OR_CHILD).
	void changed(DbxPath path) {
		String s = path.toString();
		String parent = s.substring(0, Math.max(1, s.lastIndexOf('/')));
		for (Watch w : watches)
			if (w.path.toString().equals(s) || w.path.toString().equals(parent))
				w.listener.onPathChange(this, path, w.mode);
	}

	private void check() throws DbxException {
		if (ended || !account.manager.hasLinkedAccount())
			throw new DbxException("file system is shut down or its account unlinked");
	}
}
