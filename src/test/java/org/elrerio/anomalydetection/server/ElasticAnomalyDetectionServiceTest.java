/*
 * JUnit tests that run the anomaly detection service against an Elasticsearch server started
 * in-process on a free port. The server is loaded once, before any test, from the example NDJSON
 * file. startElastic sets the elastic.url property before the service is built, and bulk() posts
 * to that same URL. Each test builds its query with request() and checks the chart series, feature
 * lists or alarm table rows that the service returns. All tests share one server, so documents
 * that one test posts stay for any test that runs after it.
 */
package org.elrerio.anomalydetection.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.zendenix.icmynet.flow.server.elastic.helpers.RestRequest;
import rs.zendenix.icmynet.model.elastic.NetflowExporterDateHistogramBucket;
import standin.ElasticStandIn;

/**
 * Runs the service against the Elasticsearch stand-in, loaded with the example data: alarms for
 * SA/flows/1 at 23:58, 23:59 and 00:00, and at 00:02, across 2026-12-01 and 2026-12-02 (UTC).
 */
public class ElasticAnomalyDetectionServiceTest {

    private static final String FROM = "1796169420000"; // 2026-12-01 23:57:00 UTC
    /**
     * TO is FROM plus 330000 ms. Buckets of 120000 ms start at its multiples, and 1796169360000,
     * one minute before FROM, is one of them. So the checked series begin at 23:56, TO falls in
     * the fourth bucket at 00:02, and each series has four values.
     */
    private static final String TO = "1796169750000"; // 2026-12-02 00:02:30 UTC

    private static ElasticStandIn elastic;
    private static ElasticAnomalyDetectionService service;

    @BeforeClass
    public static void startElastic() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then gives for elastic.url. The
        // property must be set before bulk() runs and before the service is constructed.
        elastic = new ElasticStandIn(0);
        System.setProperty("elastic.url", "http://127.0.0.1:" + elastic.getPort());
        // The data file path is relative, so the tests need the project root as their working
        // directory.
        bulk(HttpRequest.BodyPublishers.ofFile(Path.of("example/anomaly-data.ndjson")));
        service = new ElasticAnomalyDetectionService();
    }

    /**
     * The answer is discarded, so a failed load shows only as later assertions failing.
     */
    private static void bulk(HttpRequest.BodyPublisher documents) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getProperty("elastic.url") + "/_bulk"))
                .POST(documents).build(), HttpResponse.BodyHandlers.discarding());
    }

    @AfterClass
    public static void stopElastic() {
        elastic.stop();
    }

    private static RestRequest request(String from, String to) {
        RestRequest request = new RestRequest();
        request.setFromTime(from);
        request.setToTime(to);
        request.setInterval(120);
        request.setFeature("SA:flows");
        request.setFeatureAttribute("flows");
        request.setFeatureKey("SA");
        request.setTrafficClassKey("1");
        return request;
    }

    /**
     * Values come in the order the service inserted them, because the series map keeps insertion
     * order.
     */
    private static List<Double> values(NetflowExporterDateHistogramBucket series) {
        return new ArrayList<>(series.getPositiveMap().values());
    }

    private static List<String> values(List<ElasticAnomalyDetectionService.Feature> features) {
        return features.stream().map(ElasticAnomalyDetectionService.Feature::getValue).collect(Collectors.toList());
    }

    @Test
    public void featureListsKeepOnlyKnownNamesInTheirOrder() {
        ElasticAnomalyDetectionService.FeatureResponse response = service.getFeatures(request("1796169360000", "1796169900000"));

        // zz and qq are not feature names; dp sorts after SA though its key is greater.
        assertEquals(Arrays.asList("SA", "dp"), values(response.getListKeys()));
        assertEquals("DP", response.getListKeys().get(1).getLabel());
        // initP is only in the aggregated data.
        assertEquals(Arrays.asList("flows", "initP", "respB"), values(response.getListAttribute()));
        assertEquals(Arrays.asList("2", "1"), values(response.getListTrafficClassKeys()));
    }

    @Test
    public void featureChartGivesBucketedSeriesAndAlarmFlags() {
        List<NetflowExporterDateHistogramBucket> chart = service.getAllData(request(FROM, TO));

        // Seven series in a fixed order. Of the two named Threshold, the fourth lies below the
        // baseline (50 against 90) and the fifth lies above it (150).
        assertEquals(Arrays.asList("Min value", "Max value", "Baseline", "Threshold", "Threshold", "Alarm", "Alarm Score"),
                chart.stream().map(NetflowExporterDateHistogramBucket::getName).collect(Collectors.toList()));
        // Map keys are bucket start times. The first bucket starts at 23:56, a minute before FROM,
        // and the keys carry two fractional digits and a UTC suffix.
        assertEquals("2026-12-01T23:56:00.00UTC", chart.get(0).getPositiveMap().keySet().iterator().next());
        assertEquals(Arrays.asList(100d, 200d, 120d, 260d), values(chart.get(0)));
        assertEquals(Arrays.asList(100d, 300d, 250d, 260d), values(chart.get(1)));
        assertEquals(Arrays.asList(90d, 100d, 105d, 100d), values(chart.get(2)));
        assertEquals(Arrays.asList(50d, 60d, 65d, 60d), values(chart.get(3)));
        assertEquals(Arrays.asList(150d, 160d, 165d, 160d), values(chart.get(4)));
        assertEquals(Arrays.asList(0d, 1d, 1d, 1d), values(chart.get(5)));
        assertEquals(Arrays.asList(0d, 2d, 2d, 0d), values(chart.get(6)));
    }

    @Test
    public void normalizedFeatureChartDrawsFixedLines() {
        RestRequest request = request(FROM, TO);
        request.setNormalized(true);
        List<NetflowExporterDateHistogramBucket> chart = service.getAllData(request);

        assertEquals(7, chart.size());
        assertEquals(Arrays.asList(0.4, 0.8, 0.5, 0.95), values(chart.get(0)));
        assertEquals(Arrays.asList(0.5, 0.5, 0.5, 0.5), values(chart.get(2)));
        assertEquals(Arrays.asList(0d, 0d, 0d, 0d), values(chart.get(3)));
        assertEquals(Arrays.asList(1d, 1d, 1d, 1d), values(chart.get(4)));
    }

    @Test
    public void topKeysChartRenamesFlowsAndOrdersKeysByMax() {
        RestRequest request = request(FROM, TO);
        // Passed in upper case to check that the service rewrites the request's attribute in
        // place, to flowCount.
        request.setFeatureAttribute("FLOWS");
        List<NetflowExporterDateHistogramBucket> chart = service.getAggregatedData(request);

        assertEquals("flowCount", request.getFeatureAttribute());
        assertEquals(Arrays.asList("192.0.2.2", "192.0.2.1"),
                chart.stream().map(NetflowExporterDateHistogramBucket::getName).collect(Collectors.toList()));
        assertEquals(Arrays.asList(0d, 10d, 30d, 0d), values(chart.get(1)));
    }

    @Test
    public void alarmCountsCountAlarmsAndScores() {
        List<NetflowExporterDateHistogramBucket> counts = service.getAlarmCounts(request(FROM, TO));

        // Alarms per bucket, counted from the alarms at 23:58, 23:59, 00:00 and 00:02: the 23:56
        // bucket has none, the 23:58 bucket holds two, and the 00:00 and 00:02 buckets hold one
        // each.
        assertEquals(Arrays.asList(0d, 2d, 1d, 1d), values(counts.get(0)));
        assertEquals(Arrays.asList(0d, 1d, 1d, 0d), values(counts.get(1)));
    }

    @Test
    public void alarmsTableClosesPeriodsAtGapsAndLeavesRunningOneOpen() {
        List<Map<String, Object>> table = service.getAlarmsTable(request(FROM, TO));

        // The alarms at 23:58, 23:59 and 00:00 are a minute apart and form one period. The gap to
        // 00:02 starts a second period, which has not ended at TO (00:02:30) and so shows "-".
        assertEquals(2, table.size());
        assertEquals("2026-12-01 23:58:00 UTC", table.get(0).get("startTime"));
        assertEquals("2026-12-02 00:00:00 UTC", table.get(0).get("endTime"));
        assertEquals("SA", table.get(0).get("agg_key"));
        assertEquals("flows", table.get(0).get("attribute"));
        assertEquals("1", table.get(0).get("traffic_class"));
        assertEquals("2026-12-02 00:02:00 UTC", table.get(1).get("startTime"));
        assertEquals("-", table.get(1).get("endTime"));
    }

    @Test
    public void alarmsTableReadsPastTenThousandAlarms() throws Exception {
        // 10001 alarms, one a minute from 2026-12-10 00:00 to 2026-12-16 22:40 UTC, make one period.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        StringBuilder documents = new StringBuilder();
        // minute runs from 0 to 10000 inclusive, so 10001 documents are written.
        for (long minute = 0; minute <= 10000; minute++) {
            // 1796860800000 is a multiple of 60000, so every alarm lies on a whole minute. The
            // last alarm is 600000000 ms later, at 1797460800000.
            Date date = new Date(1796860800000L + minute * 60000);
            documents.append("{\"index\": {\"_index\": \"anomaly_metrics_").append(day.format(date)).append("\"}}\n")
                    .append("{\"tenant_id\": \"1\", \"alarm\": true, \"agg_key\": \"DP\", \"attribute\": \"flows\", ")
                    .append("\"traffic_class_id\": \"2\", \"time\": \"").append(time.format(date)).append("\"}\n");
        }
        bulk(HttpRequest.BodyPublishers.ofString(documents.toString()));

        // The range begins 60000 ms before the first alarm and ends 4800000 ms, or 80 minutes,
        // after the last.
        List<Map<String, Object>> table = service.getAlarmsTable(request("1796860740000", "1797465600000"));
        // A single row means the one-minute steps were joined into one period across day and index
        // boundaries and past the 10000th alarm.
        assertEquals(1, table.size());
        assertEquals("2026-12-10 00:00:00 UTC", table.get(0).get("startTime"));
        assertEquals("2026-12-16 22:40:00 UTC", table.get(0).get("endTime"));
    }

    @Test
    public void daysWithoutIndexAreSkipped() {
        // 2026-12-03 has no index; the period that ran to 00:02 has ended by the range's end.
        List<Map<String, Object>> table = service.getAlarmsTable(request(FROM, "1796299200000"));
        assertEquals(2, table.size());
        assertEquals("2026-12-02 00:02:00 UTC", table.get(1).get("endTime"));

        // 2026-12-05 and 2026-12-06 have none at all.
        RestRequest empty = request("1796428800000", "1796515200000");
        // All three calls answer a range with no index at all with empty results rather than an
        // error.
        assertTrue(service.getFeatures(empty).getListKeys().isEmpty());
        assertTrue(service.getAlarmCounts(empty).isEmpty());
        assertTrue(service.getAlarmsTable(empty).isEmpty());
    }
}
