package church.i18n.resources.bundles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Objects;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This bundle merges several base names for one locale. The source added first wins when several
 * contain the same key.
 */
public class SingleLocaleMultiResourceBundle extends ResourceBundle implements MultiResourceBundle {
    private static final Logger log = LoggerFactory.getLogger(SingleLocaleMultiResourceBundle.class);

    private final List<ResourceBundle> bundles = new ArrayList<>();
    private final Locale locale;

    public SingleLocaleMultiResourceBundle(Locale locale) {
        this.locale = locale;
    }

    @Override
    protected Object handleGetObject(String key) {
        log.trace("handleGetObject(key = [{}])", key);
        // Returning null makes ResourceBundle.getObject throw MissingResourceException when no
        // parent supplies the key.
        return this.bundles.stream()
                .map(delegate -> ownObject(delegate, key))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    // A delegate's getObject and containsKey also search its parent chain, the files of less
    // specific locales, such as ROOT for fr. Those locales have bundles of their own later in the
    // search order, so only the delegate's own entries are read here. The bundles that getBundle
    // loads from properties files and list classes expose them publicly.
    private static Object ownObject(ResourceBundle delegate, String key) {
        if (delegate instanceof PropertyResourceBundle) {
            return ((PropertyResourceBundle) delegate).handleGetObject(key);
        }
        if (delegate instanceof ListResourceBundle) {
            return ((ListResourceBundle) delegate).handleGetObject(key);
        }
        return delegate.containsKey(key) ? delegate.getObject(key) : null;
    }

    @Override
    public Enumeration<String> getKeys() {
        log.trace("getKeys()");
        // Keys are merged into a set, so duplicates collapse and order is not kept. A delegate's
        // keys include its parent chain's, which this bundle does not answer for.
        return Collections.enumeration(this.bundles.stream()
                .filter(Objects::nonNull)
                .flatMap(delegate -> Collections.list(delegate.getKeys()).stream()
                        .filter(key -> ownObject(delegate, key) != null))
                .collect(Collectors.toSet()));
    }

    @Override
    protected Set<String> handleKeySet() {
        log.trace("handleKeySet()");
        // The inherited key set is built once and kept, so it would miss sources added later.
        return Set.copyOf(Collections.list(getKeys()));
    }

    @Override
    public MultiResourceBundle addMessageSources(String... fileLocations) {
        if (fileLocations == null) {
            return this;
        }

        for (String fileLocation : fileLocations) {
            if (fileLocation != null) {
                // getBundle throws MissingResourceException when no bundle exists for the base
                // name.
                ResourceBundle bundle = ResourceBundle.getBundle(fileLocation, this.locale);
                // getBundle may return a less specific fallback, such as fr when asked for fr_CA.
                // Only exact locale matches are kept, and fallbacks are served by their own locale
                // entry.
                if (this.locale.equals(bundle.getLocale())) {
                    this.bundles.add(bundle);
                }
            }
        }
        return this;
    }

    @Override
    public Locale getLocale() {
        return this.locale;
    }
}
