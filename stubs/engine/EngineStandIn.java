// Stand-in for the flow engine, which is not part of this project and is not rebuilt here. It does
// only what the engine does on the wire: it sends requests to prefix + "ms_ex" and hands back what
// services publish to prefix + "core_ex" with routing key "engine".
package engine;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import model.ItgMessage;

public class EngineStandIn implements AutoCloseable {

    private final Gson gson = new Gson();
    private final BlockingQueue<ItgMessage> received = new LinkedBlockingQueue<>();
    private final String prefix;
    private final Connection connection;
    private final Channel channel;

    /**
     * Declares both exchanges, so services can publish and requests are routed, and starts
     * collecting what arrives on core_ex in a queue of its own that goes away on close.
     */
    public EngineStandIn(String host, int port, String username, String password, String prefix)
            throws Exception {
        this.prefix = prefix;
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(username);
        factory.setPassword(password);
        connection = factory.newConnection();
        channel = connection.createChannel();
        channel.exchangeDeclare(prefix + "core_ex", "direct", true, false, null);
        channel.exchangeDeclare(prefix + "ms_ex", "direct", true, false, null);
        String queue = channel.queueDeclare().getQueue();
        channel.queueBind(queue, prefix + "core_ex", "engine");
        channel.basicConsume(queue, true, (tag, delivery) -> received.add(
                gson.fromJson(new String(delivery.getBody(), StandardCharsets.UTF_8), ItgMessage.class)),
                tag -> { });
    }

    /**
     * A request as the engine builds it for the node processedNodeKey of flow flowId.
     */
    public static ItgMessage request(String operation, String flowId, String processedNodeKey,
                                     JsonElement payload, String trackCode, String state) {
        ItgMessage message = new ItgMessage();
        JsonObject processMap = new JsonObject();
        processMap.addProperty("flowId", flowId);
        processMap.addProperty("processedNodeKey", processedNodeKey);
        message.setOperation(operation);
        message.setProcessMap(processMap);
        message.setPayload(payload);
        message.setTrackCode(trackCode);
        message.setState(state);
        return message;
    }

    /**
     * Publishes the request to ms_ex; routingKey is "serviceFullName:operation".
     */
    public void send(String routingKey, ItgMessage request) throws Exception {
        channel.basicPublish(prefix + "ms_ex", routingKey, null, request.toJson(gson).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The next message published to the engine, or null when none comes within timeoutMillis.
     */
    public ItgMessage receive(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }

    /**
     * Sends one request to the broker on localhost:5672 as guest and prints every message that
     * comes back until three quiet seconds pass. Arguments: routing key, payload JSON, and
     * optionally the state.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: EngineStandIn <serviceFullName:operation> <payload JSON> [state]");
            System.exit(2);
        }
        try (EngineStandIn engine = new EngineStandIn("localhost", 5672, "guest", "guest", "")) {
            String trackCode = UUID.randomUUID().toString();
            engine.send(args[0], request(args[0], "flow-1", "node-1", JsonParser.parseString(args[1]), trackCode,
                    args.length > 2 ? args[2] : "start"));
            System.out.println("sent " + args[0] + " with trackCode " + trackCode);
            for (ItgMessage reply = engine.receive(3000); reply != null; reply = engine.receive(3000)) {
                System.out.println(reply.toJson(engine.gson));
            }
        }
    }
}
