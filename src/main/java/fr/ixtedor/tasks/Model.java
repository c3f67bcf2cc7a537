/*
 * Plain data classes for memos, attachments, categories, projects and tasks, each built by a
 * static parse from one API JSON object. Parsing uses opt* lookups, so a missing key falls back to
 * a default instead of throwing. Nullable fields test isNull first, so a JSON null becomes Java
 * null or 0 rather than being read as text. Every class is Serializable so it can travel in Intent
 * extras, as MemosView does with a Memo.
 */
package fr.ixtedor.tasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Objets métier parsés depuis le JSON de l'API. */
final class Model {
    /**
     * Never instantiated; Model only groups the nested classes.
     */
    private Model() {}

    static final class Memo implements Serializable {
        long id;
        String title = "", text = "", html = "";
        boolean formatted;
        /**
         * 0 means no category; MemosView's "no category" filter relies on this.
         */
        long categoryId;
        String category, categoryColor;
        String visibility = "private";
        boolean mine = true;
        String owner = "";
        String updatedAt;
        final List<Attachment> attachments = new ArrayList<>();

        static Memo parse(JSONObject o) {
            Memo m = new Memo();
            m.id = o.optLong("id");
            m.title = o.optString("title");
            m.text = o.optString("text", "");
            m.html = o.optString("html", "");
            m.formatted = o.optBoolean("formatted");
            // isNull is true for a missing key as well as an explicit null, so both give 0.
            m.categoryId = o.isNull("category_id") ? 0 : o.optLong("category_id");
            // Checking isNull first keeps a JSON null from being read as the string "null"; the
            // result is Java null, which Card.bind uses to omit the category.
            m.category = o.isNull("category") ? null : o.optString("category", null);
            m.categoryColor = o.isNull("category_color") ? null : o.optString("category_color", null);
            m.visibility = o.optString("visibility", "private");
            // Defaults to true when the key is absent, so such memos count as the user's own and
            // can be deleted from the list.
            m.mine = o.optBoolean("mine", true);
            m.owner = o.optString("owner_name", "");
            m.updatedAt = o.isNull("updated_at") ? null : o.optString("updated_at", null);
            JSONArray atts = o.optJSONArray("attachments");
            // A missing array leaves attachments empty, and entries that are not objects are
            // skipped.
            if (atts != null) for (int i = 0; i < atts.length(); i++) {
                JSONObject a = atts.optJSONObject(i);
                if (a == null) continue;
                Attachment at = new Attachment();
                at.id = a.optLong("id");
                at.size = a.optLong("size");
                at.name = a.optString("name");
                at.url = a.optString("url");
                m.attachments.add(at);
            }
            return m;
        }
    }

    static final class Attachment implements Serializable {
        long id;
        String name, url;
        long size;
    }

    static final class Category implements Serializable {
        long id;
        long parentId;
        /**
         * These defaults apply when the API omits the fields.
         */
        String name = "", label = "", color = "#3b82f6";
        String visibility = "private";
        boolean mine;

        static Category parse(JSONObject o) {
            Category c = new Category();
            c.id = o.optLong("id");
            c.parentId = o.isNull("parent_id") ? 0 : o.optLong("parent_id");
            c.name = o.optString("name");
            // The label falls back to the name, so the category picker always has text to show.
            c.label = o.optString("label", c.name);
            c.color = o.optString("color", "#3b82f6");
            c.visibility = o.optString("visibility", "private");
            c.mine = o.optBoolean("mine");
            return c;
        }
    }

    static final class Project implements Serializable {
        long id;
        String name = "", color = "#3b82f6";
        String visibility = "private";
        boolean mine;

        static Project parse(JSONObject o) {
            Project p = new Project();
            p.id = o.optLong("id");
            p.name = o.optString("name");
            p.color = o.optString("color", "#3b82f6");
            p.visibility = o.optString("visibility", "private");
            p.mine = o.optBoolean("mine");
            return p;
        }
    }

    static final class Task implements Serializable {
        long id;
        String title = "", description = "";
        String status = "pending"; // pending | completed
        String due; // ou null
        /**
         * 0 also covers a JSON null or a missing project_id, through the isNull check in parse.
         */
        long projectId; // 0 = sans projet
        String project, projectColor;
        String visibility = "private";
        String recurrence = "none", recurrenceJson = "{}";
        String completedAt;
        String owner = "";
        boolean mine = true;

        /**
         * Only the exact status "completed" counts as done; any other value reads as not done.
         */
        boolean done() {
            return "completed".equals(status);
        }

        static Task parse(JSONObject o) {
            Task t = new Task();
            t.id = o.optLong("id");
            t.title = o.optString("title");
            t.description = o.optString("description", "");
            t.status = o.optString("status", "pending");
            t.due = o.isNull("due_date") ? null : o.optString("due_date", null);
            t.projectId = o.isNull("project_id") ? 0 : o.optLong("project_id");
            t.project = o.isNull("project") ? null : o.optString("project", null);
            t.projectColor = o.isNull("project_color") ? null : o.optString("project_color", null);
            t.recurrence = o.optString("recurrence_type", "none");
            // The recurrence object is kept as text because JSONObject is not Serializable; a
            // missing object becomes "{}".
            JSONObject rec = o.optJSONObject("recurrence");
            t.recurrenceJson = rec == null ? "{}" : rec.toString();
            t.visibility = o.optString("visibility", "private");
            t.mine = o.optBoolean("mine", true);
            t.owner = o.optString("owner_name", "");
            t.completedAt = o.isNull("completed_at") ? null : o.optString("completed_at", null);
            return t;
        }

        /**
         * Re-parses on every call and returns an empty object for malformed text, so callers never
         * receive null.
         */
        JSONObject recurrenceObj() {
            try {
                return new JSONObject(recurrenceJson);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
    }
}
