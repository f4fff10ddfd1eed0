/*
 * Integration tests that drive IntegropiaServiceFactory through a live broker, with EngineStandIn
 * publishing requests to ms_ex and collecting whatever the service publishes back to the engine.
 * Each test starts one or more operations, sends requests through the engine side, and checks the
 * ItgMessage it receives within a timeout. Async handlers built by recorder run on consumer
 * threads and push track codes and MessageOptions into the shared handed queue, which the test
 * thread polls. The engine is created before the service, so both exchanges and the collecting
 * queue exist before any operation starts.
 */
package sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import engine.EngineStandIn;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import model.ItgMessage;
import model.OperationOptions;
import model.ServiceConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import utils.ItgMsException;

/**
 * Runs the SDK against the RabbitMQ server on localhost:5672, with the engine stand-in on the other
 * side. Each test has its own prefix, so leftovers of other runs never meet it.
 */
class IntegropiaServiceFactoryTest {

    /**
     * JUnit Jupiter makes a new instance for each test method by default, so every test gets its
     * own prefix and an empty handed queue.
     */
    private final String prefix = "test_" + UUID.randomUUID() + "_";
    /**
     * Filled from consumer threads and read by the test thread, so the queue must be thread-safe
     * and blocking; poll with a timeout turns a missing delivery into null.
     */
    private final BlockingQueue<Map.Entry<String, MessageOptions>> handed = new LinkedBlockingQueue<>();
    private EngineStandIn engine;
    private IntegropiaServiceFactory service;

    @BeforeEach
    void start() throws Exception {
        // Its constructor declares core_ex and ms_ex and binds its own queue under routing key
        // "engine", so nothing the service publishes later is lost.
        engine = new EngineStandIn("localhost", 5672, "guest", "guest", prefix);
        // Connects during construction; the first test shows that a failure here surfaces as
        // ItgMsException with the message "Connection failed".
        service = new IntegropiaServiceFactory(config(5672));
    }

    @AfterEach
    void stop() throws Exception {
        // Closing the connection also removes the engine's server-named queue, because
        // queueDeclare() with no arguments makes it exclusive and auto-deleted.
        engine.close();
    }

    /**
     * The port is a parameter so one test can point at port 1, where no broker answers; every
     * other test passes 5672.
     */
    private ServiceConfig config(int port) {
        ServiceConfig config = new ServiceConfig();
        config.setRabbitMqHost("localhost");
        config.setRabbitMqPort(port);
        config.setRabbitMqUsername("guest");
        config.setRabbitMqPassword("guest");
        config.setRabbitMqPrefix(prefix);
        config.setServiceFullName("svc");
        config.setInstanceKey("inst-1");
        return config;
    }

    private void send(String routingKey, String payload, String trackCode) throws Exception {
        // Every request claims flow "f1", node "n3" and state "s"; the assertions on processMap,
        // node key "f1/n3" and state "s" depend on these values.
        engine.send(routingKey, EngineStandIn.request(routingKey, "f1", "n3", JsonParser.parseString(payload), trackCode, "s"));
    }

    private ItgMessage call(String routingKey, String payload, String trackCode) throws Exception {
        send(routingKey, payload, trackCode);
        // Returns null after 5 seconds of silence, so a missing reply fails on the next getter
        // rather than hanging the test.
        return engine.receive(5000);
    }

    /** An async handler that only records what it was handed. */
    private ItgServiceHandlerAsync recorder() {
        return (payload, trackCode, options) -> handed.add(Map.entry(trackCode, options));
    }

    private Map.Entry<String, MessageOptions> nextHanded() throws InterruptedException {
        // Null after 5 seconds; the manual-ack test relies on a shorter poll returning null to
        // show that a delivery was held back.
        return handed.poll(5, TimeUnit.SECONDS);
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    @Test
    void connectsToTheConfiguredBrokerAndFailsWhenNoneAnswers() {
        ItgMsException e = assertThrows(ItgMsException.class, () -> new IntegropiaServiceFactory(config(1)));
        assertEquals("Connection failed", e.getMessage());
    }

    @Test
    void syncOperationRepliesWithTheHandlersResult() throws Exception {
        BlockingQueue<String> nodeKeys = new LinkedBlockingQueue<>();
        service.startSync("echo", (payload, trackCode, options) -> {
            // The node key is built as flowId + "/" + processedNodeKey, so the request from flow
            // "f1" at node "n3" yields "f1/n3".
            nodeKeys.add(options.getNodeKey());
            if (payload.getAsJsonObject().has("next")) {
                // Returning null after changing the options still sends a reply: its payload is an
                // empty object, its state is "next", and it carries "inst-1" because
                // passInstanceKey was set.
                options.setState("next").setPassInstanceKey(true);
                return null;
            }
            return payload;
        }, new OperationOptions());

        ItgMessage reply = call("svc:echo", "{\"a\":1}", "t1");
        assertEquals(0, reply.getFlag());
        assertEquals("svc:echo", reply.getOperation());
        assertEquals(json("{\"flowId\":\"f1\",\"processedNodeKey\":\"n3\"}"), reply.getProcessMap());
        assertEquals(json("{\"a\":1}"), reply.getPayload());
        assertEquals(new JsonObject(), reply.getMetadata());
        assertEquals("t1", reply.getTrackCode());
        assertEquals("s", reply.getState());
        // The instance key is left out unless the handler asks for it through setPassInstanceKey.
        assertNull(reply.getInstanceKey());
        assertEquals("f1/n3", nodeKeys.poll());

        ItgMessage changed = call("svc:echo", "{\"next\":true}", "t2");
        assertEquals(new JsonObject(), changed.getPayload());
        assertEquals("next", changed.getState());
        assertEquals("inst-1", changed.getInstanceKey());
    }

    @Test
    void syncFailureUnderAutoAckIsReported() throws Exception {
        service.startSync("fail", (payload, trackCode, options) -> {
            if (payload.getAsJsonObject().has("business")) {
                throw new ItgMsException("declined", "card refused", true);
            }
            throw new IllegalStateException("broken");
        }, new OperationOptions().setAutoAck(true));

        ItgMessage report = call("svc:fail", "{\"business\":1}", "t1");
        assertEquals(10, report.getFlag());
        assertEquals("t1", report.getTrackCode());
        JsonObject error = report.getPayload().getAsJsonObject();
        assertEquals("card refused", error.get("message").getAsString());
        assertTrue(error.get("isBusinessError").getAsBoolean());
        // The report carries the request payload as JSON text, not as a nested object, so
        // "{\"business\":1}" comes back as a string.
        assertEquals("{\"business\":1}", error.get("payload").getAsString());
        assertEquals("svc", error.get("serviceFullName").getAsString());
        // The message field holds the user message "card refused", while the exception's own
        // message "declined" only appears in the stack trace.
        assertTrue(error.get("stacktrace").getAsString().contains("declined"));

        JsonObject other = call("svc:fail", "{}", "t2").getPayload().getAsJsonObject();
        // For an exception other than ItgMsException, the exception's message is reported and
        // isBusinessError is false.
        assertEquals("broken", other.get("message").getAsString());
        assertEquals(false, other.get("isBusinessError").getAsBoolean());
        assertTrue(other.get("stacktrace").getAsString().contains("IllegalStateException"));

        // A request without a payload is reported too.
        engine.send("svc:fail", EngineStandIn.request("svc:fail", "f1", "n3", null, "t3", "s"));
        ItgMessage empty = engine.receive(5000);
        assertEquals("t3", empty.getTrackCode());
        // Gson leaves out null fields by default, so a request without a payload produces a report
        // with no "payload" key at all.
        assertEquals(false, empty.getPayload().getAsJsonObject().has("payload"));
    }

    @Test
    void syncFailureWithoutAutoAckIsHandledAgain() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        service.startSync("retry", (payload, trackCode, options) -> {
            if (calls.incrementAndGet() == 1) {
                throw new ItgMsException("busy", "busy", false);
            }
            return payload;
        }, new OperationOptions());

        ItgMessage reply = call("svc:retry", "{\"a\":1}", "t1");
        assertEquals(0, reply.getFlag());
        // The first call throws and the second returns, so calls reaches 2; the first message
        // received is a flag-0 reply, which shows that no failure report was published for the
        // failed attempt.
        assertEquals(2, calls.get());
    }

    @Test
    void asyncRequestIsAnsweredOnceBySendResponse() throws Exception {
        service.startAsync("later", recorder(), new OperationOptions());
        send("svc:later", "{}", "t1");
        // The options handed to the handler are what later replies need, so the test keeps them
        // from the recorded entry.
        MessageOptions options = nextHanded().getValue();

        service.sendResponse(json("{\"done\":1}"), "t1", options);
        ItgMessage reply = engine.receive(5000);
        assertEquals("t1", reply.getTrackCode());
        assertEquals(json("{\"done\":1}"), reply.getPayload());
        assertEquals("s", reply.getState());

        // sendResponse drops the cached request, so a second reply with the same track code finds
        // nothing and throws.
        ItgMsException e = assertThrows(ItgMsException.class, () -> service.sendResponse(json("{}"), "t1", options));
        assertEquals("Message not found", e.getMessage());
    }

    @Test
    void pipelineRepliesKeepTheRequest() throws Exception {
        service.startAsync("steps", recorder(), new OperationOptions());
        send("svc:steps", "{}", "t1");
        MessageOptions options = nextHanded().getValue();

        // Pipeline replies leave the request cached, so several replies may follow before
        // sendResponse ends it; the replies arrive in the order they were sent.
        service.sendResponsePipeline(json("1"), "t1", options);
        service.sendResponsePipeline(json("2"), "t1", options);
        assertEquals(json("1"), engine.receive(5000).getPayload());
        assertEquals(json("2"), engine.receive(5000).getPayload());
        service.sendResponse(json("3"), "t1", options);
        assertEquals(json("3"), engine.receive(5000).getPayload());
    }

    @Test
    void manualAckLeavesAckAndNackToTheHandler() throws Exception {
        AtomicInteger failures = new AtomicInteger();
        service.startAsync("manual", (payload, trackCode, options) -> {
            if (payload.getAsJsonObject().has("fail") && failures.getAndIncrement() == 0) {
                throw new ItgMsException("busy", "busy", false);
            }
            handed.add(Map.entry(trackCode, options));
        }, new OperationOptions().setManualAck(true).setPrefetchCount(1));
        send("svc:manual", "{}", "a");
        send("svc:manual", "{}", "b");

        Map.Entry<String, MessageOptions> first = nextHanded();
        assertEquals("a", first.getKey());
        // With prefetch 1, "b" waits while "a" is neither acked nor nacked.
        assertNull(handed.poll(500, TimeUnit.MILLISECONDS));

        // With requeue true, "a" is delivered again and handed to the handler a second time.
        service.sendManualNack("manual", first.getValue().getDeliveryTag(), true);
        Map.Entry<String, MessageOptions> again = nextHanded();
        assertEquals("a", again.getKey());

        // A redelivery gets a new delivery tag, so the ack must use the tag of "again" and not the
        // tag of "first".
        service.sendManualAck("manual", again.getValue().getDeliveryTag());
        Map.Entry<String, MessageOptions> second = nextHanded();
        assertEquals("b", second.getKey());

        // A delivery whose handler throws is nacked for another try, so it holds no slot.
        service.sendManualAck("manual", second.getValue().getDeliveryTag());
        send("svc:manual", "{\"fail\":1}", "c");
        // failures is 0 only on the first delivery of "c", so that delivery throws and is retried,
        // and the retry is what reaches handed.
        assertEquals("c", nextHanded().getKey());
    }

    @Test
    void sendErrorReportsACachedAsyncRequestInEveryForm() throws Exception {
        service.startAsync("held", recorder(), new OperationOptions());
        send("svc:held", "{}", "t2");
        MessageOptions options = nextHanded().getValue();

        // Without options, the report reuses the cached request's state "s"; the request stays
        // cached, so the two calls that follow still find it.
        service.sendError("t2", true);
        ItgMessage report = engine.receive(5000);
        assertEquals(10, report.getFlag());
        assertEquals("t2", report.getTrackCode());
        assertEquals("s", report.getState());
        assertTrue(report.getPayload().getAsJsonObject().get("isBusinessError").getAsBoolean());

        service.sendError("t2", false, new ItgMsException("broken", "user", false));
        report = engine.receive(5000);
        assertEquals("s", report.getState());
        assertEquals("broken", report.getPayload().getAsJsonObject().get("message").getAsString());
        assertEquals(false, report.getPayload().getAsJsonObject().get("isBusinessError").getAsBoolean());

        // Passing options lets the report carry a new state, here "failed" instead of the cached
        // "s".
        service.sendError("t2", true, options.setState("failed"), new ItgMsException("late", "user", true));
        report = engine.receive(5000);
        assertEquals(10, report.getFlag());
        assertEquals("failed", report.getState());
        assertEquals("late", report.getPayload().getAsJsonObject().get("message").getAsString());

        ItgMsException e = assertThrows(ItgMsException.class, () -> service.sendError("unknown", true));
        assertEquals("Message not found", e.getMessage());
    }

    @Test
    void startFlowPublishesANewFlowToTheEngine() throws Exception {
        JsonObject metadata = json("{\"by\":\"test\"}").getAsJsonObject();
        // Returns the generated track code; the operation is qualified as "svc:begin" and the
        // instance key is always sent along.
        String trackCode = service.sendStartFlow("begin", json("{\"x\":1}"), metadata, "first");

        ItgMessage start = engine.receive(5000);
        assertEquals(trackCode, start.getTrackCode());
        assertEquals(0, start.getFlag());
        assertEquals("svc:begin", start.getOperation());
        assertEquals(json("{\"x\":1}"), start.getPayload());
        assertEquals(metadata, start.getMetadata());
        assertEquals("inst-1", start.getInstanceKey());
        assertEquals("first", start.getState());

        // The overload that takes its own track code returns a boolean and publishes under that
        // code.
        assertTrue(service.sendStartFlow("begin", json("{}"), metadata, "first", "mine"));
        assertEquals("mine", engine.receive(5000).getTrackCode());
    }

    @Test
    void queueOptionsShapeTheDeclaredQueue() throws Exception {
        service.startSync("own", (payload, trackCode, options) -> payload,
                new OperationOptions().setUniqueQueue(true).setMessageTTL(60000).setAutoDeleteQueue(true));

        ConnectionFactory factory = new ConnectionFactory();
        // A default ConnectionFactory connects to localhost:5672 as guest, the same broker the
        // service uses.
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // The broker refuses a redeclaration with other properties, so this passes only when the
            // SDK declared the prefixed unique queue auto-deleted with this TTL.
            channel.queueDeclare(prefix + "svc:own/inst-1", false, false, true, Map.of("x-message-ttl", 60000));
        }
        // Unique queues are bound with "/inst-1" appended to the routing key, so the engine must
        // address that key to reach this instance.
        assertEquals("t1", call("svc:own/inst-1", "{}", "t1").getTrackCode());
    }
}
