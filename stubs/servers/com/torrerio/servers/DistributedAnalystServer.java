// Stand-in for the distributed analysis server (stubs/servers): a plain HTTP server on 127.0.0.1
// that signs in the users it is given, accepts the eight analysis jobs, answers their polls and
// lists the result maps. It runs no analysis: a job's result map is named from its kind and input,
// and a job that names a dataset the server does not hold fails.
package com.torrerio.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Signs in with a random JSESSIONID cookie kept in memory, and only job submission checks that
 * cookie, while polls and map listings answer without one. Each job answers its first poll with
 * neither a result nor an error. Every later poll gives either the missing-dataset message or one
 * RESTMAP target whose service address joins the job's kind and its input dataset name.
 */
public class DistributedAnalystServer {
    private static final String JOBS = "/iserver/services/distributedanalyst/rest/v1/jobs/";
    private static final String[] JOB_PATHS = {"spatialanalyst/summaryattributes",
            "spatialanalyst/reconstructtracks", "dataprocessing/buildindex/featurejoin",
            "dataprocessing/buildindex/grid", "spatialanalyst/topologyvalidator",
            "spatialanalyst/summaryregion", "spatialanalyst/query", "spatialanalyst/overlay"};
    /** The analyst keys under which a job names a second dataset. */
    private static final String[] NAMED_DATASETS = {"datasetQuery", "datasetOverlay", "regionDataset",
            "datasetTopology", "datasetFeatureJoin"};

    private final HttpServer server;
    private final Map<String, String> users;
    private final Set<String> datasets;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    private static class Job {
        final String kind;
        final String dataset;
        final String missing;
        int polls;

        Job(String kind, String dataset, String missing) {
            this.kind = kind;
            this.dataset = dataset;
            this.missing = missing;
        }
    }

    public DistributedAnalystServer(Map<String, String> users, Collection<String> datasets) throws IOException {
        this.users = users;
        this.datasets = new HashSet<>(datasets);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/iserver/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/iserver/services/security/login.json")) {
                login(ex, new JSONObject(body));
            } else if (path.startsWith(JOBS) && "POST".equals(ex.getRequestMethod())) {
                submit(ex, path.substring(JOBS.length(), path.length() - ".json".length()), body);
            } else if (path.startsWith(JOBS) && path.endsWith(".json")) {
                poll(ex, path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length()));
            } else if (path.endsWith("/rest/maps.json")) {
                String address = base() + path.substring(0, path.length() - "/maps.json".length());
                String name = address.substring(address.indexOf("/services/") + 10, address.length() - 5);
                send(ex, 200, "[{\"name\":\"" + name + "\",\"path\":\"" + address + "/maps/" + name + "\"}]");
            } else {
                send(ex, 404, "{\"succeed\":false,\"error\":{\"code\":404,\"errorMsg\":\"not found\"}}");
            }
        } catch (Exception e) {
            send(ex, 400, "{\"succeed\":false,\"error\":{\"code\":400,\"errorMsg\":" + JSONObject.quote(e.toString()) + "}}");
        }
    }

    private void login(HttpExchange ex, JSONObject credential) throws IOException {
        String password = users.get(credential.optString("username"));
        if (password == null || !password.equals(credential.optString("password"))) {
            send(ex, 200, "{\"succeed\":false,\"error\":{\"code\":401,\"errorMsg\":\"wrong user name or password\"}}");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/iserver; HttpOnly");
        send(ex, 200, "{\"succeed\":true}");
    }

    private void submit(HttpExchange ex, String jobPath, String body) throws Exception {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String session = cookie == null ? "" : cookie.trim().replaceFirst("^JSESSIONID=", "");
        if (!sessions.contains(session)) {
            send(ex, 401, "{\"succeed\":false,\"error\":{\"code\":401,\"errorMsg\":\"the session is not signed in\"}}");
            return;
        }
        if (!java.util.Arrays.asList(JOB_PATHS).contains(jobPath)) {
            send(ex, 404, "{\"succeed\":false,\"error\":{\"code\":404,\"errorMsg\":\"no such job\"}}");
            return;
        }
        JSONObject request = new JSONObject(body);
        String dataset = request.getJSONObject("input").getString("datasetName");
        String missing = datasets.contains(dataset) ? null : dataset;
        JSONObject analyst = request.optJSONObject("analyst");
        for (String key : NAMED_DATASETS) {
            String named = analyst == null ? "" : analyst.optString(key);
            if (missing == null && !named.isEmpty() && !datasets.contains(named)) {
                missing = named;
            }
        }
        String id = UUID.randomUUID().toString();
        jobs.put(id, new Job(jobPath.substring(jobPath.lastIndexOf('/') + 1), dataset, missing));
        send(ex, 200, "{\"succeed\":true,\"newResourceLocation\":\"" + base() + JOBS + jobPath + "/" + id + "\"}");
    }

    private void poll(HttpExchange ex, String id) throws Exception {
        Job job = jobs.get(id);
        if (job == null) {
            send(ex, 404, "{\"succeed\":false,\"error\":{\"code\":404,\"errorMsg\":\"no such job\"}}");
            return;
        }
        JSONObject setting = new JSONObject().put("serviceInfo", JSONObject.NULL);
        JSONObject state = new JSONObject().put("errorMsg", JSONObject.NULL);
        if (job.polls++ > 0) {
            if (job.missing != null) {
                state.put("errorMsg", "dataset " + job.missing + " does not exist");
            } else {
                String address = base() + "/iserver/services/" + job.kind + "_" + job.dataset + "/rest";
                JSONObject target = new JSONObject().put("serviceType", "RESTMAP").put("serviceAddress", address);
                setting.put("serviceInfo", new JSONObject().put("targetServiceInfos", new org.json.JSONArray().put(target)));
            }
        }
        send(ex, 200, new JSONObject().put("id", id).put("setting", setting).put("state", state).toString());
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
