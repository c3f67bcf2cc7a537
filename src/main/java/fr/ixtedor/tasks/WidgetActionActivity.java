// SKELETON: to be replaced.
package fr.ixtedor.tasks;

public class WidgetActionActivity extends android.app.Activity {

}
