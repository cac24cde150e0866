/*
 * Answers message lookups across several locales by keeping one SingleLocaleMultiResourceBundle
 * per locale, each built from the same list of resource base names. The constructor loads ROOT and
 * the default locale, and getString(String, Locale) loads other locales the first time they are
 * asked for. The list-based getString expands the caller's locales into their candidate chains,
 * appends the default and ROOT, and returns the first hit. addMessageSources pushes new names into
 * every loaded bundle and records them for bundles loaded later. One read-write lock guards the
 * name list and the loading of bundles.
 */
package church.i18n.resources.bundles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolyglotMultiResourceBundle implements MultiResourceBundle {
    private static final Logger log = LoggerFactory.getLogger(PolyglotMultiResourceBundle.class);
    // Names a locale's less specific forms as getBundle does; their ROOT is left to the end.
    private static final ResourceBundle.Control CANDIDATES =
            ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT);

    // Concurrent, because getString(String, Locale) and the set that getLocales returns read it
    // outside the lock.
    private final Map<Locale, SingleLocaleMultiResourceBundle> locales = new ConcurrentHashMap<>();
    /**
     * Base names in the order they were added; bundles search them in this order, so earlier names
     * win for a shared key.
     */
    private final List<String> resources = new ArrayList<>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Never null after construction, because a null argument falls back to Locale.getDefault().
     */
    private final Locale defaultLocale;

    public PolyglotMultiResourceBundle(Locale defaultLocale, String... resourceFilenames) {
        log.trace("PolyglotMultiResourceBundle(defaultLocale = [{}], resourceFilenames = [{}])",
                defaultLocale, resourceFilenames);
        lock.writeLock().lock();
        try {
            this.defaultLocale = defaultLocale == null ? Locale.getDefault() : defaultLocale;
            if (resourceFilenames != null) {
                // Null names are kept in the list, but SingleLocaleMultiResourceBundle skips them
                // when it loads sources.
                this.resources.addAll(Arrays.asList(resourceFilenames));
            }

            // getBundle throws MissingResourceException for a base name with no files at all, so
            // such a name fails here at construction.
            loadLocale(Locale.ROOT); //read fallback options first
            loadLocale(this.defaultLocale);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public PolyglotMultiResourceBundle(String... resourceFilenames) {
        this(Locale.getDefault(), resourceFilenames);
    }

    /**
     * Returns empty when the key is null or no searched locale has it; any searched locale not yet
     * loaded is loaded as a side effect.
     */
    public Optional<String> getString(String key, List<Locale> prioritizedLocales) {
        log.trace("getString(key = [{}], prioritizedLocales = [{}])", key, prioritizedLocales);

        if (key == null) {
            return Optional.empty();
        }

        // The search order is the caller's locales, then the default, then ROOT. For example, [fr]
        // with default en searches fr, en, ROOT. Each locale is followed by its less specific
        // forms, because a bundle keeps only the files of its exact locale: [fr_CA] searches
        // fr_CA, fr, en, ROOT.
        List<Locale> searchLocales = new ArrayList<>();
        if (prioritizedLocales != null) {
            searchLocales.addAll(prioritizedLocales);
        }
        searchLocales.add(this.defaultLocale);
        searchLocales.add(Locale.ROOT);

        Optional<String> result;
        // The write lock is held across the whole search because getString(String, Locale) may
        // load locales; the lock is reentrant, and a write-lock holder may also take the read
        // lock.
        lock.writeLock().lock();
        try {
            result = searchLocales.stream()
                    .filter(Objects::nonNull)
                    .flatMap(locale -> CANDIDATES.getCandidateLocales("", locale).stream()
                            .filter(candidate -> candidate.equals(locale)
                                    || !Locale.ROOT.equals(candidate)))
                    // fr_CA followed by fr, or a default that a caller also named, would otherwise
                    // search the same locale twice.
                    .distinct()
                    .map(locale -> this.getString(key, locale))
                    .flatMap(Optional::stream)
                    .findFirst();
        } finally {
            lock.writeLock().unlock();
        }
        return result;
    }

    public Optional<String> getString(String key, Enumeration<Locale> locales) {
        log.trace("getString(key = [{}], locales = [{}])", key, locales);
        // A null enumeration is treated as no caller locales, so the default and ROOT are still
        // searched.
        if (locales == null) {
            return this.getString(key, Collections.emptyList());
        } else {
            return getString(key, Collections.list(locales));
        }
    }

    public Optional<String> getString(String key, Locale locale) {
        log.trace("getString(key = [{}], locale = [{}])", key, locale);
        if (locale == null || key == null) {
            return Optional.empty();
        }

        // loadLocale checks the map again under the write lock, so two threads that both miss here
        // still load the locale only once.
        if (this.locales.get(locale) == null) {
            loadLocale(locale);
        }

        lock.readLock().lock();
        try {
            // No source for this locale has the key, so ResourceBundle.getString throws
            // MissingResourceException, which becomes an empty result.
            return Optional.of(this.locales.get(locale).getString(key));
        } catch (MissingResourceException ex) {
            log.info("Cannot find key {} for locale: {}", key, locale, ex);
        } finally {
            lock.readLock().unlock();
        }

        return Optional.empty();

    }

    /**
     * Does nothing if the locale is already loaded. A locale with no files of its own gets a
     * bundle with no delegates, so every lookup for it comes back empty.
     */
    public PolyglotMultiResourceBundle loadLocale(Locale locale) {
        log.trace("loadLocale(locale = [{}])", locale);
        lock.writeLock().lock();
        try {
            if (locales.containsKey(locale)) {
                return this;
            }

            SingleLocaleMultiResourceBundle singleLocaleMultiResourceBundle = new SingleLocaleMultiResourceBundle(locale);
            singleLocaleMultiResourceBundle.addMessageSources(resources.toArray(new String[0]));

            // The bundle goes into the map only after its sources are added, so readers outside
            // the lock never see a half-filled bundle.
            locales.put(locale, singleLocaleMultiResourceBundle);
        } finally {
            lock.writeLock().unlock();
        }
        return this;
    }

    public Set<Locale> getLocales() {
        log.trace("getLocales()");
        // Returns a live view of the map's keys rather than a copy, so it grows as more locales
        // load.
        return locales.keySet();
    }

    @Override
    public MultiResourceBundle addMessageSources(String... fileLocations) {
        log.trace("addMessageSources(fileLocations = [{}])", fileLocations);
        if (fileLocations == null) {
            return this;
        }
        lock.writeLock().lock();
        try {
            // Loaded bundles get the new names now, and the list records them so that bundles
            // loaded later also get them.
            locales.forEach((k, v) -> v.addMessageSources(fileLocations));
            Arrays.stream(fileLocations).filter(Objects::nonNull).forEach(this.resources::add);
        } finally {
            lock.writeLock().unlock();
        }
        return this;
    }
}
