/*
 * Takes a key and language tags from the command line and builds one bundle over example.greetings
 * and example.extra, with en as the default. It prints the value for each tag looked up alone,
 * then the value of a prioritized lookup over all the tags in the given order.
 */
package church.i18n.resources.bundles.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import church.i18n.resources.bundles.PolyglotMultiResourceBundle;

/**
 * Plays the library's caller: prints what each locale given on the command line holds for a key,
 * then what the prioritized lookup over all of them gives. Usage: KEY [LANGUAGE-TAG ...]
 */
public class LookupExample {
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("usage: KEY [LANGUAGE-TAG ...], for example: greeting fr-CA de");
            return;
        }
        String key = args[0];
        PolyglotMultiResourceBundle bundle =
                new PolyglotMultiResourceBundle(Locale.ENGLISH, "example.greetings");
        // A source added later reaches the locales loaded so far and those loaded afterwards.
        bundle.addMessageSources("example.extra");

        List<Locale> locales = new ArrayList<>();
        // Starts at 1 because args[0] is the key; each locale is looked up alone and also kept for
        // the prioritized lookup.
        for (int i = 1; i < args.length; i++) {
            Locale locale = Locale.forLanguageTag(args[i]);
            locales.add(locale);
            // orElse turns an empty Optional into the visible text "(empty)".
            System.out.println(args[i] + ": " + bundle.getString(key, locale).orElse("(empty)"));
        }
        System.out.println("prioritized " + locales + ", then en, then ROOT: "
                + bundle.getString(key, locales).orElse("(empty)"));
    }
}
