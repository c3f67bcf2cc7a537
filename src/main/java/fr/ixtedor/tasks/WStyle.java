// SKELETON: to be replaced.
package fr.ixtedor.tasks;

import android.content.Context;
import android.widget.RemoteViews;

final class WStyle {
    int warn, muted;
    static WStyle of(Context c, int id) { return new WStyle(); }
    static int density(Context c, int id) { return 2; }
    static long element(Context c, int id, long def) { return def; }
    static int click(Context c, int id) { return 0; }
    static void forget(Context c, int[] ids) { }
    static void show(RemoteViews rv, int viewId, boolean on) { }
    static void sizeSp(RemoteViews rv, int viewId, int sp) { }
    void frame(RemoteViews rv) { }
    void texts(RemoteViews rv, int... ids) { }
    void muteds(RemoteViews rv, int... ids) { }
    void accents(RemoteViews rv, int... ids) { }
    void chips(RemoteViews rv, int... ids) { }
    void buttons(RemoteViews rv, int... ids) { }
}
