/*
 * Form pieces shared by the settings screen and the two editors.
 */
package fr.ixtedor.tasks;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Set;

/** Éléments de formulaire communs. */
final class Form {

    private Form() {}

    /**
     * Choix du partage : un bouton radio par public offert, dans l'ordre privé, conjoint, foyer.
     * Une valeur non offerte coche « privé ».
     */
    static final class Share {
        private static final String[] VALUES = {Prefs.SHARE_PRIVATE, Prefs.SHARE_COUPLE, Prefs.SHARE_FOYER};
        private static final int[] LABELS = {R.string.s_prive_moi_uniquement,
                R.string.s_mon_conjoint_et_moi, R.string.s_tout_le_foyer};

        final RadioGroup group;

        Share(Context c, Set<String> options, String value) {
            group = new RadioGroup(c);
            group.setOrientation(RadioGroup.VERTICAL);
            String checked = options.contains(value) ? value : Prefs.SHARE_PRIVATE;
            for (int i = 0; i < VALUES.length; i++) {
                if (!options.contains(VALUES[i])) continue;
                RadioButton b = new RadioButton(c);
                // The id is the value's index + 1, so value() maps the checked id straight back.
                b.setId(i + 1);
                b.setText(S.t(LABELS[i]));
                b.setTextSize(15);
                b.setMinHeight(Ui.dp(c, 44));
                group.addView(b);
                if (VALUES[i].equals(checked)) b.setChecked(true);
            }
        }

        String value() {
            int id = group.getCheckedRadioButtonId();
            return id >= 1 && id <= VALUES.length ? VALUES[id - 1] : Prefs.SHARE_PRIVATE;
        }
    }
}
