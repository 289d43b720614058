/*
 * Stand-in for the host web framework's resource bundle: its global and settings stylesheets.
 */
package rs.zendenix.icmynet.view.framework.client.resource;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public interface AppBundle extends ClientBundle {

    AppBundle instance = GWT.create(AppBundle.class);

    @Source("global.css")
    @CssResource.NotStrict
    CssResource globalStyle();

    @Source("settings.css")
    @CssResource.NotStrict
    CssResource settingsStyle();
}
