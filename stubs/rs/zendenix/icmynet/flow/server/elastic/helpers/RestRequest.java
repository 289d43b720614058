/*
 * Stand-in for the host application's REST request: the fields that the anomaly detection
 * service reads. Times are epoch milliseconds as strings, the interval is in seconds.
 */
package rs.zendenix.icmynet.flow.server.elastic.helpers;

public class RestRequest {

    private String featureAttribute;
    private String featureKey;
    private String trafficClassKey;
    private String fromTime;
    private String toTime;
    private int interval;
    private boolean normalized;
    private String feature;

    public String getFeatureAttribute() {
        return featureAttribute;
    }

    public void setFeatureAttribute(String featureAttribute) {
        this.featureAttribute = featureAttribute;
    }

    public String getFeatureKey() {
        return featureKey;
    }

    public void setFeatureKey(String featureKey) {
        this.featureKey = featureKey;
    }

    public String getTrafficClassKey() {
        return trafficClassKey;
    }

    public void setTrafficClassKey(String trafficClassKey) {
        this.trafficClassKey = trafficClassKey;
    }

    public String getFromTime() {
        return fromTime;
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isNormalized() {
        return normalized;
    }

    public void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }
}
