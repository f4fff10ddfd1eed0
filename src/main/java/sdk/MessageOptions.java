/*
 * Per-request options. The package constructor fills them from an incoming delivery. The public
 * constructor and the chained setters let callers build them for replies and errors.
 */
package sdk;

public class MessageOptions {


    private String operation;
    private String state;

    /**
     * When true, generateItgMessage adds this instance's key to the reply.
     */
    private boolean passInstanceKey;
    /**
     * The tag of the delivery on its operation's channel. This is the value to pass to
     * sendManualAck or sendManualNack.
     */
    private long deliveryTag;
    /**
     * Built as flowId + "/" + processedNodeKey from the request's process map.
     */
    private String nodeKey;

    public MessageOptions() {

    }

    MessageOptions(String operation, String state, long deliveryTag, String nodeKey) {
        this.operation = operation;
        this.state = state;
        this.deliveryTag = deliveryTag;
        this.nodeKey = nodeKey;
    }

    public MessageOptions setState(String state) {
        this.state = state;
        return this;
    }

    public boolean isPassInstanceKey() {
        return passInstanceKey;
    }

    public MessageOptions setPassInstanceKey(boolean passInstanceKey) {
        this.passInstanceKey = passInstanceKey;
        return this;
    }

    public long getDeliveryTag() {
        return deliveryTag;
    }

    public String getState() {
        return state;
    }

    public String getOperation() {
        return operation;
    }

    public String getNodeKey() {
        return nodeKey;
    }
}
