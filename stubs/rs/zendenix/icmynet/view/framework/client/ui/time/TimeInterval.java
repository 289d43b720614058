/*
 * Stand-in for the host web framework's time interval picker: it shows the timeframe it is given.
 */
package rs.zendenix.icmynet.view.framework.client.ui.time;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;

import rs.zendenix.icmynet.view.framework.client.Framework;

public class TimeInterval extends Composite {

    private final Label label = new Label();

    public TimeInterval() {
        initWidget(label);
    }

    public void setTimeframe(Framework.Timeframe timeframe) {
        DateTimeFormat format = DateTimeFormat.getFormat("yyyy-MM-dd HH:mm");
        label.setText(format.format(timeframe.getStart()) + " - " + format.format(timeframe.getEnd()));
    }
}
