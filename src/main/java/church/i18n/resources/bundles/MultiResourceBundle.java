/*
 * Contract for a bundle that can be given more message source base names.
 */
package church.i18n.resources.bundles;

public interface MultiResourceBundle {
    MultiResourceBundle addMessageSources(String... fileLocations);
}
