/*
 * Receives the taps inside the widget's list (the list's template intent plus a row's fill-in
 * extras) and shows nothing. A task id above zero, from the row's circle, is handed to TasksWidget
 * as ACTION_TOGGLE; anything else, such as the row's text, opens MainActivity. Then it finishes.
 */
package fr.ixtedor.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Relais sans interface des touchers de la liste du widget. */
public class WidgetActionActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        long task = getIntent().getLongExtra(TasksWidget.EXTRA_TASK, 0L);
        if (task > 0) {
            sendBroadcast(new Intent(this, TasksWidget.class).setAction(TasksWidget.ACTION_TOGGLE)
                    .putExtra(TasksWidget.EXTRA_TASK, task));
        } else {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }
}
