/*
 * The application: gives S and Trial the application context before any screen, widget or job
 * needs a text or a trial verdict.
 */
package fr.ixtedor.tasks;

import android.app.Application;

/** Point d'entrée du processus. */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        S.init(this);
        Trial.init(this);
    }
}
