/*
 * Opens one RabbitMQ connection at construction and serves microservice operations over it.
 * startSync and startAsync each open a consume channel, declare and bind a queue per operation,
 * and register a consumer. Each delivery is decoded into an ItgMessage and given to the handler,
 * and the reply goes through publishResponse on the one shared publishChannel to the core exchange
 * with routing key "engine". Async requests wait in messageCache under their track code until
 * sendResponse, sendResponsePipeline or sendError finds them. consumeChannels maps operation names
 * to their channels, because a delivery tag can only be acked on the channel that received it.
 */
package sdk;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import model.ItgMessage;
import model.MsSdkErrorModel;
import model.OperationOptions;
import model.ServiceConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.ItgMsException;
import utils.MessageCache;

public class IntegropiaServiceFactory implements IntegropiaHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntegropiaServiceFactory.class);

    private ServiceConfig config;
    private Gson gson;
    private Map<String, Channel> consumeChannels;
    private Connection connection;
    private Channel publishChannel;
    /**
     * Holds async requests by track code. Only sendResponse removes entries.
     */
    private MessageCache messageCache;

    //region initialize methods

    public IntegropiaServiceFactory(ServiceConfig config) throws ItgMsException {
        this.config = config;
        this.gson = new Gson();
        this.consumeChannels = new ConcurrentHashMap<>();
        this.messageCache = new MessageCache();
        // Must succeed before any other method runs, since it sets connection and publishChannel.
        // If it fails, the constructor throws.
        initiateConnection();
    }

    private void initiateConnection() throws ItgMsException {
        ConnectionFactory connectionFactory = new ConnectionFactory();

        connectionFactory.setHost(config.getRabbitMqHost());
        connectionFactory.setPort(config.getRabbitMqPort());
        connectionFactory.setUsername(config.getRabbitMqUsername());
        connectionFactory.setPassword(config.getRabbitMqPassword());

        // Heartbeat is in seconds. The connection timeout of 7 * 60 = 420 is read by the client as
        // milliseconds.
        connectionFactory.setRequestedHeartbeat(5);
        connectionFactory.setConnectionTimeout(7 * 60);

        // Topology recovery re-declares exchanges, queues, bindings and consumers after the
        // connection comes back. It retries every 600 ms.
        connectionFactory.setAutomaticRecoveryEnabled(true);
        connectionFactory.setTopologyRecoveryEnabled(true);
        connectionFactory.setNetworkRecoveryInterval(600);

        try {
            connection = connectionFactory.newConnection();
            // Only logs the cause. Reconnection is left to automatic recovery.
            connection.addShutdownListener((ShutdownSignalException cause) -> {
                LOGGER.error("RabbitMQ Shutdown Listener", cause);
            });

            publishChannel = connection.createChannel();
        } catch (Exception e) {
            throw new ItgMsException("Connection failed", "failed to connect to rabbitMQ", false, e);
        }
    }
    //endregion

    public void startSync(String operationName, ItgServiceHandlerSync handler,
                           OperationOptions options)
            throws ItgMsException {
        try {
            // Each operation gets its own channel, so its prefetch limit and delivery tags are
            // separate from the others.
            Channel consumeChannel = connection.createChannel();
            Consumer consumer = new DefaultConsumer(consumeChannel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    boolean isSuccessful = handleSyncMessage(body, envelope, handler, options.isAutoAck());
                    // Under auto-ack nothing is sent. Otherwise success acks just this tag and
                    // failure nacks it with requeue, so a message that keeps failing is delivered
                    // again and again. The reply has already been published before the ack.
                    if (!options.isAutoAck()) {
                        if (isSuccessful) {
                            consumeChannel.basicAck(envelope.getDeliveryTag(), false);
                        } else {
                            consumeChannel.basicNack(envelope.getDeliveryTag(), false, true);
                        }
                    }
                }
            };
            startConsume(operationName, options, consumeChannel, consumer);
            // Stored only once consuming has begun. sendManualAck and sendManualNack look the
            // channel up here.
            this.consumeChannels.put(operationName, consumeChannel);
        } catch (Exception e) {
            throw new ItgMsException("Failed to start service", "failed to start sync sevice", false, e);
        }
    }

    public void startAsync(String operationName, ItgServiceHandlerAsync handler,
                            OperationOptions options)
            throws ItgMsException {
        try {
            Channel consumeChannel = connection.createChannel();
            Consumer consumer = new DefaultConsumer(consumeChannel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    // Here the handler only receives the request. Any reply comes later through
                    // sendResponse.
                    boolean isSuccessful = handleAsyncMessage(body, envelope, handler, options.isAutoAck());
                    // With manual ack the handler decides, calling sendManualAck or sendManualNack
                    // with MessageOptions.getDeliveryTag(). This code then only nacks a failed
                    // delivery, which the handler may never have seen.
                    if (!options.isAutoAck() && (!options.isManualAck() || !isSuccessful)) {
                        if (isSuccessful) {
                            consumeChannel.basicAck(envelope.getDeliveryTag(), false);
                        } else {
                            consumeChannel.basicNack(envelope.getDeliveryTag(), false, true);
                        }
                    }
                }
            };
            // Stored before consuming starts, so the first deliveries' manual acks find it.
            this.consumeChannels.put(operationName, consumeChannel);
            startConsume(operationName, options, consumeChannel, consumer);
        } catch (Exception e) {
            throw new ItgMsException("Failed to start service", "failed to start sync sevice", false, e);
        }

    }

    public void sendResponse(JsonElement data, String trackCode,
                             MessageOptions options) throws ItgMsException {

        // Only async requests are cached, so a track code from a sync handler is not found here.
        ItgMessage message = messageCache.getMessage(trackCode);
        if (message == null) {
            throw new ItgMsException("Message not found", "message not found in cache", false);
        }
        publishResponse(data, message, options, (byte) 0, 0);
        // Runs only after a successful publish. If publishing throws, the request stays cached and
        // the call can be retried.
        messageCache.remove(trackCode);
    }

    public void sendResponsePipeline(JsonElement data, String trackCode,
                                     MessageOptions options) throws ItgMsException {
        ItgMessage message = messageCache.getMessage(trackCode);
        if (message == null) {
            throw new ItgMsException("Message not found", "message not found in cache", false);
        }
        publishResponse(data, message, options, (byte) 0, 0);
    }

    public void sendManualAck(String operationName, long deliveryTag) throws ItgMsException {
        try {
            // Delivery tags belong to one channel, so the tag must come from a delivery of this
            // same operation. An operation name never started has no entry and leads to a
            // NullPointerException, not an ItgMsException.
            this.consumeChannels.get(operationName).basicAck(deliveryTag, false);
        } catch (IOException e) {
            throw new ItgMsException("Failed to send manual ack", "Failed to send manual ack", false, e);
        }
    }

    public void sendManualNack(String operationName, long deliveryTag, boolean requeue) throws ItgMsException {
        try {
            this.consumeChannels.get(operationName).basicNack(deliveryTag, false, requeue);
        } catch (IOException e) {
            throw new ItgMsException("Failed to send manual nack", "Failed to send manual nack", false, e);
        }
    }

    @Override
    public void sendError(String trackCode, boolean isBusinessError, MessageOptions messageOptions, ItgMsException exception) throws ItgMsException {
        ItgMessage message = messageCache.getMessage(trackCode);
        if (message == null) {
            throw new ItgMsException("Message not found", "message not found in cache", false);
        }
        // Without options the report carries the request's own state, as unchanged options would.
        if (messageOptions == null) {
            messageOptions = new MessageOptions().setState(message.getState());
        }
        sendMicroserviceErrorToCore(exception != null ? exception.getErrorCode() : 0L, exception != null ? exception.getMessage() : null, message, isBusinessError, exception != null ? exception.getStackTraceString() : "", messageOptions);
    }

    public void sendError(String trackCode, boolean isBusinessError) throws ItgMsException {
        sendError(trackCode, isBusinessError, null);
    }

    @Override
    public void sendError(String trackCode, boolean isBusinessError, ItgMsException exception) throws ItgMsException {
        sendError(trackCode, isBusinessError, null, exception);

    }

    //region Private Methods
    private void startConsume(String operationName, OperationOptions options,
                              Channel consumeChannel, Consumer consumer) throws IOException {
        // For example, service "billing" and operation "charge" give "billing:charge". With a
        // unique queue and instance key "i1" this becomes "billing:charge/i1", so each instance
        // gets its own queue.
        String queueName = this.config.getServiceFullName() + ":" + operationName;
        if (options.isUniqueQueue()) {
            queueName = queueName + "/" + this.config.getInstanceKey();
        }
        declareQueues(queueName, consumeChannel, options);
        // Prefetch limits how many deliveries may stay unacknowledged, so it only has an effect
        // when auto-ack is off.
        consumeChannel.basicQos(options.getPrefetchCount());
        // The prefix goes on the queue name but not on the binding key that declareQueues uses.
        consumeChannel.basicConsume(this.config.getRabbitMqPrefix() + queueName, options.isAutoAck(), consumer);

    }

    private void declareQueues(String queueName, Channel consumeChannel, OperationOptions options) throws IOException {
        Map<String, Object> args = null;
        // A TTL of zero or less sends no arguments, so the queue has no message expiry.
        if (options.getMessageTTL() > 0) {
            args = new HashMap<>();
            args.put("x-message-ttl", options.getMessageTTL());
        }
        // Declaring is idempotent when the settings match. A queue that already exists with other
        // arguments makes the broker reject the declare and close the channel.
        consumeChannel.exchangeDeclare(this.config.getRabbitMqPrefix() + "ms_ex", "direct", true, false, null);
        consumeChannel.queueDeclare(this.config.getRabbitMqPrefix() + queueName, false, false, options.isAutoDeleteQueue(), args);
        // Publishers must use the unprefixed name as routing key on the prefixed "ms_ex" exchange.
        // For example, the routing key is "billing:charge" on exchange "<prefix>ms_ex".
        consumeChannel.queueBind(this.config.getRabbitMqPrefix() + queueName, this.config.getRabbitMqPrefix() + "ms_ex", queueName);
    }

    private boolean handleSyncMessage(byte[] body, Envelope envelope,
                                      ItgServiceHandlerSync handler, boolean isAutoAck) {
        ItgMessage message = null;
        MessageOptions messageOptions = null;
        try {
            long startTime = new Date().getTime();
            message = getItgMessage(body);
            JsonObject processMap = message.getProcessMap();
            // For example, flowId "f1" and processedNodeKey "n3" give "f1/n3". A missing key
            // throws, which is handled like a failure in the handler.
            String nodeKey = processMap.get("flowId").getAsString() + "/" + processMap.get("processedNodeKey").getAsString();
            messageOptions = new MessageOptions(
                    message.getOperation(),
                    message.getState(),
                    envelope.getDeliveryTag(),
                    nodeKey);
            JsonElement responseData = handler.OnReceive(message.getPayload(),
                    message.getTrackCode(), messageOptions);
            // A null result still produces a reply, with an empty object as the payload.
            if (responseData == null) {
                responseData = new JsonObject();
            }
            // A failure to publish also ends up in catchHandlerException, even though the handler
            // itself succeeded.
            publishResponse(responseData, message, messageOptions, (byte) 0, startTime);
            return true;
        } catch (Exception e) {
            catchHandlerException(body, message, e, isAutoAck, messageOptions);
            return false;
        }
    }

    private boolean handleAsyncMessage(byte[] body, Envelope envelope,
                                       ItgServiceHandlerAsync handler, boolean isAutoAck) {
        ItgMessage message = null;
        MessageOptions messageOptions = null;
        try {
            message = getItgMessage(body);
            JsonObject processMap = message.getProcessMap();
            String nodeKey = processMap.get("flowId").getAsString() + "/" + processMap.get("processedNodeKey").getAsString();
            messageOptions = new MessageOptions(
                    message.getOperation(),
                    message.getState(),
                    envelope.getDeliveryTag(),
                    nodeKey);
            // Cached before the handler runs, so the handler may reply while still inside
            // OnReceive. If the handler fails, the entry stays cached.
            this.messageCache.setMessage(message.getTrackCode(), message);
            handler.OnReceive(message.getPayload(), message.getTrackCode(), messageOptions);
            return true;
        } catch (Exception e) {
            catchHandlerException(body, message, e, isAutoAck, messageOptions);
            return false;
        }
    }

    private void catchHandlerException(byte[] body, ItgMessage message, Exception e, boolean isAutoAck, MessageOptions messageOptions) {
        // A null message means decoding failed. Then there is no track code to report to, so only
        // the body length is logged.
        if (message != null) {
            // With auto-ack the broker will not redeliver, so an error report with flag 10 is the
            // only outcome sent. Without auto-ack the caller nacks with requeue, so it is just
            // logged.
            if (isAutoAck) {
                if (e instanceof ItgMsException) {
                    sendMicroserviceErrorToCore(
                            ((ItgMsException) e).getErrorCode(),
                            ((ItgMsException) e).getUserMessage(),
                            message,
                            ((ItgMsException) e).isBusinessError(),
                            ((ItgMsException) e).getStackTraceString(),
                            messageOptions);
                } else {
                    // Other exceptions are reported with code 0 as non-business errors, with their
                    // stack trace rendered into a string.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);

                    sendMicroserviceErrorToCore(
                            0,
                            e.getMessage(),
                            message,
                            false,
                            sw.toString(),
                            messageOptions);
                }
            } else {
                LOGGER.error("Error occurred but auto-ack is false, so nack will send to rabbitmq for retry, [(trackCode:{})], [(message:{})]",
                        message.getTrackCode(), message.toJson(this.gson));
            }
        } else {
            LOGGER.error("Exception in process message, [(body-length:{})]",
                    body.length);
        }
    }

    private ItgMessage getItgMessage(byte[] body) throws ItgMsException {
        try {
            String strMessage = new String(body, StandardCharsets.UTF_8);
            // Malformed JSON is wrapped in an ItgMsException. handleSyncMessage and
            // handleAsyncMessage catch it while message is still null.
            return this.gson.fromJson(strMessage, ItgMessage.class);
        } catch (Exception e) {
            throw new ItgMsException("failed to process incoming message", "failed to deserialize itg message", false, e);
        }
    }

    private void publishResponse(JsonElement data, ItgMessage oldMessage, MessageOptions options,
                                 byte messageFlag, long startTime) throws ItgMsException {
        ItgMessage message = generateItgMessage(oldMessage, data, messageFlag, options);
        byte[] body = this.gson.toJson(message).getBytes(StandardCharsets.UTF_8);

        // A closed channel is reported as an ItgMsException instead of being reopened here.
        if (this.publishChannel.isOpen()) {
            try {
                // Published with null properties, so no headers or persistence flag are set.
                this.publishChannel.basicPublish(this.config.getRabbitMqPrefix()
                                + "core_ex", "engine",
                        null, body);
            } catch (IOException e) {
                throw new ItgMsException("Failed to send response", "failed to publish response process", false, e);
            }
        } else {
            throw new ItgMsException("Failed to send response",
                    "publish channel is closed!", false);
        }
    }

    private void sendMicroserviceErrorToCore(long errorCode, String logMessage, ItgMessage message,
                                             boolean isBusinessError, String stacktrace, MessageOptions messageOptions) {

        // Any payload is attached as JSON text, so the core receives the request data along with
        // the error.
        MsSdkErrorModel msSdkError = new MsSdkErrorModel(
                logMessage,
                isBusinessError,
                message.getPayload() != null ? message.getPayload().toString() : null,
                config.getServiceFullName(),
                stacktrace);
        try {
            // Failures are only logged and never thrown, so the catch paths that call this cannot
            // fail a second time.
            publishResponse(msSdkError.getJSONObject(), message, messageOptions, (byte) 10, 0);
        } catch (Exception e1) {
            LOGGER.error("Exception in send error to core, [(trackCode:{})], [(log-message:{})], [(message:{})]",
                    message.getTrackCode(), logMessage, message.toJson(this.gson), e1);
        }
    }

    private ItgMessage generateItgMessage(ItgMessage oldMessage, JsonElement data, byte messageFlag, MessageOptions options) {
        ItgMessage message = new ItgMessage();
        message.setOperation(oldMessage.getOperation());
        message.setFlag(messageFlag);
        // Operation, process map and track code come from the request, so the core can match the
        // reply to it.
        message.setProcessMap(oldMessage.getProcessMap());
        message.setPayload(data);
        // Metadata is not carried over. Each reply starts with an empty object.
        message.setMetadata(new JsonObject());
        message.setTrackCode(oldMessage.getTrackCode());
        // State comes from the options, not the request, so a handler can change it with
        // MessageOptions.setState.
        message.setState(options.getState());
        // If this is not set, instanceKey stays null and Gson leaves it out of the reply.
        if (options.isPassInstanceKey()) {
            message.setInstanceKey(this.config.getInstanceKey());
        }
        return message;
    }

    //endregion

    public String sendStartFlow(String operationName, JsonElement payload, JsonObject metadata, String state) throws ItgMsException {
        String trackCode = UUID.randomUUID().toString();
        // The other overload either returns true or throws, so callers get the new track code or
        // an exception.
        if (sendStartFlow(operationName, payload, metadata, state, trackCode)) return trackCode;
        return null;
    }

    @Override
    public boolean sendStartFlow(String operationName, JsonElement payload, JsonObject metadata, String state,String trackCode) throws ItgMsException {


        JsonObject message = generateStartMessage(operationName, payload, metadata, state,trackCode);
        byte[] body = this.gson.toJson(message).getBytes(StandardCharsets.UTF_8);

        if (this.publishChannel.isOpen()) {
            try {
                this.publishChannel.basicPublish(this.config.getRabbitMqPrefix()
                                + "core_ex", "engine",
                        null, body);
                return true;
            } catch (IOException e) {
                throw new ItgMsException("Failed to send start flow", "failed to publish start flow", false, e);
            }
        } else {
            throw new ItgMsException("Failed to send start flow",
                    "publish channel is closed!", false);
        }

    }

    private JsonObject generateStartMessage(String operationName, JsonElement payload, JsonObject metadata, String state,String trackCode) {
        JsonObject jo = new JsonObject();
        jo.addProperty("trackCode", trackCode);
        jo.addProperty("flag", 0);
        // Uses the same "serviceFullName:operation" form as the queue names.
        jo.addProperty("operation", this.config.getServiceFullName() + ":" + operationName);
        // toJsonTree turns a null payload or metadata into JSON null instead of leaving the key
        // out.
        jo.add("payload", this.gson.toJsonTree(payload));
        jo.add("metadata", this.gson.toJsonTree(metadata));
        // Start messages always carry this instance's key, while replies carry it only on request.
        jo.addProperty("instanceKey", this.config.getInstanceKey());
        jo.addProperty("state", state);

        return jo;
    }
}
