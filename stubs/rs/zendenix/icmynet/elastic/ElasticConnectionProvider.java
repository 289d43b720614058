/*
 * Stand-in for the host application's Elasticsearch connection provider. It builds a real
 * ElasticsearchClient for the URL in the "elastic.url" system property or the ELASTIC_URL
 * environment variable, by default http://localhost:9200.
 */
package rs.zendenix.icmynet.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;

public class ElasticConnectionProvider {

    public static ElasticConnectionProvider ecpInstance = new ElasticConnectionProvider();

    private ElasticsearchClient cluster3Client;

    public synchronized ElasticsearchClient getCluster3Client() {
        if (cluster3Client == null) {
            String url = System.getProperty("elastic.url", System.getenv().getOrDefault("ELASTIC_URL", "http://localhost:9200"));
            RestClient restClient = RestClient.builder(HttpHost.create(url)).build();
            cluster3Client = new ElasticsearchClient(new RestClientTransport(restClient, new JacksonJsonpMapper()));
        }
        return cluster3Client;
    }
}
