// SKELETON: to be replaced.
package fr.ixtedor.tasks;

public class TaskEditActivity extends android.app.Activity {

}
