/*
 * Stand-in for the host application's REST layer: reads a RestRequest from a JSON file, calls
 * one method of ElasticAnomalyDetectionService and prints the result as JSON.
 * Arguments: METHOD REQUEST.json [KEY], METHOD one of getFeatures, getAllData, getAggregatedData,
 * getDataForOneKey (with KEY), getAlarmCounts, getAlarmsTable.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.elrerio.anomalydetection.server.ElasticAnomalyDetectionService;
import rs.zendenix.icmynet.elastic.ElasticConnectionProvider;
import rs.zendenix.icmynet.flow.server.elastic.helpers.RestRequest;

public class HostRestExample {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        RestRequest request = mapper.readValue(new File(args[1]), RestRequest.class);
        ElasticAnomalyDetectionService service = new ElasticAnomalyDetectionService();
        try {
            Object result;
            switch (args[0]) {
                case "getFeatures":
                    result = service.getFeatures(request);
                    break;
                case "getAllData":
                    result = service.getAllData(request);
                    break;
                case "getAggregatedData":
                    result = service.getAggregatedData(request);
                    break;
                case "getDataForOneKey":
                    result = service.getDataForOneKey(request, args[2]);
                    break;
                case "getAlarmCounts":
                    result = service.getAlarmCounts(request);
                    break;
                case "getAlarmsTable":
                    result = service.getAlarmsTable(request);
                    break;
                default:
                    throw new IllegalArgumentException("unknown method " + args[0]);
            }
            System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result));
        } finally {
            ElasticConnectionProvider.ecpInstance.getCluster3Client()._transport().close();
        }
    }
}
