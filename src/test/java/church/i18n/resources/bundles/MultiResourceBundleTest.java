/*
 * Exercises two bundle types over the resource files test.first and test.second.
 * PolyglotMultiResourceBundle keeps merged sources per loaded locale and answers lookups with an
 * Optional. SingleLocaleMultiResourceBundle acts as a plain ResourceBundle for one locale. The
 * default locale is pinned to English before any test runs and restored afterwards, since every
 * expected fallback value depends on it. The tests cover exact-locale lookup, prioritized lookup
 * falling back to the default and then ROOT, sources added after construction, preloading, and
 * first-added-wins merging.
 */
package church.i18n.resources.bundles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Base names test.first (ROOT, en, fr, fr_CA) and test.second (ROOT, fr). The JVM default locale
 * is en for the run, because ResourceBundle.getBundle falls back to it.
 */
class MultiResourceBundleTest {
    /**
     * Holds the JVM's locale from before the run so restoreDefaultLocale can put it back;
     * otherwise later tests in the same JVM would still see English.
     */
    private static Locale jvmDefault;

    @BeforeAll
    static void setDefaultLocale() {
        jvmDefault = Locale.getDefault();
        // This must happen before any bundle is built: with another default, getBundle for a
        // locale without a file, such as de, would fall back to that default's file instead of en.
        Locale.setDefault(Locale.ENGLISH);
    }

    @AfterAll
    static void restoreDefaultLocale() {
        Locale.setDefault(jvmDefault);
    }

    /**
     * Source order matters: test.first is added first, so it wins for a key both sources hold, as
     * "key" gives "first fr" rather than test.second's value.
     */
    private static PolyglotMultiResourceBundle both() {
        return new PolyglotMultiResourceBundle(Locale.ENGLISH, "test.first", "test.second");
    }

    @Test
    void looksUpOneLocaleFromItsExactSources() {
        PolyglotMultiResourceBundle bundle = both();
        assertEquals(Optional.of("first fr"), bundle.getString("key", Locale.FRENCH));
        // ROOT and en come from the constructor's preload; fr is present only because the lookup
        // above loaded it.
        assertEquals(Set.of(Locale.ROOT, Locale.ENGLISH, Locale.FRENCH), bundle.getLocales());
        // test.second has no fr_CA file, so its fr bundle is not among fr_CA's sources, and the
        // ROOT file behind test.first's fr_CA file is not either.
        assertEquals(Optional.empty(), bundle.getString("frOnly", Locale.CANADA_FRENCH));
        assertEquals(Optional.empty(), bundle.getString("rootOnly", Locale.CANADA_FRENCH));
        assertEquals(Optional.empty(), bundle.getString("missing", Locale.FRENCH));
        // A null key or a null locale gives an empty Optional instead of an exception.
        assertEquals(Optional.empty(), bundle.getString(null, Locale.FRENCH));
        assertEquals(Optional.empty(), bundle.getString("key", (Locale) null));
    }

    @Test
    void looksUpPrioritizedLocalesThenDefaultThenRoot() {
        PolyglotMultiResourceBundle bundle = both();
        assertEquals(Optional.of("first fr"),
                bundle.getString("key", List.of(Locale.GERMAN, Locale.FRENCH)));
        // de has no file in either source, so the list is exhausted and the default en answers.
        assertEquals(Optional.of("first en"), bundle.getString("key", List.of(Locale.GERMAN)));
        // secondOnly exists only in test.second's ROOT file, reached after both de and the default
        // en miss.
        assertEquals(Optional.of("second root"),
                bundle.getString("secondOnly", List.of(Locale.GERMAN)));
        // The default's file wins over the ROOT file behind fr's, and fr_CA is followed by fr.
        assertEquals(Optional.of("first en"), bundle.getString("enToo", List.of(Locale.FRENCH)));
        assertEquals(Optional.of("second fr"),
                bundle.getString("frOnly", List.of(Locale.CANADA_FRENCH)));
        // A null list skips straight to the default and then ROOT.
        assertEquals(Optional.of("first en"), bundle.getString("key", (List<Locale>) null));
        assertEquals(Optional.empty(), bundle.getString(null, List.of(Locale.FRENCH)));
        // The Enumeration overload follows the same order and null rule as the List one.
        assertEquals(Optional.of("second fr"),
                bundle.getString("frOnly", Collections.enumeration(List.of(Locale.FRENCH))));
        assertEquals(Optional.of("first en"),
                bundle.getString("key", (Enumeration<Locale>) null));
    }

    @Test
    void addedSourcesReachLoadedAndLaterLocales() {
        PolyglotMultiResourceBundle bundle =
                new PolyglotMultiResourceBundle(Locale.ENGLISH, "test.first");
        // A null array or a null element is skipped, and the same instance comes back for
        // chaining.
        assertSame(bundle, bundle.addMessageSources((String[]) null));
        assertSame(bundle, bundle.addMessageSources("test.second", null));
        // ROOT was preloaded before test.second was added, so this shows a late source reaching an
        // already loaded locale.
        assertEquals(Optional.of("second root"), bundle.getString("secondOnly", Locale.ROOT));
        // fr is loaded only after the add, so this shows the source also reaching later locales.
        assertEquals(Optional.of("second fr"), bundle.getString("frOnly", Locale.FRENCH));
        assertEquals(Optional.of("first fr"), bundle.getString("key", Locale.FRENCH));
    }

    @Test
    void constructorsPreloadRootAndDefaultAndLoadLocaleAddsOne() {
        Set<Locale> preloaded = Set.of(Locale.ROOT, Locale.ENGLISH);
        // A null locale falls back to the JVM default, en here, so ROOT and en are still
        // preloaded.
        assertEquals(preloaded,
                new PolyglotMultiResourceBundle((Locale) null, "test.first").getLocales());
        PolyglotMultiResourceBundle bundle = new PolyglotMultiResourceBundle("test.first");
        assertEquals(preloaded, bundle.getLocales());
        // Loading fr a second time adds no second entry and still returns the same instance.
        assertSame(bundle, bundle.loadLocale(Locale.FRENCH).loadLocale(Locale.FRENCH));
        assertEquals(Set.of(Locale.ROOT, Locale.ENGLISH, Locale.FRENCH), bundle.getLocales());
        // A base name with no file at all fails at construction rather than at lookup.
        assertThrows(MissingResourceException.class,
                () -> new PolyglotMultiResourceBundle(Locale.ENGLISH, "test.none"));
    }

    @Test
    void singleLocaleBundleMergesExactSourcesFirstAddedWins() {
        SingleLocaleMultiResourceBundle bundle = new SingleLocaleMultiResourceBundle(Locale.FRENCH);
        // The null name is skipped, leaving test.first as the only source at this point.
        bundle.addMessageSources("test.first", null);
        // The key set read before a source is added must not hide that source's keys.
        assertEquals(Set.of("key"), bundle.keySet());
        bundle.addMessageSources("test.second");
        assertTrue(bundle.containsKey("frOnly"));
        assertEquals("first fr", bundle.getString("key"));
        assertEquals("second fr", bundle.getObject("frOnly"));
        assertThrows(MissingResourceException.class, () -> bundle.getString("missing"));
        List<String> keys = Collections.list(bundle.getKeys());
        assertEquals(Set.of("key", "frOnly"), Set.copyOf(keys));
        // The size check shows getKeys yields each key once across both sources.
        assertEquals(2, keys.size());
        assertEquals(Locale.FRENCH, bundle.getLocale());

        // For de, test.first gives its en fallback and test.second its ROOT file: neither is kept.
        SingleLocaleMultiResourceBundle german = new SingleLocaleMultiResourceBundle(Locale.GERMAN);
        german.addMessageSources("test.first", "test.second");
        // de gets no keys, since only a source whose bundle is exactly for the requested locale
        // contributes.
        assertEquals(List.of(), Collections.list(german.getKeys()));
    }
}
