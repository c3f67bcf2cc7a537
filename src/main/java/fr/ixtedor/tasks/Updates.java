// SKELETON: to be replaced.
package fr.ixtedor.tasks;

final class Updates {
    static void store(android.content.Context c, org.json.JSONObject app) { }
    static String newerVersion(android.content.Context c) { return null; }
}
