/*
 * Looks up the plugin's localized display name from the resource bundle tied to Messages, either
 * as a string formatted now or as a Localizable resolved later.
 */
package io.jenkins.plugins.appcircle.publish;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Localized message accessors for this package; the restriction keeps other plugins from calling
 * them, so keys can change freely.
 */
@Restricted(NoExternalUse.class)
public class Messages {

    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String AppcirclePublish_DescriptorImpl_DisplayName() {
        return holder.format("AppcirclePublish.DescriptorImpl.DisplayName");
    }

    /**
     * Returns an unformatted handle so the text resolves in the viewer's locale when rendered, not
     * now.
     *
     * @see #AppcirclePublish_DescriptorImpl_DisplayName()
     */
    public static Localizable _AppcirclePublish_DescriptorImpl_DisplayName() {
        // Keeps only the bundle holder and key, so the text is resolved when the Localizable is
        // turned into a string.
        return new Localizable(holder, "AppcirclePublish.DescriptorImpl.DisplayName");
    }
}
