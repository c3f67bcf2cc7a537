// SKELETON: to be replaced.
package fr.ixtedor.tasks;

public class MainActivity extends android.app.Activity {

}
