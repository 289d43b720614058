/*
 * Stand-in for an Elasticsearch 8 server, for the anomaly detection service alone. It listens on
 * 127.0.0.1 (port from the first argument or the "elastic.standin.port" setting, default 9200),
 * holds documents in memory, takes them by POST /_bulk, answers HEAD /{index} and
 * POST /{indices}/_search with the queries and aggregations that the service sends, pages a
 * search's hits by scroll (POST and DELETE /_search/scroll), and computes every answer from the
 * documents it holds.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ElasticStandIn {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss z";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, List<ObjectNode>> indices = new ConcurrentHashMap<>();
    /** The hits that open scrolls have not given out yet, by scroll id. */
    private final Map<String, Scroll> scrolls = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ElasticStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("elastic.standin.port", "9200"));
        new ElasticStandIn(port);
        System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JsonNode answer = null;
        try {
            if (exchange.getRequestMethod().equals("HEAD")) {
                status = indices.containsKey(parts[0]) ? 200 : 404;
            } else if (path.endsWith("/_bulk")) {
                answer = bulk(parts.length > 1 ? parts[0] : null, body);
            } else if (path.endsWith("/_search")) {
                String query = exchange.getRequestURI().getQuery();
                // Query parameters other than scroll are ignored here. So ignore_unavailable=true
                // does not stop a missing index from giving 404, as it would in Elasticsearch.
                answer = search(parts.length > 1 ? parts[0] : "", body, query != null && query.contains("scroll="));
            } else if (path.equals("/_search/scroll")) {
                answer = exchange.getRequestMethod().equals("DELETE") ? clearScroll(body) : scroll(body);
            } else {
                status = 404;
                answer = error("resource_not_found_exception", "no handler for " + path, status);
            }
        } catch (IndexNotFound e) {
            status = 404;
            answer = error("index_not_found_exception", e.getMessage(), status);
        } catch (RuntimeException e) {
            // Every other failure, including an unknown scroll id, answers 400 with type
            // parsing_exception; Elasticsearch answers an unknown scroll id with 404.
            status = 400;
            answer = error("parsing_exception", String.valueOf(e.getMessage()), status);
        }
        byte[] out = answer == null ? new byte[0] : MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static ObjectNode error(String type, String reason, int status) {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.putObject("error").put("type", type).put("reason", reason);
        answer.put("status", status);
        return answer;
    }

    /** Takes the index actions of an NDJSON body, each followed by its document. */
    private JsonNode bulk(String defaultIndex, String body) throws IOException {
        ArrayNode items = MAPPER.createArrayNode();
        List<String> lines = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (!line.isBlank()) {
                lines.add(line);
            }
        }
        for (int i = 0; i + 1 < lines.size(); i += 2) {
            // Only index actions are read here. A create action's _index is not seen, so its
            // document goes to the index in the path, and the request fails when the path has
            // none. A repeated _id adds another copy, where Elasticsearch replaces the document.
            JsonNode action = MAPPER.readTree(lines.get(i)).path("index");
            String index = action.path("_index").asText(defaultIndex);
            List<ObjectNode> docs = indices.computeIfAbsent(index, k -> new CopyOnWriteArrayList<>());
            String id = action.path("_id").asText(index + "-" + docs.size());
            ObjectNode hit = MAPPER.createObjectNode().put("_index", index).put("_id", id);
            hit.set("_source", MAPPER.readTree(lines.get(i + 1)));
            docs.add(hit);
            items.addObject().putObject("index").put("_index", index).put("_id", id).put("status", 201);
        }
        ObjectNode answer = MAPPER.createObjectNode().put("took", 0).put("errors", false);
        answer.set("items", items);
        return answer;
    }

    private JsonNode search(String target, String body, boolean scroll) throws IOException {
        JsonNode request = body.isBlank() ? MAPPER.createObjectNode() : MAPPER.readTree(body);
        // Index names are taken literally: a wildcard pattern is looked up as a single name and
        // fails, where Elasticsearch expands it.
        List<String> names = target.isEmpty() || target.equals("_all") ? new ArrayList<>(indices.keySet()) : Arrays.asList(target.split(","));
        List<JsonNode> hits = new ArrayList<>();
        for (String name : names) {
            List<ObjectNode> docs = indices.get(name);
            if (docs == null) {
                throw new IndexNotFound("no such index [" + name + "]");
            }
            for (ObjectNode hit : docs) {
                if (matches(hit.get("_source"), request.path("query"))) {
                    hits.add(hit);
                }
            }
        }
        // Sort entries apply in turn: a later one only breaks the ties of those before it.
        Comparator<JsonNode> order = (a, b) -> 0;
        for (JsonNode sort : request.path("sort")) {
            String field = sort.isTextual() ? sort.asText() : sort.fieldNames().next();
            Comparator<JsonNode> byField = Comparator.comparingLong(hit -> sortKey(hit.get("_source").get(field)));
            // A hit without the field counts as Long.MAX_VALUE, so it sorts last ascending but
            // first descending; Elasticsearch puts missing values last in both orders.
            order = order.thenComparing(sort.path(field).path("order").asText("asc").equals("desc") ? byField.reversed() : byField);
        }
        hits.sort(order);
        ObjectNode answer = page(hits, request.path("size").asInt(10), scroll ? UUID.randomUUID().toString() : null);
        JsonNode aggregations = request.has("aggregations") ? request.get("aggregations") : request.path("aggs");
        if (aggregations.size() > 0) {
            answer.set("aggregations", aggregate(aggregations, hits));
        }
        return answer;
    }

    /** An answer with the first size hits; a scroll keeps the rest for its next page. */
    private ObjectNode page(List<JsonNode> hits, int size, String scrollId) {
        ObjectNode answer = MAPPER.createObjectNode().put("took", 0).put("timed_out", false);
        answer.putObject("_shards").put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0);
        ObjectNode hitsNode = answer.putObject("hits");
        // The total is always exact, with relation eq, where Elasticsearch by default stops
        // counting at 10000 and reports gte. In a scroll's later pages this total is the number of
        // hits still left, not the whole search's count as in Elasticsearch.
        hitsNode.putObject("total").put("value", hits.size()).put("relation", "eq");
        hitsNode.putNull("max_score");
        ArrayNode hitsArray = hitsNode.putArray("hits");
        hits.stream().limit(size).forEach(hitsArray::add);
        if (scrollId != null) {
            scrolls.put(scrollId, new Scroll(hits.subList(Math.min(size, hits.size()), hits.size()), size));
            answer.put("_scroll_id", scrollId);
        }
        return answer;
    }

    private JsonNode scroll(String body) throws IOException {
        String scrollId = MAPPER.readTree(body).path("scroll_id").asText();
        Scroll scroll = scrolls.get(scrollId);
        if (scroll == null) {
            throw new IllegalArgumentException("No search context found for id [" + scrollId + "]");
        }
        return page(scroll.hits(), scroll.size(), scrollId);
    }

    private JsonNode clearScroll(String body) throws IOException {
        int freed = 0;
        // Only an array of ids is read; a single string id frees nothing here, though
        // Elasticsearch accepts that form.
        for (JsonNode scrollId : MAPPER.readTree(body).path("scroll_id")) {
            freed += scrolls.remove(scrollId.asText()) == null ? 0 : 1;
        }
        return MAPPER.createObjectNode().put("succeeded", true).put("num_freed", freed);
    }

    private static boolean matches(JsonNode source, JsonNode query) {
        if (query.isMissingNode() || query.has("match_all")) {
            return true;
        }
        if (query.has("bool")) {
            // Only must clauses are read here. Filter, should and must_not clauses are ignored, so
            // a bool with only a filter matches every document, unlike in Elasticsearch.
            for (JsonNode must : query.get("bool").path("must")) {
                if (!matches(source, must)) {
                    return false;
                }
            }
            return true;
        }
        if (query.has("term")) {
            Map.Entry<String, JsonNode> term = query.get("term").fields().next();
            JsonNode wanted = term.getValue().has("value") ? term.getValue().get("value") : term.getValue();
            JsonNode value = source.get(term.getKey());
            // Values match by their text, so true matches "true" and 1 matches "1".
            return value != null && value.asText().equals(wanted.asText());
        }
        if (query.has("range")) {
            Map.Entry<String, JsonNode> range = query.get("range").fields().next();
            JsonNode value = source.get(range.getKey());
            if (value == null || value.isNull()) {
                return false;
            }
            long time = instant(value);
            JsonNode bounds = range.getValue();
            return (!bounds.has("gt") || time > instant(bounds.get("gt")))
                    && (!bounds.has("gte") || time >= instant(bounds.get("gte")))
                    && (!bounds.has("lt") || time < instant(bounds.get("lt")))
                    && (!bounds.has("lte") || time <= instant(bounds.get("lte")));
        }
        throw new IllegalArgumentException("unsupported query " + query);
    }

    /** A date as epoch milliseconds: a number is taken as it is, a text is read in PATTERN. */
    private static long instant(JsonNode value) {
        if (value.isNumber()) {
            return value.asLong();
        }
        try {
            return new SimpleDateFormat(PATTERN).parse(value.asText()).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("failed to parse date field [" + value.asText() + "]");
        }
    }

    private static long sortKey(JsonNode value) {
        return value == null || value.isNull() ? Long.MAX_VALUE : instant(value);
    }

    private static ObjectNode aggregate(JsonNode aggregations, List<JsonNode> hits) {
        ObjectNode answer = MAPPER.createObjectNode();
        Iterator<Map.Entry<String, JsonNode>> it = aggregations.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            JsonNode definition = entry.getValue();
            JsonNode subs = definition.has("aggregations") ? definition.get("aggregations") : definition.path("aggs");
            if (definition.has("terms")) {
                answer.set("sterms#" + entry.getKey(), terms(definition.get("terms"), subs, hits));
            } else if (definition.has("date_histogram")) {
                answer.set("date_histogram#" + entry.getKey(), dateHistogram(definition.get("date_histogram"), subs, hits));
            } else {
                String type = definition.fieldNames().next();
                answer.set(type + "#" + entry.getKey(), metric(type, definition.get(type).get("field").asText(), hits));
            }
        }
        return answer;
    }

    /** avg, max and min are null without values; sum is 0 then. A boolean true counts 1. */
    private static ObjectNode metric(String type, String field, List<JsonNode> hits) {
        double sum = 0;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        int count = 0;
        for (JsonNode hit : hits) {
            JsonNode value = hit.get("_source").get(field);
            if (value == null || value.isNull()) {
                continue;
            }
            double number = value.isBoolean() ? (value.asBoolean() ? 1 : 0) : value.asDouble();
            sum += number;
            min = Math.min(min, number);
            max = Math.max(max, number);
            count++;
        }
        ObjectNode answer = MAPPER.createObjectNode();
        switch (type) {
            case "sum":
                return answer.put("value", sum);
            case "avg":
                return count == 0 ? answer.putNull("value") : answer.put("value", sum / count);
            case "max":
                return count == 0 ? answer.putNull("value") : answer.put("value", max);
            case "min":
                return count == 0 ? answer.putNull("value") : answer.put("value", min);
            default:
                throw new IllegalArgumentException("unsupported aggregation " + type);
        }
    }

    private static ObjectNode terms(JsonNode definition, JsonNode subs, List<JsonNode> hits) {
        String field = definition.get("field").asText();
        Map<String, List<JsonNode>> groups = new TreeMap<>();
        for (JsonNode hit : hits) {
            JsonNode value = hit.get("_source").get(field);
            if (value != null && !value.isNull()) {
                // Keys are compared and returned as text, so numeric terms come back as strings in
                // text order ("10" before "9"), where Elasticsearch returns numbers.
                groups.computeIfAbsent(value.asText(), k -> new ArrayList<>()).add(hit);
            }
        }
        List<ObjectNode> buckets = new ArrayList<>();
        for (Map.Entry<String, List<JsonNode>> group : groups.entrySet()) {
            ObjectNode bucket = MAPPER.createObjectNode().put("key", group.getKey()).put("doc_count", group.getValue().size());
            bucket.setAll(aggregate(subs, group.getValue()));
            buckets.add(bucket);
        }
        // Without an order, buckets go by document count, most first; ties by key.
        Comparator<ObjectNode> comparator = Comparator.comparingLong(bucket -> -bucket.get("doc_count").asLong());
        JsonNode order = definition.path("order");
        if (order.isArray()) {
            order = order.path(0);
        }
        if (order.size() > 0) {
            String by = order.fieldNames().next();
            if (by.equals("_key")) {
                comparator = Comparator.comparing(bucket -> bucket.get("key").asText());
            } else {
                // An order of _count finds no sub-aggregation of that name, so every bucket ties
                // and the buckets stay in key order, where Elasticsearch sorts them by document
                // count.
                comparator = Comparator.comparingDouble(bucket -> subValue(bucket, by));
            }
            if (order.get(by).asText().equals("desc")) {
                comparator = comparator.reversed();
            }
        }
        buckets.sort(comparator);
        int size = definition.path("size").asInt(10);
        long other = 0;
        ArrayNode kept = MAPPER.createArrayNode();
        for (int i = 0; i < buckets.size(); i++) {
            if (i < size) {
                kept.add(buckets.get(i));
            } else {
                other += buckets.get(i).get("doc_count").asLong();
            }
        }
        ObjectNode answer = MAPPER.createObjectNode().put("doc_count_error_upper_bound", 0).put("sum_other_doc_count", other);
        answer.set("buckets", kept);
        return answer;
    }

    /** The value of a bucket's sub-aggregation by its name; a bucket without one sorts lowest. */
    private static double subValue(ObjectNode bucket, String name) {
        Iterator<Map.Entry<String, JsonNode>> it = bucket.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            if (entry.getKey().endsWith("#" + name) && entry.getValue().path("value").isNumber()) {
                return entry.getValue().get("value").asDouble();
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    /** Buckets of fixed_interval seconds from the epoch; empty buckets are kept, and extended_bounds widen the range. */
    private static ObjectNode dateHistogram(JsonNode definition, JsonNode subs, List<JsonNode> hits) {
        String field = definition.get("field").asText();
        String fixed = definition.get("fixed_interval").asText();
        // Any unit letter is read as seconds, so 2m gives two-second buckets where Elasticsearch
        // reads two minutes. calendar_interval, time_zone, offset and min_doc_count are not read.
        long interval = Long.parseLong(fixed.substring(0, fixed.length() - 1)) * 1000;
        TreeMap<Long, List<JsonNode>> groups = new TreeMap<>();
        for (JsonNode hit : hits) {
            JsonNode value = hit.get("_source").get(field);
            if (value != null && !value.isNull()) {
                groups.computeIfAbsent(bucketKey(instant(value), interval), k -> new ArrayList<>()).add(hit);
            }
        }
        JsonNode bounds = definition.path("extended_bounds");
        if (bounds.has("min")) {
            groups.putIfAbsent(bucketKey(instant(bounds.get("min")), interval), new ArrayList<>());
        }
        if (bounds.has("max")) {
            groups.putIfAbsent(bucketKey(instant(bounds.get("max")), interval), new ArrayList<>());
        }
        if (!groups.isEmpty()) {
            for (long key = groups.firstKey(); key < groups.lastKey(); key += interval) {
                groups.putIfAbsent(key, new ArrayList<>());
            }
        }
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ArrayNode buckets = MAPPER.createArrayNode();
        for (Map.Entry<Long, List<JsonNode>> group : groups.entrySet()) {
            ObjectNode bucket = buckets.addObject().put("key_as_string", format.format(new Date(group.getKey())))
                    .put("key", group.getKey()).put("doc_count", group.getValue().size());
            bucket.setAll(aggregate(subs, group.getValue()));
        }
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("buckets", buckets);
        return answer;
    }

    /** The start of the fixed interval, counted from the epoch, that holds the time. */
    private static long bucketKey(long time, long interval) {
        return Math.floorDiv(time, interval) * interval;
    }

    private record Scroll(List<JsonNode> hits, int size) {
    }

    private static class IndexNotFound extends RuntimeException {

        IndexNotFound(String message) {
            super(message);
        }
    }
}
