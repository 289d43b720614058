/*
 * A settings container whose tab panel is built in code and handed to its UiBinder template before
 * the template is bound. The constructor binds the template, passes that same panel to the base
 * class, and makes sure the shared global and settings styles are injected.
 */
package org.elrerio.anomalydetection.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Widget;

import rs.zendenix.icmynet.view.commons.panel.RequiresActivate;
import rs.zendenix.icmynet.view.commons.tab.AdvancedTabPanel;
import rs.zendenix.icmynet.view.framework.client.resource.AppBundle;
import rs.zendenix.icmynet.view.framework.client.ui.settings.SettingsTabContainer;

public class ADSettings extends SettingsTabContainer implements RequiresActivate {

    interface Binder extends UiBinder<Widget, ADSettings> {
    }

    private static Binder uiBinder = GWT.create(Binder.class);

    /**
     * Marked as provided, so the template uses this instance instead of creating its own, and
     * field initializers run before the constructor body, so it is ready before binding.
     */
    @UiField(provided = true)
    AdvancedTabPanel tabs = new AdvancedTabPanel(40, Style.Unit.PX, false, false);

    public ADSettings() {
        initWidget(uiBinder.createAndBindUi(this));
        // Runs after binding, so the panel the base class receives already sits inside the bound
        // widget.
        constructor(tabs);
        AppBundle.instance.globalStyle().ensureInjected();
        AppBundle.instance.settingsStyle().ensureInjected();
    }

    @Override
    protected String getSettingsItemName() {
        // Returned to the base class as the name of this settings item.
        return "anomalydetection";
    }

    @Override
    public void activate() {

    }
}
