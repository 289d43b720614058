/*
 * A module screen that puts an embedded React panel under a time interval widget and keeps both in
 * step with the framework's shared state. The constructor binds the template, creates the React
 * panel, sizes it to the browser width and adds a handler that resizes it whenever the window
 * changes. Each activation copies the framework's current timeframe into the time widget and
 * forwards that timeframe's start and end to the React side through the bridge.
 */
package org.elrerio.anomalydetection.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

import rs.zendenix.icmynet.view.commons.react.ElrerioReactPanel;
import rs.zendenix.icmynet.view.framework.client.Framework;
import rs.zendenix.icmynet.view.framework.client.module.Module;
import rs.zendenix.icmynet.view.framework.client.state.ReactGwtBridge;
import rs.zendenix.icmynet.view.framework.client.ui.time.TimeInterval;

public class AnomalyDetectionModule extends Composite implements Module {

    interface AnomalyDetectionModuleUiBinder extends UiBinder<Widget, AnomalyDetectionModule> {}
    /**
     * Identifier that getTag reports for this module.
     */
    public static final String TAG = "anomalydetection";

    private static AnomalyDetectionModuleUiBinder uiBinder = GWT.create(AnomalyDetectionModuleUiBinder.class);

    /**
     * Kept as a field so the resize handler can reach the same panel after construction.
     */
    private ElrerioReactPanel reactPanel;

    @UiField
    TimeInterval timeInterval;

    @UiField
    FlowPanel content;

    public AnomalyDetectionModule() {
        initWidget(uiBinder.createAndBindUi(this));
        reactPanel = new ElrerioReactPanel("anomalydetection", "anomalydetection");
        // The width is the browser's client width minus 10 pixels, so a 1280-pixel window gives a
        // 1270-pixel panel.
        reactPanel.setContentWidth(Window.getClientWidth() - 10);

        // Recomputes the same width on every resize so the panel follows the window.
        Window.addResizeHandler(new ResizeHandler() {
            @Override
            public void onResize(ResizeEvent event) {
                reactPanel.setContentWidth(Window.getClientWidth() - 10);
            }
        });

        // Added after binding, because content only exists once createAndBindUi has filled in the
        // UiField.
        content.add(reactPanel);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void setInactive() {
        // NOOP
    }

    @Override
    public void setActive() {
        // The timeframe is read at activation time, so any change made while this module was
        // inactive appears when it becomes active again.
        timeInterval.setTimeframe(Framework.getState().getTimeframe());
        // Start and end are passed as the numbers returned by getTime(), not as the timeframe
        // object.
        ReactGwtBridge.timeframeChangeHandler(Framework.getState().getTimeframe().getStart().getTime(), Framework.getState().getTimeframe().getEnd().getTime());
    }

    @Override
    public void onModuleSwitch(String moduleFrom, Map<String, String> parameters) {
        // NOOP
    }

}
