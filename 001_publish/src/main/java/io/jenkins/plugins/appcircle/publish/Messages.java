/*
 * Looks up the plugin's localized display name from the resource bundle tied to Messages, either
 * as a string formatted now or as a Localizable resolved later.
 */
package io.jenkins.plugins.appcircle.publish;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

@Restricted(NoExternalUse.class)
public class Messages {

    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String AppcirclePublish_DescriptorImpl_DisplayName() {
        return holder.format("AppcirclePublish.DescriptorImpl.DisplayName");
    }

    /**
     * @see #AppcirclePublish_DescriptorImpl_DisplayName()
     */
    public static Localizable _AppcirclePublish_DescriptorImpl_DisplayName() {
        // Keeps only the bundle holder and key, so the text is resolved when the Localizable is
        // turned into a string.
        return new Localizable(holder, "AppcirclePublish.DescriptorImpl.DisplayName");
    }
}
