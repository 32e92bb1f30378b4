/*
 * Runs each distributed-analysis job against a local DistributedAnalystServer, which is started
 * before each test with one user and the datasets taxi, roads and regions, and stopped after it.
 * The run helper attaches a Result listener, logs in on the server's port and executes the job. It
 * then idles the main looper until an error or paths arrive, so anything the job posts to the main
 * thread is delivered. assertPath checks that a job yields exactly one map path. The error test
 * and the poll helper check that login, parameter, dataset, type, session and polling failures
 * reach onExecuteFailed, and settle waits long enough to show that each failure arrives only once.
 */
package com.torrerio.distributeanalystservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrerio.data.Point2D;
import com.torrerio.data.Rectangle2D;
import com.torrerio.data.Size2D;
import com.torrerio.servers.DistributedAnalystServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DistributeAnalystTest {
    private DistributedAnalystServer server;

    /**
     * Keeps what a job reports: the last error text, the number of failure callbacks and the
     * paths. Any onPostExecute call must report success, or the assertion inside it fails.
     */
    private static class Result implements DistributeAnalystListener {
        String error;
        int failures;
        ArrayList<String> paths;

        @Override
        public void onExecuteFailed(String errorInfo) {
            error = errorInfo;
            // Counted on every call, so a test can check that a failed job reports exactly once.
            failures++;
        }

        @Override
        public void onPostExecute(boolean succeed, ArrayList<String> mapPaths) {
            assertTrue(succeed);
            paths = mapPaths;
        }
    }

    @Before
    public void startServer() throws Exception {
        // The dataset list is what the server knows, so a name outside it, such as lakes, is
        // reported as missing.
        server = new DistributedAnalystServer(Collections.singletonMap("admin", "secret"),
                Arrays.asList("taxi", "roads", "regions"));
    }

    @After
    public void stopServer() {
        // The poll test stops the server early, so in that test this is the second stop call.
        server.stop();
    }

    /** Runs the job as a caller would, with the session's password, and waits for its callback. */
    private Result run(DistributeAnalyst job, String password) throws InterruptedException {
        Result result = new Result();
        job.addListener(result);
        // The port goes in as a string because login takes one.
        job.login("127.0.0.1", String.valueOf(server.getPort()), "admin", password);
        job.execute();
        // Up to 500 rounds of 20 ms, about 10 s, ending as soon as the listener holds an error or
        // paths. Each round idles the main looper so that callbacks posted there run on this
        // thread.
        for (int i = 0; i < 500 && result.error == null && result.paths == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the wait ran out, both fields are still null, and the caller's assertions fail.
        return result;
    }

    /** Lets a job that should have ended run on a while, so that anything it still reports arrives. */
    private static void settle() throws InterruptedException {
        // 50 rounds of 20 ms, about one second, with no early exit, so a second failure or late
        // paths would show up in the Result.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertPath(DistributeAnalyst job, String kind, String dataset) throws InterruptedException {
        Result result = run(job, "secret");
        assertNull(result.error, result.error);
        assertNotNull(result.paths);
        assertEquals(1, result.paths.size());
        // The path itself is the failure message. For a query on taxi, the path must end in
        // /query_taxi/rest/maps/query_taxi.
        assertTrue(result.paths.get(0), result.paths.get(0).endsWith("/" + kind + "_" + dataset + "/rest/maps/" + kind + "_" + dataset));
    }

    @Test
    public void queryOnline() throws Exception {
        QueryOnline job = new QueryOnline();
        job.setDatasetSource("taxi");
        job.setQueryMode("INTERSECT");
        job.setQueryType(QueryOnline.QueryType.GEOMETRY_QUERY);
        job.setGeometryQuery("POINT(1 2)", true);
        assertPath(job, "query", "taxi");
    }

    @Test
    public void overlayAnalystOnline() throws Exception {
        OverlayAnalystOnline job = new OverlayAnalystOnline();
        job.setDatasetSource("roads");
        job.setDatasetOverlay("regions");
        job.setAnalystMode("clip");
        assertPath(job, "overlay", "roads");
    }

    @Test
    public void gridIndexOnline() throws Exception {
        GridIndexOnline job = new GridIndexOnline();
        job.setDatasetSource("taxi");
        job.setOutputHDFSAddress("hdfs://127.0.0.1:9000/index");
        job.setConfigMode(GridIndexOnline.IndexConfigMode.PARAM_CONFIG);
        job.setBounds(new Rectangle2D(new Point2D(0, 0), new Size2D(2, 2)));
        job.setCols(4);
        job.setRows(4);
        assertPath(job, "grid", "taxi");
    }

    /** A spatial one-to-one join of taxi with the given dataset. */
    private static FeatureJoinOnline featureJoin(String datasetFeatureJoin) {
        FeatureJoinOnline job = new FeatureJoinOnline();
        job.setDatasetSource("taxi");
        job.setDatasetFeatureJoin(datasetFeatureJoin);
        job.setJoinOperation("JOINONETOONE");
        job.setJoinFields("id");
        job.setSpatialFeatureJoin(true, "INTERSECTS", "METER");
        return job;
    }

    @Test
    public void featureJoinOnline() throws Exception {
        assertPath(featureJoin("regions"), "featurejoin", "taxi");
        boolean sent = false;
        // The job logs its request under its class name as the tag. The test looks for a "Body: "
        // entry whose JSON names regions as the join dataset, which shows that the setter reached
        // the request.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FeatureJoinOnline")) {
            sent |= item.msg.startsWith("Body: ") && item.msg.contains("\"datasetFeatureJoin\":\"regions\"");
        }
        assertTrue(sent);
    }

    @Test
    public void summaryAttributesOnline() throws Exception {
        SummaryAttributesOnline job = new SummaryAttributesOnline();
        job.setDatasetSource("roads");
        job.setGroupedField("kind");
        job.setAttributeField("length");
        job.setStatisticModes("sum");
        assertPath(job, "summaryattributes", "roads");
    }

    @Test
    public void reconstructtracksOnline() throws Exception {
        ReconstructtracksOnline job = new ReconstructtracksOnline();
        job.setDatasetSource("taxi");
        job.setTrackFields(new String[] {"id"});
        job.setTimeSplit(30);
        job.setTimeSplitUnit("MINUTE");
        assertPath(job, "reconstructtracks", "taxi");
    }

    @Test
    public void summaryRegionOnline() throws Exception {
        SummaryRegionOnline job = new SummaryRegionOnline();
        job.setDatasetSource("taxi");
        job.setSummaryType("SUMMARYMESH");
        job.setMeshType(0);
        job.setResolution(100);
        job.setStandardFields("fare", "sum");
        assertPath(job, "summaryregion", "taxi");
    }

    @Test
    public void topologyValidatorOnline() throws Exception {
        TopologyValidatorOnline job = new TopologyValidatorOnline();
        job.setDatasetSource("regions");
        job.setRule(TopologyValidatorOnline.RuleType.REGIONNOOVERLAP);
        assertPath(job, "topologyvalidator", "regions");
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        OverlayAnalystOnline job = new OverlayAnalystOnline();
        job.setDatasetSource("roads");
        job.setDatasetOverlay("regions");
        job.setAnalystMode("clip");
        // A wrong password produces this login message instead of a job result.
        assertEquals("login error: name or password is error", run(job, "wrong").error);

        QueryOnline query = new QueryOnline();
        query.setDatasetSource("taxi");
        // With no query mode set, the error carries the class name as a prefix.
        assertEquals("QueryOnline:QueryMode don't set", run(query, "secret").error);

        TopologyValidatorOnline unknown = new TopologyValidatorOnline();
        unknown.setDatasetSource("lakes");
        unknown.setRule(TopologyValidatorOnline.RuleType.REGIONNOOVERLAP);
        assertEquals("dataset lakes does not exist,Params maybe error", run(unknown, "secret").error);

        // run returns at the first error, so settle waits on to show that the join with the
        // missing dataset reports exactly one failure.
        Result joined = run(featureJoin("lakes"), "secret");
        settle();
        assertEquals("dataset lakes does not exist,Params maybe error", joined.error);
        assertEquals(1, joined.failures);

        // SUMMARYHEX with no resolution set is rejected with a single failure, and no paths arrive
        // even after settling.
        SummaryRegionOnline hex = new SummaryRegionOnline();
        hex.setDatasetSource("taxi");
        hex.setSummaryType("SUMMARYHEX");
        hex.setMeshType(0);
        hex.setStandardFields("fare", "sum");
        Result summarised = run(hex, "secret");
        settle();
        assertEquals("SummaryType is error!!", summarised.error);
        assertEquals(1, summarised.failures);
        assertNull(summarised.paths);

        SummaryAttributesOnline expired = new SummaryAttributesOnline();
        expired.setDatasetSource("roads");
        // Marks the job as already logged in with a session id the server does not accept, so the
        // server's 401 reply becomes the error text.
        expired.mBLogin = true;
        expired.m_jsessionid = "JSESSIONID=expired";
        String error = run(expired, "secret").error;
        assertTrue(error, error.contains("\"code\":401") && error.contains("the session is not signed in"));
    }

    /** Polls a job's resource on another thread, as execute does, and returns what reached the listener. */
    private Result poll(String job) throws Exception {
        // Calls getMapAddr directly with a hand-built submission reply whose newResourceLocation
        // points at the given job id on the local server, skipping login and execute.
        QueryOnline query = new QueryOnline();
        Result result = new Result();
        query.addListener(result);
        JSONObject submitted = new JSONObject().put("succeed", true).put("newResourceLocation",
                "http://127.0.0.1:" + server.getPort() + "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/query/" + job);
        // Runs on a daemon thread, as execute does. join waits at most 5 s, so a poll that never
        // returns cannot hang the test.
        Thread polling = new Thread(() -> query.getMapAddr(submitted));
        polling.setDaemon(true);
        polling.start();
        polling.join(5000);
        settle();
        return result;
    }

    @Test
    public void aPollThatFailsReachesTheListener() throws Exception {
        // An unknown job id gets a 404. Once the server is stopped, the same poll cannot connect,
        // and the exception text reaches the listener.
        assertEquals("HttpStatusCode is 404", poll("gone").error);
        server.stop();
        String error = poll("gone").error;
        assertTrue(error, error != null && error.contains("ConnectException"));
    }
}
