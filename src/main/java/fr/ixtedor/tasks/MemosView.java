/*
 * Builds the memos tab as a vertical layout holding a search field, a category chip, and a list
 * stacked under an empty-state label and a floating add button. Every change to the query or the
 * category filter calls rebuild, which refilters Store.I.memos into rows and notifies the adapter.
 * The adapter and the click handlers read rows by position, so rows changes only inside rebuild. A
 * tap opens MemoEditActivity for a result under REQ_EDIT, and a long press offers open or delete.
 * Deletion posts to the API on a worker thread, then updates the store and the list on the main
 * thread through h.
 */
package fr.ixtedor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Onglet Mémos : recherche, filtre, FAB, fiches enrichies. */
final class MemosView extends LinearLayout {
    /**
     * Request code for both new and existing memos, so the hosting activity can recognise either
     * returning result.
     */
    static final int REQ_EDIT = 32;
    private final Activity act;
    private final Prefs prefs;
    /**
     * Main-looper handler that the delete thread uses to touch views and Store.I back on the UI
     * thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    private final Adapter adapter = new Adapter();
    /**
     * Filtered view of Store.I.memos shown by the adapter; list callback positions index straight
     * into it.
     */
    private final List<Model.Memo> rows = new ArrayList<>();
    private final TextView chipCat, empty;
    /**
     * Trimmed, lower-cased search text; empty means no text filter.
     */
    private String query = "";
    /**
     * Set only by pickCategory; it also drives the chip colours and the category preset for a new
     * memo.
     */
    private long catFilter = 0; // 0 tous ; -1 sans catégorie ; >0 id catégorie

    MemosView(Activity a) {
        super(a);
        act = a;
        prefs = new Prefs(a);
        setOrientation(VERTICAL);

        EditText search = Ui.field(a, S.t(R.string.s_rechercher_dans_les_memos), null);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int af) {}

            public void onTextChanged(CharSequence s, int i, int b, int c) {}

            public void afterTextChanged(Editable e) {
                // Lower-casing with the same S.locale() as rebuild makes matching
                // case-insensitive, e.g. typing " Courses " filters on "courses".
                query = e.toString().trim().toLowerCase(S.locale());
                rebuild();
            }
        });
        LayoutParams slp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        slp.setMargins(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 6));
        addView(search, slp);

        chipCat = Ui.text(a, S.t(R.string.s_toutes_les_categories), 13, 0xFF202124, true);
        chipCat.setGravity(Gravity.CENTER_VERTICAL);
        chipCat.setPadding(Ui.dp(a, 14), 0, Ui.dp(a, 14), 0);
        chipCat.setSingleLine(true);
        chipCat.setEllipsize(TextUtils.TruncateAt.END);
        chipCat.setOnClickListener(v -> pickCategory());
        LayoutParams clp = new LayoutParams(WRAP_CONTENT, Ui.dp(a, 38));
        clp.setMargins(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 6));
        addView(chipCat, clp);

        FrameLayout stack = new FrameLayout(a);
        ListView list = new ListView(a);
        list.setDivider(null);
        list.setAdapter(adapter);
        list.setPadding(0, 0, 0, Ui.dp(a, 88)); // espace FAB
        // Without clipping, rows scroll into the bottom padding, so the last card can be lifted
        // clear of the button.
        list.setClipToPadding(false);
        // pos maps directly onto rows because the adapter counts rows and the list has no header
        // views.
        list.setOnItemClickListener((p, v, pos, id) -> open(rows.get(pos)));
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            actions(rows.get(pos));
            return true;
        });
        stack.addView(list);
        // Label drawn over the list in the FrameLayout; rebuild sets its message and clears it
        // when rows exist.
        empty = Ui.text(a, "", 15, 0xFF5F6368, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(Ui.dp(a, 32), 0, Ui.dp(a, 32), 0);
        stack.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextView fab = Ui.text(a, "+", 30, 0xFFFFFFFF, true);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.round(0xFF6D28D9, 0, 28, a));
        fab.setElevation(Ui.dp(a, 6));
        fab.setContentDescription(S.t(R.string.s_nouveau_memo));
        fab.setOnClickListener(v -> {
            // Without a token the button does nothing. A positive filter preselects that category,
            // while "all" (0) and "no category" (-1) both send 0.
            if (prefs.hasToken())
                a.startActivityForResult(new Intent(a, MemoEditActivity.class)
                                .putExtra("category", catFilter > 0 ? catFilter : 0),
                        REQ_EDIT);
        });
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(Ui.dp(a, 60), Ui.dp(a, 60),
                Gravity.END | Gravity.BOTTOM);
        flp.setMargins(0, 0, Ui.dp(a, 18), Ui.dp(a, 18));
        stack.addView(fab, flp);

        // Zero height with weight 1 gives the stack all the space left under the search field and
        // the chip.
        addView(stack, new LayoutParams(MATCH_PARENT, 0, 1));
        // Sets the initial unfiltered chip colours; otherwise styleChip runs only after a pick.
        styleChip();
    }

    /**
     * Any active filter highlights the chip, including -1 for "no category".
     */
    private void styleChip() {
        chipCat.setBackground(
                Ui.round(catFilter != 0 ? 0xFFEDE9FE : 0xFFF1F4F8, 0, 19, act));
        chipCat.setTextColor(catFilter != 0 ? 0xFF6D28D9 : 0xFF202124);
    }

    private void pickCategory() {
        List<Model.Category> cats = Store.I.categories;
        // Two fixed entries come first, then one per category, so the picked index maps back as 0
        // → all, 1 → no category, and which-2 → cats index; e.g. which=3 selects cats.get(1).
        String[] items = new String[cats.size() + 2];
        items[0] = S.t(R.string.s_toutes_les_categories_2);
        items[1] = S.t(R.string.s_sans_categorie_2);
        for (int i = 0; i < cats.size(); i++) items[i + 2] = "● " + cats.get(i).label;
        new AlertDialog.Builder(act).setTitle(S.t(R.string.s_filtrer_par_categorie))
                .setItems(items, (d, which) -> {
                    // cats was captured when the dialog opened, so the id comes from the same list
                    // the labels were built from.
                    catFilter = which == 0 ? 0 : which == 1 ? -1 : cats.get(which - 2).id;
                    // The chip text reuses the chosen item with its bullet prefix stripped, adding
                    // an icon and a dropdown arrow.
                    chipCat.setText(which == 0 ? S.t(R.string.s_toutes_les_categories) :
                            "\uD83D\uDDC2 " + items[which].replace("● ", "") + " ▾");
                    styleChip();
                    rebuild();
                }).show();
    }

    /**
     * Rebuilds rows in store order. A memo is kept only if it is mine or prefs allow shared ones,
     * if it matches catFilter (0 any, -1 only categoryId 0, >0 exact id), and, when a query is
     * set, if its title or text contains it. It notifies the adapter, so it must run on the main
     * thread.
     */
    void rebuild() {
        rows.clear();
        for (Model.Memo m : Store.I.memos) {
            if (!m.mine && !prefs.showShared()) continue;
            if (catFilter > 0 && m.categoryId != catFilter) continue;
            if (catFilter < 0 && m.categoryId != 0) continue;
            if (!query.isEmpty()) {
                boolean t = m.title.toLowerCase(S.locale()).contains(query);
                boolean b = m.text.toLowerCase(S.locale()).contains(query);
                if (!t && !b) continue;
            }
            rows.add(m);
        }
        adapter.notifyDataSetChanged();
        // Message priority is no token, then memos not yet loaded, then no rows, where an empty
        // query and a search with no results get different texts; otherwise the label is cleared.
        if (!prefs.hasToken()) empty.setText(S.t(R.string.s_connectez_l_application_a_votre_2));
        else if (!Store.I.memosLoaded) empty.setText(S.t(R.string.s_chargement_des_memos));
        else if (rows.isEmpty())
            empty.setText(S.t(query.isEmpty() ? R.string.s_aucun_memo_ici_touchez_pour : R.string.s_aucun_resultat));
        else empty.setText("");
    }

    private void open(Model.Memo m) {
        act.startActivityForResult(new Intent(act, MemoEditActivity.class).putExtra("memo", m), REQ_EDIT);
    }

    /**
     * Memos that are not mine skip the menu and open directly, so delete is offered only for the
     * user's own memos.
     */
    private void actions(Model.Memo m) {
        if (!m.mine) {
            open(m);
            return;
        }
        new AlertDialog.Builder(act).setTitle(m.title)
                .setItems(new String[]{S.t(R.string.s_ouvrir_modifier), S.t(R.string.s_supprimer_2)}, (d, w) -> {
                    if (w == 0) open(m);
                    else confirmDelete(m);
                }).show();
    }

    private void confirmDelete(Model.Memo m) {
        new AlertDialog.Builder(act).setTitle(S.t(R.string.s_supprimer_le_memo_2))
                .setMessage("« " + m.title + S.t(R.string.s_sera_supprime_definitivement)
                        + (m.attachments.isEmpty() ? "." : S.t(R.string.s_avec_ses) + m.attachments.size() + S.t(R.string.s_piece_s_jointe_s)))
                .setPositiveButton(S.t(R.string.s_supprimer), (d, w) -> new Thread(() -> {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("type", "memo");
                        o.put("id", m.id);
                        o.put("confirm", "delete");
                        new Api(prefs).post("delete_item", o);
                        // The store and the list change only after post returns without throwing.
                        h.post(() -> {
                            Store.I.removeMemo(m.id);
                            rebuild();
                            Ui.toast(act, S.t(R.string.s_memo_supprime));
                        });
                    } catch (Api.ApiException e) {
                        h.post(() -> Ui.toast(act, "✗ " + e.getMessage()));
                    } catch (Exception e) {
                        h.post(() -> Ui.toast(act, S.t(R.string.s_hors_connexion_reessayez)));
                    }
                }).start())
                .setNegativeButton(S.t(R.string.s_annuler), null).show();
    }

    /** Fiche mémo : bande de catégorie, titre, aperçu, méta. */
    private final class Card extends LinearLayout {
        /**
         * Colour strip at the card's left edge, repainted on every bind through GradientBar.
         */
        final View bar = new View(act);
        final TextView title = Ui.text(act, "", 15, 0xFF202124, true);
        final TextView preview = Ui.text(act, "", 13, 0xFF5F6368, false);
        final TextView meta = Ui.text(act, "", 11, 0xFF5F6368, false);

        /**
         * The outer padding spaces the cards apart because the list has no divider. The inner box
         * holds the strip and a text column that takes the remaining width.
         */
        Card() {
            super(act);
            setPadding(Ui.dp(act, 12), Ui.dp(act, 5), Ui.dp(act, 12), Ui.dp(act, 5));
            LinearLayout box = new LinearLayout(act);
            box.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 14, act));
            box.addView(bar, new LinearLayout.LayoutParams(Ui.dp(act, 5), MATCH_PARENT));
            LinearLayout text = new LinearLayout(act);
            text.setOrientation(VERTICAL);
            text.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            preview.setMaxLines(2);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            preview.setPadding(0, Ui.dp(act, 2), 0, Ui.dp(act, 4));
            meta.setSingleLine(true);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(title);
            text.addView(preview);
            text.addView(meta);
            box.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        /**
         * Sets every view each time, because the adapter reuses Card instances for different
         * memos.
         */
        void bind(Model.Memo m) {
            title.setText(m.title);
            // Collapses whitespace runs, including newlines, into single spaces, so the two
            // preview lines show content rather than blank breaks.
            String prev = m.text.replaceAll("\\s+", " ").trim();
            preview.setText(prev.isEmpty() ? S.t(R.string.s_memo_vide) : prev);
            StringBuilder sb = new StringBuilder();
            // Meta parts are joined with " · ": the date when parseIso gives a positive value, the
            // category, a share label unless the memo is "private", the shared owner, and the
            // attachment count.
            long t = Ui.parseIso(m.updatedAt);
            if (t > 0) sb.append(Ui.day(t));
            if (m.category != null) sb.append(sb.length() > 0 ? " · " : "").append("● ").append(m.category);
            if (!Prefs.SHARE_PRIVATE.equals(m.visibility)) sb.append(" · ").append(Ui.shareLabel(m.visibility));
            if (!m.mine) sb.append(S.t(R.string.s_partage_2)).append(m.owner.isEmpty() ? "" : S.t(R.string.s_par) + m.owner);
            if (!m.attachments.isEmpty()) sb.append(" · 📎 ").append(m.attachments.size());
            meta.setText(sb.toString());
            GradientBar.paint(bar, m.categoryColor);
        }
    }

    /** Barre verticale aux couleurs de la catégorie (transparente si aucune). */
    static final class GradientBar {
        /**
         * Only the top-left and bottom-left corners are rounded, since the radii go in pairs
         * top-left, top-right, bottom-right, bottom-left. This matches the box's 14dp rounding,
         * and r is in pixels, e.g. density 2.0 gives 28. A null hex paints transparent.
         */
        static void paint(View v, String hex) {
            GradientDrawable g = new GradientDrawable();
            g.setColor(hex == null ? Color.TRANSPARENT : Ui.color(hex, Color.TRANSPARENT));
            float r = v.getResources().getDisplayMetrics().density * 14;
            g.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
            v.setBackground(g);
        }
    }

    private final class Adapter extends BaseAdapter {
        public int getCount() {
            return rows.size();
        }

        public Object getItem(int p) {
            return rows.get(p);
        }

        /**
         * The position serves as the id, so ids are not stable across rebuilds.
         */
        public long getItemId(int p) {
            return p;
        }

        public View getView(int p, View v, ViewGroup g) {
            // Reuses the recycled view when it is already a Card; otherwise it builds a new one.
            Card c = v instanceof Card ? (Card) v : new Card();
            c.bind(rows.get(p));
            return c;
        }
    }
}
