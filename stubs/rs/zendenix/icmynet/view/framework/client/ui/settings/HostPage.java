/*
 * Stand-in host page: does the host web framework's part. It sets the timeframe to the last hour,
 * shows the anomaly detection screen and settings under their names, and activates both.
 */
package rs.zendenix.icmynet.view.framework.client.ui.settings;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.Date;

import org.elrerio.anomalydetection.client.ADSettings;
import org.elrerio.anomalydetection.client.AnomalyDetectionModule;
import rs.zendenix.icmynet.view.framework.client.Framework;

public class HostPage implements EntryPoint {

    @Override
    public void onModuleLoad() {
        Date end = new Date();
        Framework.getState().setTimeframe(new Framework.Timeframe(new Date(end.getTime() - 3600000L), end));

        AnomalyDetectionModule module = new AnomalyDetectionModule();
        RootPanel.get().add(new Label(module.getTag()));
        RootPanel.get().add(module);

        ADSettings settings = new ADSettings();
        SettingsTabContainer container = settings;
        RootPanel.get().add(new Label(container.getSettingsItemName()));
        settings.setHeight("200px");
        RootPanel.get().add(settings);

        module.setActive();
        settings.activate();
    }
}
