/*
 * Stand-in for the host application's chart series: a name, a description, a colour, a
 * two-decimals flag and an insertion-ordered map of time to value.
 */
package rs.zendenix.icmynet.model.elastic;

import java.util.LinkedHashMap;
import java.util.Map;

public class NetflowExporterDateHistogramBucket {

    private String name;
    private String description;
    private String positiveColor;
    private boolean twoDecimalPlaces;
    private Map<String, Double> positiveMap = new LinkedHashMap<>();

    /** Keeps the value's magnitude. */
    public void addToPositiveMap(String time, double value) {
        positiveMap.put(time, Math.abs(value));
    }

    /** Keeps the value with its sign. */
    public void addToPositiveMapWithNegative(String time, double value) {
        positiveMap.put(time, value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPositiveColor() {
        return positiveColor;
    }

    public void setPositiveColor(String positiveColor) {
        this.positiveColor = positiveColor;
    }

    public boolean isTwoDecimalPlaces() {
        return twoDecimalPlaces;
    }

    public void setTwoDecimalPlaces(boolean twoDecimalPlaces) {
        this.twoDecimalPlaces = twoDecimalPlaces;
    }

    public Map<String, Double> getPositiveMap() {
        return positiveMap;
    }
}
