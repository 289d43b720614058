/*
 * Placeholder for the host's React panel: it names the component, shows the timeframe that the
 * React bridge holds and takes the width it is given.
 */
package rs.zendenix.icmynet.view.commons.react;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;

import java.util.Date;

import rs.zendenix.icmynet.view.framework.client.state.ReactGwtBridge;

public class ElrerioReactPanel extends Composite {

    private final Label label = new Label();
    private final String component;

    public ElrerioReactPanel(String component, String id) {
        this.component = component;
        initWidget(label);
        getElement().setId(id);
        getElement().getStyle().setProperty("border", "1px dashed #999");
        ReactGwtBridge.addListener(this::render);
        render();
    }

    private void render() {
        DateTimeFormat format = DateTimeFormat.getFormat("yyyy-MM-dd HH:mm");
        label.setText("React component \"" + component + "\": " + format.format(new Date(ReactGwtBridge.getStart()))
                + " - " + format.format(new Date(ReactGwtBridge.getEnd())));
    }

    public void setContentWidth(int width) {
        setWidth(width + "px");
    }
}
