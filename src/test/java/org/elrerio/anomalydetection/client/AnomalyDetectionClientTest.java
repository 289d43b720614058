/*
 * GWT tests of the anomaly detection screen and its settings panel, run inside the GWT module
 * named by getModuleName. The screen test puts a one-hour timeframe (the two instants are 3600000
 * ms apart) into the shared framework state, then attaches and activates the module. It then
 * checks that activation put that timeframe into the time interval label and the React bridge, and
 * sized the React panel. The settings test attaches the settings widget and checks its single
 * configuration tab and its name.
 */
package org.elrerio.anomalydetection.client;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.Date;

import rs.zendenix.icmynet.view.commons.react.ElrerioReactPanel;
import rs.zendenix.icmynet.view.framework.client.Framework;
import rs.zendenix.icmynet.view.framework.client.state.ReactGwtBridge;

public class AnomalyDetectionClientTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "org.elrerio.anomalydetection.AnomalyDetection";
    }

    public void testScreenTakesFrameworkTimeframeOnActivation() {
        Date start = new Date(1796169420000L);
        Date end = new Date(1796173020000L);
        Framework.getState().setTimeframe(new Framework.Timeframe(start, end));
        AnomalyDetectionModule module = new AnomalyDetectionModule();
        RootPanel.get().add(module);

        module.setActive();

        DateTimeFormat format = DateTimeFormat.getFormat("yyyy-MM-dd HH:mm");
        assertEquals(format.format(start) + " - " + format.format(end), module.timeInterval.getElement().getInnerText());
        assertEquals(start.getTime(), ReactGwtBridge.getStart());
        assertEquals(end.getTime(), ReactGwtBridge.getEnd());
        ElrerioReactPanel panel = (ElrerioReactPanel) module.content.getWidget(0);
        // The expected width is the browser window's client width minus 10 pixels, read when the
        // assertion runs, so the check does not depend on the window size.
        assertEquals((Window.getClientWidth() - 10) + "px", panel.getElement().getStyle().getWidth());
        assertEquals("anomalydetection", module.getTag());
    }

    public void testSettingsHoldConfigurationTab() {
        ADSettings settings = new ADSettings();
        RootPanel.get().add(settings);

        assertEquals(1, settings.tabs.getWidgetCount());
        assertTrue(settings.tabs.getWidget(0) instanceof ADConfigurationTab);
        assertEquals("anomalydetection", settings.getSettingsItemName());
    }
}
