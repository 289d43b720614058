/*
 * Stand-in for the host web framework's settings container: a selected tab that requires
 * activation is activated.
 */
package rs.zendenix.icmynet.view.framework.client.ui.settings;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;

import rs.zendenix.icmynet.view.commons.panel.RequiresActivate;
import rs.zendenix.icmynet.view.commons.tab.AdvancedTabPanel;

public abstract class SettingsTabContainer extends Composite {

    protected void constructor(final AdvancedTabPanel tabs) {
        tabs.addSelectionHandler(new SelectionHandler<Integer>() {
            @Override
            public void onSelection(SelectionEvent<Integer> event) {
                Widget tab = tabs.getWidget(event.getSelectedItem());
                if (tab instanceof RequiresActivate) {
                    ((RequiresActivate) tab).activate();
                }
            }
        });
    }

    protected abstract String getSettingsItemName();
}
