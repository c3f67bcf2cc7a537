// SKELETON: to be replaced.
package fr.ixtedor.tasks;

final class AutoUpdate {
    static android.view.View controls(android.app.Activity a) { return new android.view.View(a); }
}
