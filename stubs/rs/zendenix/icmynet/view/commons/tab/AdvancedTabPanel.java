/*
 * Stand-in for the host web framework's tab panel: a TabLayoutPanel with the given bar height.
 * The host panel's two flags change nothing here.
 */
package rs.zendenix.icmynet.view.commons.tab;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.TabLayoutPanel;

public class AdvancedTabPanel extends TabLayoutPanel {

    public AdvancedTabPanel(double barHeight, Style.Unit barUnit, boolean firstFlag, boolean secondFlag) {
        super(barHeight, barUnit);
    }
}
