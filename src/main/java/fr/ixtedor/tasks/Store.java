/*
 * Keeps the app's tasks, projects, memos and categories in one shared instance and keeps them in
 * step with the server and a stored JSON copy. A refresh fetches a list through Api, swaps in
 * freshly parsed lists under the object lock, stamps the response with "_saved" and writes it out.
 * On failure it parses the last written file instead and sets offline. loadCache can fill the
 * lists from disk before any refresh, and the put and remove methods patch the lists after local
 * edits.
 */
package fr.ixtedor.tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* In-memory model plus one JSON file cache per data type. A successful refresh
 * writes the response to its file; a failed one falls back to that file. */
final class Store {

	/**
	 * Every caller shares this one instance, so all screens read and write the same lists and
	 * flags.
	 */
	static final Store I = new Store();

	/* tasks */
	List<Model.Task> tasks = new ArrayList<>();
	List<Model.Project> projects = new ArrayList<>();
	/**
	 * Day string taken from the tasks response, or the device's current day from Ui.isoDay when
	 * the response has none.
	 */
	String today = "";

	/* memos */
	List<Model.Memo> memos = new ArrayList<>();
	List<Model.Category> categories = new ArrayList<>();

	boolean tasksLoaded;
	boolean memosLoaded;
	boolean offline;        // true = last refresh fell back to the local cache
	/**
	 * Copied from the "_saved" stamp only when loadLocal falls back to a file; it is 0 if that
	 * file lacks the stamp.
	 */
	long savedAt;

	private Store() {
	}

	/* --- local files -------------------------------------------------- */

	private static java.io.File file(Context c, String name) {
		return new java.io.File(c.getFilesDir(), name + ".json");
	}

	/* Writes to a temporary file first, then renames it over the cache file. */
	private static void save(Context c, String name, JSONObject o) {
		try {
			java.io.File tmp = new java.io.File(c.getFilesDir(), name + ".tmp");
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
				out.write(o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
			// The stream is closed before the rename, so the cache file is replaced only after a
			// full write; any exception skips the rename and leaves the previous file.
			tmp.renameTo(file(c, name));
		} catch (Exception ignored) {
		}
	}

	private static JSONObject read(Context c, String name) {
		java.io.File f = file(c, name);
		if (!f.isFile()) {
			return null;
		}
		try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
			// The buffer is sized to the file length, the loop reads until read returns 0 or -1,
			// and only the off bytes actually read are decoded; any error yields null, like a
			// missing file.
			byte[] buf = new byte[(int) f.length()];
			int off = 0, n;
			while ((n = in.read(buf, off, buf.length - off)) > 0) {
				off += n;
			}
			return new JSONObject(new String(buf, 0, off, java.nio.charset.StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	/* --- apply a response to the in-memory model ---------------------- */

	synchronized void applyTasks(JSONObject o) {
		// Both lists are built in full before being assigned, and a missing array gives an empty
		// list rather than keeping the old data.
		List<Model.Project> ps = new ArrayList<>();
		JSONArray pa = o.optJSONArray("projects");
		if (pa != null) {
			for (int i = 0; i < pa.length(); i++) {
				ps.add(Model.Project.parse(pa.optJSONObject(i)));
			}
		}
		List<Model.Task> ts = new ArrayList<>();
		JSONArray ta = o.optJSONArray("tasks");
		if (ta != null) {
			for (int i = 0; i < ta.length(); i++) {
				ts.add(Model.Task.parse(ta.optJSONObject(i)));
			}
		}
		projects = ps;
		tasks = ts;
		today = o.optString("today", Ui.isoDay(System.currentTimeMillis()));
		tasksLoaded = true;
	}

	synchronized void applyMemos(JSONObject o) {
		List<Model.Category> cs = new ArrayList<>();
		JSONArray ca = o.optJSONArray("categories");
		if (ca != null) {
			for (int i = 0; i < ca.length(); i++) {
				cs.add(Model.Category.parse(ca.optJSONObject(i)));
			}
		}
		List<Model.Memo> ms = new ArrayList<>();
		JSONArray ma = o.optJSONArray("memos");
		if (ma != null) {
			for (int i = 0; i < ma.length(); i++) {
				ms.add(Model.Memo.parse(ma.optJSONObject(i)));
			}
		}
		categories = cs;
		memos = ms;
		memosLoaded = true;
	}

	/* --- refresh from the server --------------------------------------- */

	/* Returns the server's error message, or null on success or on any other failure. */
	String refreshTasks(Context c) {
		try {
			JSONObject o = new Api(new Prefs(c)).get("list_tasks");
			applyTasks(o);
			// The stamp is added after parsing, so only the saved copy carries it for loadLocal.
			o.put("_saved", System.currentTimeMillis());
			save(c, "tasks", o);
			offline = false;
			TasksWidget.updateAll(c);
			return null;
		} catch (Api.ApiException e) {
			// ApiException is caught before Exception so its message can be returned; both paths
			// fall back to the file.
			loadLocal(c, "tasks");
			return e.getMessage();
		} catch (Exception e) {
			loadLocal(c, "tasks");
			return null;
		}
	}

	String refreshMemos(Context c) {
		try {
			JSONObject o = new Api(new Prefs(c)).get("list_memos");
			applyMemos(o);
			o.put("_saved", System.currentTimeMillis());
			save(c, "memos", o);
			// offline is shared with refreshTasks, so a memo success clears it even if the last
			// tasks refresh fell back.
			offline = false;
			return null;
		} catch (Api.ApiException e) {
			loadLocal(c, "memos");
			return e.getMessage();
		} catch (Exception e) {
			loadLocal(c, "memos");
			return null;
		}
	}

	private void loadLocal(Context c, String name) {
		JSONObject o = read(c, name);
		// Set before the null check, so offline is true even when no file exists and the lists
		// stay as they were.
		offline = true;
		if (o == null) {
			return;
		}
		savedAt = o.optLong("_saved", 0);
		if ("tasks".equals(name)) {
			applyTasks(o);
		} else {
			applyMemos(o);
		}
	}

	/** Loads whatever is in the local caches for data not loaded yet. */
	void loadCache(Context c) {
		// Only data not yet loaded is read, so newer refreshed data is never overwritten; offline
		// and savedAt are left untouched.
		if (!tasksLoaded) {
			JSONObject t = read(c, "tasks");
			if (t != null) {
				applyTasks(t);
			}
		}
		if (!memosLoaded) {
			JSONObject m = read(c, "memos");
			if (m != null) {
				applyMemos(m);
			}
		}
	}

	/* --- local patches ------------------------------------------------- */

	synchronized void putTask(Model.Task t) {
		// A matching id is replaced in place, keeping its position; an unknown id goes to the
		// front.
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).id == t.id) {
				tasks.set(i, t);
				return;
			}
		}
		tasks.add(0, t);
	}

	synchronized void removeTask(long id) {
		// Walking backwards keeps unvisited indexes valid while every entry with that id is
		// removed.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			if (tasks.get(i).id == id) {
				tasks.remove(i);
			}
		}
	}

	synchronized void putMemo(Model.Memo m) {
		// Unlike putTask, the old memo is removed and the new one always goes to the front.
		for (int i = 0; i < memos.size(); i++) {
			if (memos.get(i).id == m.id) {
				memos.remove(i);
				break;
			}
		}
		memos.add(0, m);
	}

	synchronized void removeMemo(long id) {
		for (int i = memos.size() - 1; i >= 0; i--) {
			if (memos.get(i).id == id) {
				memos.remove(i);
			}
		}
	}

	void clear(Context c) {
		tasks = new ArrayList<>();
		projects = new ArrayList<>();
		memos = new ArrayList<>();
		categories = new ArrayList<>();
		// Resetting the flags lets loadCache and the next refresh fill the lists again; today,
		// offline and savedAt keep their values.
		memosLoaded = tasksLoaded = false;
		file(c, "tasks").delete();
		file(c, "memos").delete();
	}

	Model.Project project(long id) {
		for (Model.Project p : projects) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	Model.Category category(long id) {
		for (Model.Category c : categories) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}
}
