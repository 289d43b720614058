/*
 * Serves anomaly-detection chart and table data by querying Elasticsearch daily indices, named by
 * a prefix plus yyyyMMdd, for tenant 1. The data methods turn the request's epoch-millisecond from
 * and to strings into text time bounds and ask getIndices which daily indices exist for those
 * days. They return an empty result, or null, when none exist. Chart methods run date-histogram
 * searches at the request's interval in seconds and turn each bucket into a time-keyed point of a
 * NetflowExporterDateHistogramBucket series. getAllData draws all its series from getData, while
 * getAggregatedData fans out into one getDataForOneKey call per top key. getFeatures lists the
 * selectable options and getAlarmsTable merges alarm hits into periods; failures are logged and
 * give empty, partial or null results.
 */
package org.elrerio.anomalydetection.server;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.Time;
import co.elastic.clients.elasticsearch._types.aggregations.AvgAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.DateHistogramAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.DateHistogramBucket;
import co.elastic.clients.elasticsearch._types.aggregations.FieldDateMath;
import co.elastic.clients.elasticsearch._types.aggregations.MaxAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.MinAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.StringTermsAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.StringTermsBucket;
import co.elastic.clients.elasticsearch._types.aggregations.SumAggregate;
import co.elastic.clients.elasticsearch.core.ClearScrollRequest;
import co.elastic.clients.elasticsearch.core.ScrollRequest;
import co.elastic.clients.elasticsearch.core.ScrollResponse;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.util.NamedValue;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.flow.server.elastic.helpers.RestRequest;
import rs.zendenix.icmynet.model.elastic.NetflowExporterDateHistogramBucket;
import rs.zendenix.icmynet.utility.Colors;

public class ElasticAnomalyDetectionService {

    /**
     * Set once in the constructor and shared by every search, scroll and index-existence call in
     * this class; nothing here reassigns it.
     */
    ElasticsearchClient client = null;
    private static Logger logger = LogManager.getLogger(ElasticAnomalyDetectionService.class);

    public ElasticAnomalyDetectionService() {
        client = ElasticConnectionProvider.ecpInstance.getCluster3Client();
    }

    /**
     * Builds a new map on each call of the feature names that getFeatures accepts, with their
     * display rank. A name missing here is dropped from the feature lists, and the ranks 1 to 9
     * fix the order, so sp (3) is listed before DA (4).
     */
    private HashMap<String, Integer> getFeaturesSort() {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("flows", 1);
        map.put("SA", 2);
        map.put("sp", 3);
        map.put("DA", 4);
        map.put("dp", 5);
        map.put("initP", 6);
        map.put("initB", 7);
        map.put("respP", 8);
        map.put("respB", 9);
        return map;

    }

    /**
     * Label and value pair for one selectable option. getFeatures either sets both to the raw term
     * or sets the label to the uppercased name, so value initB gets label INITB. As a non-static
     * inner class it is created from instance methods of the enclosing service.
     */
    public class Feature {

        private String label;
        private String value;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

    /**
     * The constructor starts all three lists empty, so a response returned early or after a
     * failure holds empty lists rather than nulls.
     */
    public class FeatureResponse {

        private List<Feature> listAttribute;
        private List<Feature> listKeys;
        private List<Feature> listTrafficClassKeys;

        public FeatureResponse() {
            this.listAttribute = new ArrayList<>();
            this.listKeys = new ArrayList<>();
            this.listTrafficClassKeys = new ArrayList<>();
        }

        public List<Feature> getListTrafficClassKeys() {
            return listTrafficClassKeys;
        }

        public void setListTrafficClassKeys(List<Feature> listTrafficClassKeys) {
            this.listTrafficClassKeys = listTrafficClassKeys;
        }

        public List<Feature> getListAttribute() {
            return listAttribute;
        }

        public void setListAttribute(List<Feature> listAttribute) {
            this.listAttribute = listAttribute;
        }

        public List<Feature> getListKeys() {
            return listKeys;
        }

        public void setListKeys(List<Feature> listKeys) {
            this.listKeys = listKeys;
        }
    }

    /**
     * Returns one time series per agg_key_value, for at most ten values, from the
     * anomaly_agg_data_ daily indices. With no daily index, or on any failure before the loop, the
     * list is empty.
     */
    public List<NetflowExporterDateHistogramBucket> getAggregatedData(RestRequest request) {
        // Series are added only inside the loop, so a failure there still returns the series
        // already built.
        List<NetflowExporterDateHistogramBucket> list = new ArrayList<>();
        try {
            // The range filters send both bounds as text in this pattern, rendered in the JVM's
            // default time zone.
            final String pattern = "yyyy-MM-dd HH:mm:ss z";
            DateFormat df = new SimpleDateFormat(pattern);
            // The request is changed in place, so the later getDataForOneKey calls, which read the
            // same request, also query flowCount. Any casing of flows matches, and a null
            // attribute or key throws into the catch and gives an empty list.
            if (request.getFeatureAttribute().toUpperCase().equals("FLOWS")) {
                request.setFeatureAttribute("flowCount");
            }
            if (request.getFeatureKey().toUpperCase().equals("FLOWS")) {
                request.setFeatureKey("flowCount");
            }

            String featureAttribute = request.getFeatureAttribute();
            String featureKey = request.getFeatureKey();
            String trafficClassKey = request.getTrafficClassKey();
            String fromTime = df.format(new Date(Long.parseLong(request.getFromTime())));
            String toTime = df.format(new Date(Long.parseLong(request.getToTime())));
            // Each candidate day index is checked against the cluster before the search; with none
            // found, the search is skipped.
            String[] indices = getIndices(request, "anomaly_agg_data_");
            if (indices.length == 0) {
                return list;
            }
            // Finds up to ten agg_key_value terms, ranked by their largest attribute_value in the
            // window, highest first. Only tenant 1 documents that match the traffic class,
            // attribute and key name count, and both time bounds are exclusive. Unlike
            // getDataForOneKey, the traffic class term is always applied here.
            SearchResponse<Void> searchResponse = client.search(s -> s
                    .index(Arrays.asList(indices))
                    .query(q -> q
                            .bool(b -> b
                                    .must(m -> m.term(t -> t.field("tenant_id").value("1"))
                                            ).must(m -> m.term(t -> t.field("traffic_class_id").value(trafficClassKey))
                                            ).must(m -> m.term(t -> t.field("attribute_name").value(featureAttribute))
                                            ).must(m -> m.term(t -> t.field("agg_key_name").value(featureKey))
                                            ).must(m -> m.range(r -> r.field("time").gt(JsonData.of(fromTime)))
                                    ).must(m -> m.range(r -> r.field("time").lt(JsonData.of(toTime))))))
                    .aggregations("all_agg_key",
                            a -> a
                                    .terms(t -> t.field("agg_key_value")
                                            .size(10)
                                            .order(NamedValue.of("max_value", SortOrder.Desc))
                                    )
                                    .aggregations("max_value", sa -> sa.max(m -> m.field("attribute_value")))
                    ), Void.class);

            // sterms() expects string terms for agg_key_value; any other bucket type throws and
            // ends in the catch.
            StringTermsAggregate aggregation = searchResponse.aggregations().get("all_agg_key").sterms();

            // Buckets arrive in max_value order, so the returned series keep that ranking. Each
            // key costs its own index checks and its own search.
            for (StringTermsBucket entry : aggregation.buckets().array()) {
                String keySource = entry.key().stringValue();
                NetflowExporterDateHistogramBucket bucket = getDataForOneKey(request, keySource);
                list.add(bucket);
            }

        } catch (Exception e) {
            logger.error("Error getting aggregated anomaly detection chart data", e);
        }
        return list;
    }

    /**
     * Builds the averaged attribute_value series of one agg_key_value over the request's range and
     * interval. Returns null when no daily index exists or on failure.
     */
    public NetflowExporterDateHistogramBucket getDataForOneKey(RestRequest request, String key) {
        NetflowExporterDateHistogramBucket oneBucket = new NetflowExporterDateHistogramBucket();
        try {
            final String pattern = "yyyy-MM-dd HH:mm:ss z";
            DateFormat df = new SimpleDateFormat(pattern);
            // Name and description are both the raw key value, so the chart legend shows the key
            // itself.
            oneBucket.setName(key);
            oneBucket.setDescription(key);
            // The color index comes from the key's hash, so the same key gets the same color on
            // every request.
            oneBucket.setPositiveColor(Colors.getInstance().get(Math.abs(key.hashCode())));
            oneBucket.setTwoDecimalPlaces(true);
            String fromTime = df.format(new Date(Long.parseLong(request.getFromTime())));
            String toTime = df.format(new Date(Long.parseLong(request.getToTime())));
            String featureAttribute = request.getFeatureAttribute();
            String featureKey = request.getFeatureKey();

            String trafficClassKey = request.getTrafficClassKey();
            // The daily indices are looked up again here, even when called from getAggregatedData,
            // which has already done so for the same range.
            String[] indices = getIndices(request, "anomaly_agg_data_");
            if (indices.length == 0) {
                return null;
            }
            // The traffic class term is added only for a non-empty key, so an empty key averages
            // over all classes. Both time bounds are exclusive, while getData uses inclusive ones.
            SearchResponse<Void> searchResponse = client.search(s -> s
                    .index(Arrays.asList(indices))
                    .query(q -> q.bool(b -> {
                                b.must(m -> m.term(t -> t.field("tenant_id").value("1")));
                                if (trafficClassKey != null && !trafficClassKey.equals("")) {
                                    b.must(m -> m.term(t -> t.field("traffic_class_id").value(trafficClassKey)));
                                }
                                b.must(m -> m.term(t -> t.field("agg_key_value").value(key)));
                                b.must(m -> m.term(t -> t.field("attribute_name").value(featureAttribute)));
                                b.must(m -> m.term(t -> t.field("agg_key_name").value(featureKey)));
                                b.must(m -> m.range(r -> r.field("time").gt(JsonData.of(fromTime))));
                                b.must(m -> m.range(r -> r.field("time").lt(JsonData.of(toTime))));
                                return b;
                            }))
                    .aggregations("avg_values_over_time",
                            a -> a
                                    .dateHistogram(dh -> dh.field("time")
                                            .fixedInterval(Time.of(t -> t.time(request.getInterval()+"s")))
                                            .extendedBounds(eb -> eb.min(FieldDateMath.of(f -> f.value((double) Long.parseLong(request.getFromTime()))))
                                                    .max(FieldDateMath.of(f -> f.value((double) Long.parseLong(request.getToTime())))))
                                    )
                                    .aggregations("avg_value", sa -> sa.avg(m -> m.field("attribute_value")))
                    ), Void.class);
            // The histogram steps by request.getInterval() seconds, so 300 becomes "300s". Its
            // extended bounds span the raw from and to milliseconds, so buckets cover the whole
            // range even where no document falls.
            DateHistogramAggregate values = searchResponse.aggregations().get("avg_values_over_time").dateHistogram();
            for (DateHistogramBucket entry : values.buckets().array()) {
                AvgAggregate aggr = entry.aggregations().get("avg_value").avg();
                String time = entry.keyAsString();
                // Both replacements act on the bucket key text: the first space becomes T and the
                // second becomes .00, so "X 10:15:00 Z" turns into "XT10:15:00.00Z".
                time = time.replaceFirst(" ", "T");
                time = time.replaceFirst(" ", ".00");
                // A non-finite average is stored as 0, so every histogram bucket yields a point
                // and the series has no gaps.
                if (Double.isFinite(aggr.value())) {
                    oneBucket.addToPositiveMap(time, aggr.value());
                } else {
                    oneBucket.addToPositiveMap(time, 0d);
                }

            }
            return oneBucket;
        } catch (Exception e) {
            logger.error("Error getting aggregated anomaly detection chart data", e);
            // Callers get null both here and when no index exists, and cannot tell the two cases
            // apart.
            return null;
        }
    }

    /**
     * Builds the chart series for one feature from getData: min and max of value or norm_value,
     * then baseline, lower and upper thresholds, alarm and alarm score, in that order. Normalized
     * requests draw the baseline at 0.5 and the thresholds at 0 and 1 instead of querying them.
     * Series are added as they are finished, so if getData returns null for the baseline query,
     * the list holds only min and max.
     */
    public List<NetflowExporterDateHistogramBucket> getAllData(RestRequest request) {
        List<NetflowExporterDateHistogramBucket> list = new ArrayList<>();

        try {
            NetflowExporterDateHistogramBucket resultMin = new NetflowExporterDateHistogramBucket();
            resultMin.setName("Min value");
            resultMin.setDescription("DescMinValue");
            resultMin.setTwoDecimalPlaces(true);
            resultMin.setPositiveColor(Colors.getInstance().getGreen());

            NetflowExporterDateHistogramBucket resultMax = new NetflowExporterDateHistogramBucket();
            resultMax.setName("Max value");
            resultMax.setDescription("DescMaxValue");
            resultMax.setTwoDecimalPlaces(true);
            resultMax.setPositiveColor("#90EE90");

            NetflowExporterDateHistogramBucket resultBaseline = new NetflowExporterDateHistogramBucket();
            resultBaseline.setName("Baseline");
            resultBaseline.setDescription("DescBaseline");
            resultBaseline.setTwoDecimalPlaces(true);
            resultBaseline.setPositiveColor(Colors.getInstance().getBlue());

            // Both threshold series share the name Threshold and the same color; only their
            // descriptions tell them apart.
            NetflowExporterDateHistogramBucket resultThresholdLower = new NetflowExporterDateHistogramBucket();
            resultThresholdLower.setName("Threshold");
            resultThresholdLower.setDescription("DescThreshold_lower");
            resultThresholdLower.setTwoDecimalPlaces(true);
            resultThresholdLower.setPositiveColor("#535353");

            NetflowExporterDateHistogramBucket resultThresholdUpper = new NetflowExporterDateHistogramBucket();
            resultThresholdUpper.setName("Threshold");
            resultThresholdUpper.setDescription("DescThreshold_upper");
            resultThresholdUpper.setTwoDecimalPlaces(true);
            resultThresholdUpper.setPositiveColor("#535353");

            SearchResponse<Void> searchResponseValue;
            
            // This choice also decides whether the bounds below are queried: normalized data needs
            // only this one search.
            if(request.isNormalized()) {
                searchResponseValue = getData(request, "norm_value");
            } else {
                searchResponseValue = getData(request, "value"); 
            }
            
            // getData returns null when no daily index exists or on failure. The dereference then
            // throws into the outer catch, which ends the method.
            DateHistogramAggregate valuesValue = searchResponseValue.aggregations().get("avg_values_over_time").dateHistogram();
            // Each bucket carries min_value and max_value of the chosen field. getData also
            // computes avg_value, but it is not read here.
            for (DateHistogramBucket entry : valuesValue.buckets().array()) {
                MinAggregate minAggr = entry.aggregations().get("min_value").min();
                MaxAggregate maxAggr = entry.aggregations().get("max_value").max();
                String time = entry.keyAsString();
                time = time.replaceFirst(" ", "T");
                time = time.replaceFirst(" ", ".00");

                // A non-finite min or max is stored as 0, so both series keep one point per
                // bucket.
                if (Double.isFinite(minAggr.value())) {
                    resultMin.addToPositiveMapWithNegative(time, minAggr.value());
                } else {
                    resultMin.addToPositiveMapWithNegative(time, 0d);
                }
                if (Double.isFinite(maxAggr.value())) {
                    resultMax.addToPositiveMapWithNegative(time, maxAggr.value());
                } else {
                    resultMax.addToPositiveMap(time, 0d);
                }
                // The constant lines take one point per bucket of the value histogram, so they
                // share its time keys exactly.
                if (request.isNormalized()){
                    resultBaseline.addToPositiveMap(time, 0.5d);
                    resultThresholdLower.addToPositiveMap(time, 0d);
                    resultThresholdUpper.addToPositiveMap(time, 1d); 
                }
            }
            list.add(resultMin);
            list.add(resultMax);
            if (request.isNormalized()){
                list.add(resultBaseline);
                list.add(resultThresholdLower);
                list.add(resultThresholdUpper);
            }            
            // Non-normalized bounds come from three more searches, each averaging its own field
            // with the same interval and extended bounds, so their time keys line up with min and
            // max.
            if (!request.isNormalized()) {
                //baseline
                SearchResponse<Void> searchResponseBaseline = getData(request, "baseline");
                // If getData returned null, this dereference throws, and the list keeps only the
                // series added so far.
                DateHistogramAggregate valuesBaseline = searchResponseBaseline.aggregations().get("avg_values_over_time").dateHistogram();
                for (DateHistogramBucket entry : valuesBaseline.buckets().array()) {
                    AvgAggregate aggr = entry.aggregations().get("avg_value").avg();
                    String time = entry.keyAsString();
                    time = time.replaceFirst(" ", "T");
                    time = time.replaceFirst(" ", ".00");
                    if (Double.isFinite(aggr.value())) {
                        resultBaseline.addToPositiveMap(time, aggr.value());
                    } else {
                        resultBaseline.addToPositiveMap(time, 0d);
                    }

                }
                list.add(resultBaseline);

                //threshold_lower
                SearchResponse<Void> searchResponseThreshold_lower = getData(request, "threshold_lower");
                // This search runs only after the baseline series has been added, so its failure
                // leaves the list ending at the baseline.
                DateHistogramAggregate valuesThreshold_lower = searchResponseThreshold_lower.aggregations().get("avg_values_over_time").dateHistogram();
                for (DateHistogramBucket entry : valuesThreshold_lower.buckets().array()) {
                    AvgAggregate aggr = entry.aggregations().get("avg_value").avg();
                    String time = entry.keyAsString();
                    time = time.replaceFirst(" ", "T");
                    time = time.replaceFirst(" ", ".00");
                    if (Double.isFinite(aggr.value())) {
                        resultThresholdLower.addToPositiveMap(time, aggr.value());
                    } else {
                        resultThresholdLower.addToPositiveMap(time, 0d);
                    }
                }
                list.add(resultThresholdLower);

                //threshold_upper
                SearchResponse<Void> searchResponseThreshold_upper = getData(request, "threshold_upper");
                DateHistogramAggregate valuesThreshold_upper = searchResponseThreshold_upper.aggregations().get("avg_values_over_time").dateHistogram();
                for (DateHistogramBucket entry : valuesThreshold_upper.buckets().array()) {
                    AvgAggregate aggr = entry.aggregations().get("avg_value").avg();
                    String time = entry.keyAsString();
                    time = time.replaceFirst(" ", "T");
                    time = time.replaceFirst(" ", ".00");
                    if (Double.isFinite(aggr.value())) {
                        resultThresholdUpper.addToPositiveMap(time, aggr.value());
                    } else {
                        resultThresholdUpper.addToPositiveMap(time, 0d);
                    }

                }
                list.add(resultThresholdUpper);
            }
            //alarm
            NetflowExporterDateHistogramBucket resultAlarm = new NetflowExporterDateHistogramBucket();
            resultAlarm.setName("Alarm");
            resultAlarm.setDescription("DescAlarm");
            resultAlarm.setPositiveColor(Colors.getInstance().getRed());
            resultAlarm.setTwoDecimalPlaces(true);

            // The alarm series is queried in both modes, after the bound series.
            SearchResponse<Void> searchResponseAlarm = getData(request, "alarm");
            DateHistogramAggregate valuesAlarm = searchResponseAlarm.aggregations().get("avg_values_over_time").dateHistogram();
            for (DateHistogramBucket entry : valuesAlarm.buckets().array()) {
                AvgAggregate aggr = entry.aggregations().get("avg_value").avg();
                String time = entry.keyAsString();
                time = time.replaceFirst(" ", "T");
                time = time.replaceFirst(" ", ".00");
                if (Double.isFinite(aggr.value())) {
                    // Any positive average plots as 1 (an average of 0.25 gives 1), so the line
                    // shows whether an interval had an alarm, not how many.
                    if (aggr.value() > 0d) {
                        resultAlarm.addToPositiveMap(time, 1d);
                    } else {
                        resultAlarm.addToPositiveMap(time, 0d);
                    }

                } else {
                    resultAlarm.addToPositiveMap(time, 0d);
                }

            }
            list.add(resultAlarm);

            //alarm score
            NetflowExporterDateHistogramBucket resultAlarmScore = new NetflowExporterDateHistogramBucket();
            resultAlarmScore.setName("Alarm Score");
            resultAlarmScore.setDescription("DescAlarm");
            resultAlarmScore.setPositiveColor(Colors.getInstance().getOrange());
            resultAlarmScore.setTwoDecimalPlaces(true);

            SearchResponse<Void> searchResponseAlarmScore = getData(request, "anomaly_score_alarm");
            DateHistogramAggregate valuesAlarmScore = searchResponseAlarmScore.aggregations().get("avg_values_over_time").dateHistogram();
            for (DateHistogramBucket entry : valuesAlarmScore.buckets().array()) {
                AvgAggregate aggr = entry.aggregations().get("avg_value").avg();
                String time = entry.keyAsString();
                time = time.replaceFirst(" ", "T");
                time = time.replaceFirst(" ", ".00");
                if (Double.isFinite(aggr.value())) {
                    // Score alarms plot at 2, so when both fire in the same interval they stay
                    // apart from the alarm line at 1.
                    if (aggr.value() > 0d) {
                        resultAlarmScore.addToPositiveMap(time, 2d);
                    } else {
                        resultAlarmScore.addToPositiveMap(time, 0d);
                    }

                } else {
                    resultAlarmScore.addToPositiveMap(time, 0d);
                }

            }
            list.add(resultAlarmScore);

        } catch (Exception e) {
            // The list is returned as it stood when the failure happened, possibly empty.
            logger.error("Error getting aggregated anomaly detection chart data", e);
        }
        return list;
    }

    /**
     * Returns the map's keys in ascending order of their values, so {DA=4, flows=1, sp=3} gives
     * [flows, sp, DA]. Collections.sort is stable, so equal values keep the map's iteration order,
     * and a null value throws when compared.
     */
    public static ArrayList<String> sortByValue(HashMap<String, Integer> hm) {
        // Create a list from elements of HashMap 
        List<Map.Entry<String, Integer>> list
                = new LinkedList<Map.Entry<String, Integer>>(hm.entrySet());

        // Sort the list 
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> o1,
                    Map.Entry<String, Integer> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        // put data from sorted list to hashmap  
        HashMap<String, Integer> temp = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Integer> entry : list) {
            temp.put(entry.getKey(), entry.getValue());
        }
        return new ArrayList<String>(temp.keySet());
    }

    /**
     * Collects the options for the chart pickers: traffic classes, aggregation keys and attributes
     * seen in the window. Keys and attributes are kept only when getFeaturesSort knows them, and
     * are listed by its rank. Attributes merge names from the anomaly_metrics_ and
     * anomaly_agg_data_ indices without duplicates.
     */
    public FeatureResponse getFeatures(RestRequest request) {
        FeatureResponse response = new FeatureResponse();
        // Maps from name to rank; as HashMap keys, each name is stored once before sortByValue
        // orders them.
        HashMap<String, Integer> listAttributeString = new HashMap<>();
        HashMap<String, Integer> listKeysString = new HashMap<>();

        List<Feature> listAttribute = new ArrayList<>();
        List<Feature> listKeys = new ArrayList<>();
        List<Feature> trafficClass = new ArrayList<>();
        HashMap<String, Integer> featureSort = getFeaturesSort();
        try {
            final String pattern = "yyyy-MM-dd HH:mm:ss z";
            DateFormat df = new SimpleDateFormat(pattern);
            String fromTime = df.format(new Date(Long.parseLong(request.getFromTime())));
            String toTime = df.format(new Date(Long.parseLong(request.getToTime())));
            // Only the metrics indices decide the early return; the second search looks up its own
            // agg data indices.
            String[] indices = getIndices(request, "anomaly_metrics_");
            if (indices.length == 0) {
                return response;
            }
            // Three terms aggregations over entropy documents, each ordered by term, descending.
            // No size is set, so Elasticsearch's default of ten buckets applies to each of them.
            SearchResponse<Void> searchResponse = client.search(s -> s
                    .index(Arrays.asList(indices))
                    .query(q -> q.bool(b -> b.must(m -> m.term(t -> t.field("tenant_id").value("1"))
                                    ).must(m -> m.range(r -> r.field("time").gt(JsonData.of(fromTime)))
                                    ).must(m -> m.range(r -> r.field("time").lt(JsonData.of(toTime)))
                                    ).must(m -> m.term(t -> t.field("entropy").value(true)))
                    ))
                    .aggregations("agg_key", a -> a
                            .terms(t -> t.field("agg_key").order(Collections.singletonList(NamedValue.of("_key", SortOrder.Desc)))))
                    .aggregations("agg_att", a -> a
                            .terms(t -> t.field("attribute").order(Collections.singletonList(NamedValue.of("_key", SortOrder.Desc)))))
                    .aggregations("agg_class", a -> a
                            .terms(t -> t.field("traffic_class_id").order(Collections.singletonList(NamedValue.of("_key", SortOrder.Desc)))))
            , Void.class);
            // Attribute names from the aggregated data, in the same window with exclusive bounds
            // but without the entropy filter.
            SearchResponse<Void> searchResponseAggData = client.search(s -> s
                    .index(Arrays.asList(getIndices(request, "anomaly_agg_data_")))
                    .query(q -> q
                            .bool(b -> b
                                    .must(m -> m.term(t -> t.field("tenant_id").value("1"))
                                            ).must(m -> m.range(r -> r.field("time").gt(JsonData.of(fromTime)))
                                    ).must(m -> m.range(r -> r.field("time").lt(JsonData.of(toTime)))))
                    ).aggregations("agg_agg_att", a -> a
                            .terms(t -> t.field("attribute_name").order(Collections.singletonList(NamedValue.of("_key", SortOrder.Desc))))
            ), Void.class);

            StringTermsAggregate aggregation_key = searchResponse.aggregations().get("agg_key").sterms();
            StringTermsAggregate aggregation_att = searchResponse.aggregations().get("agg_att").sterms();
            StringTermsAggregate aggregation_trafficClass = searchResponse.aggregations().get("agg_class").sterms();

            StringTermsAggregate aggregation_agg_att = searchResponseAggData.aggregations().get("agg_agg_att").sterms();
            
            // Traffic classes are passed through unfiltered, in the aggregation's descending term
            // order, with the label equal to the value.
            for (StringTermsBucket entry : aggregation_trafficClass.buckets().array()) {
                Feature feature = new Feature();
                feature.setLabel(entry.key().stringValue());
                feature.setValue(entry.key().stringValue());
                trafficClass.add(feature);
            }

            // Keys that getFeaturesSort does not know are dropped here.
            for (StringTermsBucket entry : aggregation_key.buckets().array()) {
                Integer sort = featureSort.get(entry.key().stringValue());
                if (sort != null) {
                    listKeysString.put(entry.key().stringValue(), sort);
                }
            }

            for (String entry : sortByValue(listKeysString)) {
                Feature feature = new Feature();
                // The label is the uppercased name, so respB is shown as RESPB.
                feature.setLabel(entry.toUpperCase());
                feature.setValue(entry);
                listKeys.add(feature);
            }

            for (StringTermsBucket entry : aggregation_att.buckets().array()) {
                Integer sort = featureSort.get(entry.key().stringValue());
                if (sort != null) {
                    listAttributeString.put(entry.key().stringValue(), sort);
                }
            }
            // Names from aggregated data are added only when they are known and not already
            // present, so a name found in both sources keeps one entry with the same rank.
            for (StringTermsBucket entry : aggregation_agg_att.buckets().array()) {
                Integer sort = featureSort.get(entry.key().stringValue());
                if (sort != null) {
                    boolean exists = false;
                    for (String key : listAttributeString.keySet()) {
                        if (key.equals(entry.key().stringValue())) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        listAttributeString.put(entry.key().stringValue(), sort);
                    }
                }
            }
            for (String entry : sortByValue(listAttributeString)) {
                Feature feature = new Feature();
                feature.setLabel(entry.toUpperCase());
                feature.setValue(entry);
                listAttribute.add(feature);
            }
            // The lists are set on the response only here, so any earlier failure returns three
            // empty lists.
            response.setListKeys(listKeys);
            response.setListAttribute(listAttribute);
            response.setListTrafficClassKeys(trafficClass);
            return response;
        } catch (Exception e) {
            logger.error("Error getting features for anomaly detection", e);
            return response;
        }
    }

    /**
     * Searches the anomaly_metrics_ indices for entropy documents. It buckets them by the request
     * interval, with avg, max and min of the given field per bucket. Both range ends are
     * inclusive. Returns null when no daily index exists or the search fails.
     */
    private SearchResponse<Void> getData(RestRequest request, String field) {
        try {
            String fromTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(Long.parseLong(request.getFromTime())));
            String toTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(Long.parseLong(request.getToTime())));
            // Traffic class and feature filters are optional: a null or empty value skips the
            // filter and widens the search.
            String trafficClassKey = request.getTrafficClassKey();
            String feature = request.getFeature();
            String[] indices = getIndices(request, "anomaly_metrics_");
            if (indices.length == 0) {
                return null;
            }

            // Callers choose among the three sub-aggregations: getAllData reads min and max for
            // value or norm_value and the average for every other field. The fixed interval and
            // extended bounds match getDataForOneKey, so their buckets line up for the same
            // request.
            return client.search(s -> s
                    .index(Arrays.asList(indices))
                    .query(q -> q.bool(b -> {
                                b.must(m -> m.term(t -> t.field("tenant_id").value("1")));
                                if (trafficClassKey != null && !trafficClassKey.equals("")) {
                                    b.must(m -> m.term(t -> t.field("traffic_class_id").value(trafficClassKey)));
                                }
                                if (feature != null && !feature.equals("")) {
                                    b.must(m -> m.term(t -> t.field("feature").value(feature)));
                                }
                                b.must(m -> m.term(t -> t.field("entropy").value("true")));
                                b.must(m -> m.range(r -> r.field("time").gte(JsonData.of(fromTime)).lte(JsonData.of(toTime))));
                                return b;
                            }))
                    .aggregations("avg_values_over_time",
                            a -> a
                                    .dateHistogram(dh -> dh.field("time")
                                            .fixedInterval(Time.of(t -> t.time(request.getInterval()+"s")))
                                            .extendedBounds(eb -> eb.min(FieldDateMath.of(f -> f.value((double) Long.parseLong(request.getFromTime()))))
                                                    .max(FieldDateMath.of(f -> f.value((double) Long.parseLong(request.getToTime())))))
                                    )
                                    .aggregations("avg_value", sa -> sa.avg(m -> m.field(field)))
                                    .aggregations("max_value", sa -> sa.max(m -> m.field(field)))
                                    .aggregations("min_value", sa -> sa.min(m -> m.field(field)))
                    ), Void.class);
        } catch (Exception e) {
            // A failure falls through to the final null, the same result as finding no indices.
            logger.error("Error getting anomaly detection data", e);
        }
        return null;
    }

    /**
     * Truncates to midnight of the date's day in the JVM default zone. HOUR_OF_DAY is set after
     * HOUR, so the calendar resolves the hour from it.
     */
    private static Calendar getCalendarWithoutTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Lists the names prefix plus yyyyMMdd for each calendar day from the start day to the end
     * day, both included, and keeps only those that exist. A range from 23:00 on day D to 01:00 on
     * day D+1 gives two candidate names. Day boundaries follow the JVM default zone. An end on an
     * earlier day than the start, or a non-numeric time, gives an empty array.
     */
    private String[] getIndices(RestRequest request, String indexName) {
        try {
            String endTime = request.getToTime();
            String startTime = request.getFromTime();

            List<String> indexNames = new LinkedList<>();

            Date startDate = new Date(Long.parseLong(startTime));
            Date endDate = new Date(Long.parseLong(endTime));

            List<Date> datesInRange = new ArrayList<Date>();
            Calendar calendar = getCalendarWithoutTime(startDate);
            Calendar endCalendar = getCalendarWithoutTime(endDate);
            // Moving the end one day forward lets the before() test include the end day itself.
            endCalendar.add(Calendar.DATE, 1);

            while (calendar.before(endCalendar)) {
                datesInRange.add(calendar.getTime());
                calendar.add(Calendar.DATE, 1);
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            for (int i = 0; i < datesInRange.size(); i++) {
                String name = indexName + dateFormat.format(datesInRange.get(i));
                try {
                    // One request per day; a failed check is logged and leaves only that day out
                    // instead of failing the whole lookup.
                    boolean exists = client.indices().exists(e -> e.index(name)).value();
                    if (exists) {
                        indexNames.add(name);
                    }
                } catch (Exception e) {
                    logger.error("Error checking anomaly detection index exists", e);
                }
            }
            String[] arrayNames = new String[indexNames.size()];
            indexNames.toArray(arrayNames);
            return arrayNames;
        } catch (Exception e) {
            logger.error("Error getting anomaly detection indices", e);
            return new String[0];
        }
    }

    /**
     * Builds two series over alarm documents: per interval, the sum of alarm and the sum of
     * anomaly_score_alarm. Unlike the other charts, values are stored without a finiteness check,
     * and any failure returns a new empty list instead of partial data.
     */
    public List<NetflowExporterDateHistogramBucket> getAlarmCounts(RestRequest request) {
        List<NetflowExporterDateHistogramBucket> counts = new ArrayList<>();

        try {
            final String pattern = "yyyy-MM-dd HH:mm:ss z";
            DateFormat df = new SimpleDateFormat(pattern);
            String fromTime = df.format(new Date(Long.parseLong(request.getFromTime())));
            String toTime = df.format(new Date(Long.parseLong(request.getToTime())));

            String[] indices = getIndices(request, "anomaly_metrics_");
            if (indices.length == 0) {
                return counts;
            }
            // The time bounds are exclusive; extended bounds again give a bucket for every
            // interval in the range, so both series share the same time keys.
            SearchResponse<Void> searchResponse = client.search(s -> s
                    .index(Arrays.asList(indices))
                    .query(q -> q.bool(b -> b.must(m -> m.term(t -> t.field("tenant_id").value("1"))
                                    ).must(m -> m.term(t -> t.field("alarm").value("true"))
                                    ).must(m -> m.range(r -> r.field("time").gt(JsonData.of(fromTime)))
                                    ).must(m -> m.range(r -> r.field("time").lt(JsonData.of(toTime))))))
                    .aggregations("avg_values_over_time",
                            a -> a
                                    .dateHistogram(dh -> dh.field("time")
                                            .fixedInterval(Time.of(t -> t.time(request.getInterval()+"s")))
                                            .extendedBounds(eb -> eb.min(FieldDateMath.of(f -> f.value((double) Long.parseLong(request.getFromTime()))))
                                                    .max(FieldDateMath.of(f -> f.value((double) Long.parseLong(request.getToTime())))))
                                    )
                                    .aggregations("count", sa -> sa.sum(m -> m.field("alarm")))
                                    .aggregations("scoreCount", sa -> sa.sum(m -> m.field("anomaly_score_alarm")))), Void.class);
            //alarm
            NetflowExporterDateHistogramBucket alarmBucket = new NetflowExporterDateHistogramBucket();
            alarmBucket.setName("Alarms count");
            alarmBucket.setDescription("count");
            alarmBucket.setPositiveColor(Colors.getInstance().getRed());
            alarmBucket.setTwoDecimalPlaces(true);

            NetflowExporterDateHistogramBucket scoreAlarmBucket = new NetflowExporterDateHistogramBucket();
            scoreAlarmBucket.setName("Score alarms count");
            scoreAlarmBucket.setDescription("Score alarms count");
            scoreAlarmBucket.setPositiveColor(Colors.getInstance().getOrange());
            scoreAlarmBucket.setTwoDecimalPlaces(true);
            DateHistogramAggregate values = searchResponse.aggregations().get("avg_values_over_time").dateHistogram();
            for (DateHistogramBucket entry : values.buckets().array()) {
                SumAggregate aggr = entry.aggregations().get("count").sum();
                SumAggregate scoreAggr = entry.aggregations().get("scoreCount").sum();

                String time = entry.keyAsString();
                time = time.replaceFirst(" ", "T");
                time = time.replaceFirst(" ", ".00");

                alarmBucket.addToPositiveMap(time, aggr.value());
                scoreAlarmBucket.addToPositiveMap(time, scoreAggr.value());

            }
            counts.add(alarmBucket);
            counts.add(scoreAlarmBucket);
            return counts;

        } catch (Exception e) {
            logger.error("Error getting anomaly detection alarm counts", e);
            return new ArrayList<>();
        }
    }

    /**
     * Turns alarm documents into rows of agg_key, attribute, traffic_class, startTime and endTime,
     * one row per run of alarms in consecutive minutes for the same key, attribute and class. A
     * run still open when the data ends shows endTime "-" unless its last minute is before the
     * request's end minute. Any failure, such as a hit without one of the read fields, returns an
     * empty list and drops the rows already built.
     */
    public List<Map<String, Object>> getAlarmsTable(RestRequest request) {
        List<Map<String, Object>> data = new LinkedList<>();
        try {
            final String pattern = "yyyy-MM-dd HH:mm:ss z";
            DateFormat df = new SimpleDateFormat(pattern);
            String fromTime = df.format(new Date(Long.parseLong(request.getFromTime())));
            String toTime = df.format(new Date(Long.parseLong(request.getToTime())));
            String[] indices = getIndices(request, "anomaly_metrics_");
            if (indices.length == 0) {
                return data;
            }
            // The time sort is what lets the loop below extend runs minute by minute. Each page
            // holds up to 10000 hits, and the scroll is kept alive for one minute between pages.
            SearchResponse<Map> searchResponse = client.search(s -> s
                    .index(Arrays.asList(indices))
                    .query(q -> q.bool(b -> b.must(m -> m.term(t -> t.field("tenant_id").value("1"))
                                    ).must(m -> m.term(t -> t.field("alarm").value("true"))
                                    ).must(m -> m.range(r -> r.field("time").gt(JsonData.of(fromTime)))
                                    ).must(m -> m.range(r -> r.field("time").lt(JsonData.of(toTime)))))
                    ).sort(so -> so.field(f -> f.field("time").order(SortOrder.Asc))
                    ).size(10000).scroll(Time.of(t -> t.time("1m"))), Map.class);
            List<Hit<Map>> hits = new ArrayList<>(searchResponse.hits().hits());
            // Alarms past the first 10000 come in further pages of the same scroll, still in time
            // order, until a page is empty.
            String scrollId = searchResponse.scrollId();
            List<Hit<Map>> page = hits;
            while (!page.isEmpty()) {
                ScrollResponse<Map> next = client.scroll(new ScrollRequest.Builder().scrollId(scrollId).scroll(Time.of(t -> t.time("1m"))).build(), Map.class);
                page = next.hits().hits();
                hits.addAll(page);
                scrollId = next.scrollId();
            }
            // Frees the scroll context held on the cluster; a failure here also ends in the catch.
            client.clearScroll(new ClearScrollRequest.Builder().scrollId(scrollId).build());
            // Holds the open run for each key:attribute:class, with its start and latest time as
            // the stored strings.
            Map<String, AlarmPeriod> activeAlarms = new HashMap<>();

            for (Hit<Map> hit : hits) {
                String key = hit.source().get("agg_key").toString();
                String attr = hit.source().get("attribute").toString();
                String tc = hit.source().get("traffic_class_id").toString();
                String newKey = key + ":" + attr + ":" + tc;
                String time = hit.source().get("time").toString();

                if (!activeAlarms.containsKey(newKey)) {
                    activeAlarms.put(newKey, new AlarmPeriod(time, time));
                } else {

                    // Times are parsed with the same pattern as the query bounds. As LocalDateTime
                    // the zone text is read but not applied, so minutes are compared on clock
                    // values.
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
                    LocalDateTime hitTimestamp = LocalDateTime.parse(time, formatter);
                    LocalDateTime epoch = LocalDateTime.of(1970,1,1, 0, 0);
                    Duration hitSinceEpoch = Duration.between(epoch, hitTimestamp);

                    LocalDateTime endTimestamp = LocalDateTime.parse(activeAlarms.get(newKey).getEndTime(), formatter);
                    Duration endSinceEpoch = Duration.between(epoch, endTimestamp);
                    // a gap of more than one minute closes the current alarm period
                    if ((endSinceEpoch.toMinutes()+1) != (hitSinceEpoch.toMinutes())) {
                        // The test is exact: a hit one minute after the end extends the run, while
                        // a larger gap or another hit in the same minute closes it. With an end at
                        // 10:15, a hit at 10:16 extends it, and a hit at 10:18 emits the row and
                        // starts a new run at 10:18. Seconds are cut off, so 10:15:59 followed by
                        // 10:16:00 counts as consecutive.
                        Map<String, Object> map = new HashMap<>();
                        map.put("agg_key", key);
                        map.put("attribute", attr);
                        map.put("traffic_class", tc);
                        map.put("startTime", activeAlarms.get(newKey).getStartTime());
                        map.put("endTime", activeAlarms.get(newKey).getEndTime());
                        data.add(map);
                        activeAlarms.remove(newKey);
                        // The hit that closed the old run becomes the start of the next run for
                        // the same key.
                        activeAlarms.put(newKey, new AlarmPeriod(time, time));
                    } else {
                        activeAlarms.get(newKey).setEndTime(time);
                    }
                }
            }
            // Runs still open after the last hit are added after all closed rows, in HashMap
            // order.
            for (Map.Entry<String, AlarmPeriod> entry : activeAlarms.entrySet()) {
                String key = entry.getKey();
                AlarmPeriod alarmPeriod = entry.getValue();
                String[] keys = key.split(":");
                Map<String, Object> map = new HashMap<>();
                map.put("agg_key", keys[0]);
                map.put("attribute", keys[1]);
                map.put("traffic_class", keys[2]);
                map.put("startTime", alarmPeriod.getStartTime());
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                Date date = sdf.parse(alarmPeriod.getEndTime());
                // Compared in whole minutes: a run that ended before the request's end minute is
                // shown as finished, otherwise "-" marks it as lasting to the end of the range.
                // With the request ending at minute 1000, a last alarm at minute 1000 gives "-",
                // and one at 999 gives its time.
                if (Long.parseLong(request.getToTime()) / 1000 / 60 > date.getTime() / 1000 / 60) {
                    map.put("endTime", alarmPeriod.getEndTime());
                } else {
                    map.put("endTime", "-");
                }
                data.add(map);
            }
            activeAlarms = null;

        } catch (Exception e) {
            logger.error("Error getting anomaly detection alarm table", e);
            return new LinkedList<>();
        }
        return data;
    }

    /**
     * A mutable run of alarm times, kept as the document's time strings; getAlarmsTable moves only
     * endTime, as consecutive minutes arrive.
     */
    static class AlarmPeriod {

        private String startTime;
        private String endTime;

        public AlarmPeriod(String startTime, String endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }
    }

}
