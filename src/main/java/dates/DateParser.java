package dates;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatta le date dei titoli come vengono mostrate, per esempio "12 mar 2020".
 */
public final class DateParser {

    /**
     * Only static methods; the private constructor blocks instances.
     */
    private DateParser() {
    }

    /**
     * Data nel fuso orario del dispositivo, con il mese abbreviato in italiano; null se la data
     * è null.
     */
    public static String format(Date date) {
        // 'd' has no leading zero: the 5th prints as 5, not 05.
        if (date == null) {
            return null;
        }
        // SimpleDateFormat non è thread-safe: se ne crea uno per chiamata
        return new SimpleDateFormat("d MMM yyyy", Locale.ITALIAN).format(date);
    }
}
