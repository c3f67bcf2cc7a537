// SKELETON: to be replaced.
package fr.ixtedor.tasks;

public class WidgetConfigure extends android.app.Activity {
    static android.app.PendingIntent pending(android.content.Context c, int id) { return null; }
}
