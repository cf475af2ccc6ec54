package com.br.tallania.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The languages a profile can choose; search matches profiles by them.
 */
public class LocaleUtils {

    private static final List<Locale> LOCALES = Arrays.asList(
            new Locale("pt", "BR"), new Locale("pt", "PT"),
            new Locale("en", "US"), new Locale("en", "GB"),
            new Locale("es", "ES"), new Locale("es", "MX"));

    public static List<Locale> list() {
        return LOCALES;
    }

    /**
     * Whether the device's language is one of the offered ones.
     */
    public static boolean containsUserLanguage() {
        for (Locale locale : LOCALES) {
            if (locale.getLanguage().equals(Locale.getDefault().getLanguage())) {
                return true;
            }
        }
        return false;
    }
}
