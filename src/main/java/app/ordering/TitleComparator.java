/*
 * Orders named items with a primary-strength collator, so case and accents are ignored, and,
 * unless numericsFirst is set, pushes names starting with a non-letter after the rest. The static
 * helpers isSymbol and toSectionKey map a first character to a section key.
 */
package app.ordering;

import android.text.TextUtils;

import app.model2.Item;
import app.model2.Named;
import java.text.Collator;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts items by name. Unless numerics come first, names starting with a symbol go after all others.
 */

@SuppressWarnings("rawtypes")
public class TitleComparator implements Comparator<Item> {

    public final static Character SYMBOL_KEY = '#';

    protected final boolean numericsFirst;
    protected Collator collator;

    public TitleComparator(boolean numericsFirstParam) {
        super();

        this.numericsFirst = numericsFirstParam;

        collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);

    }

    /**
     * Converts a character to an upper case [A-Z] section key, or {@link #SYMBOL_KEY} for symbols.
     */
    public static Character toSectionKey(final Character sectionKey1) {
        Character key;
        if (isSymbol(sectionKey1))
            key = TitleComparator.SYMBOL_KEY;
        else {
            // Letters outside A-Z are decomposed with NFD and keep their base letter, so 'é'
            // becomes 'e' and then 'E'.
            if (!((sectionKey1 >= 'a' && sectionKey1 <= 'z') || (sectionKey1 >= 'A' && sectionKey1 <= 'Z'))) {
                key = Normalizer.normalize(sectionKey1.toString(), Normalizer.Form.NFD).charAt(0);
            } else {
                key = sectionKey1.charValue();
            }

            // Ø and Æ do not decompose under NFD, so they are mapped by hand.
            if (key == '\u00d8') {
                key = 'O';
            }

            if (key == '\u00c6') {
                key = 'A';
            }

        }
        return Character.toUpperCase(key);

    }

    @Override
    public int compare(Item o1, Item o2) {

        int mod = 1;

        // Sorting a list that holds any non-Named item fails with this exception.
        if (!(o1 instanceof Named && o2 instanceof Named)) {
            throw new RuntimeException("Invalid data both entities must implement " + Named.class.toString());
        }

        final Named t1 = (Named) o1;
        final Named t2 = (Named) o2;

        if (!this.numericsFirst) {
            // Handle punctuation
            if (!startsWithSymbol(t1) && startsWithSymbol(t2)) {
                return (-1 * mod);
            }
            if (startsWithSymbol(t1) && !startsWithSymbol(t2)) {
                return (1 * mod);
            }
        }

        // Else just compare the titles...
        return collator.compare(t1.getName(), t2.getName());

    }

    protected boolean startsWithSymbol(Named named) {
        String name = named.getName();
        return !TextUtils.isEmpty(name) && isSymbol(name.charAt(0));
    }

    public static boolean isSymbol(final Character theKey) {
        // Digits and punctuation both count as symbols; only letters and the space do not. So "3D
        // Print" goes after "Zeta" when numerics do not come first.
        return (!Character.isLetter(theKey) && (theKey != ' '));
    }

}
