package model;

/**
 * How one operation's queue is declared and consumed. Setters return this for chaining.
 */
public class OperationOptions {
    //region properties
    /**
     * The broker acks on delivery, and a handler failure is reported to the engine.
     */
    private boolean autoAck;
    /**
     * Async only: the handler acks or nacks itself through sendManualAck or sendManualNack.
     */
    private boolean manualAck;
    /**
     * Appends "/instanceKey" to queue name and routing key, so each instance has its own queue.
     */
    private boolean uniqueQueue;
    /**
     * Unacked deliveries allowed on the operation's channel; 0 means no limit.
     */
    private int prefetchCount;
    /**
     * Milliseconds a message may wait in the queue; 0 or less sets no TTL.
     */
    private int messageTTL;
    private boolean autoDeleteQueue;
    //endregion

    //region getter&setter

    public boolean isAutoAck() {
        return autoAck;
    }

    public OperationOptions setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
        return this;
    }

    public boolean isManualAck() {
        return manualAck;
    }

    public OperationOptions setManualAck(boolean manualAck) {
        this.manualAck = manualAck;
        return this;
    }

    public boolean isUniqueQueue() {
        return uniqueQueue;
    }

    public OperationOptions setUniqueQueue(boolean uniqueQueue) {
        this.uniqueQueue = uniqueQueue;
        return this;
    }

    public int getPrefetchCount() {
        return prefetchCount;
    }

    public OperationOptions setPrefetchCount(int prefetchCount) {
        this.prefetchCount = prefetchCount;
        return this;
    }

    public int getMessageTTL() {
        return messageTTL;
    }

    public OperationOptions setMessageTTL(int messageTTL) {
        this.messageTTL = messageTTL;
        return this;
    }

    public boolean isAutoDeleteQueue() {
        return autoDeleteQueue;
    }

    public OperationOptions setAutoDeleteQueue(boolean autoDeleteQueue) {
        this.autoDeleteQueue = autoDeleteQueue;
        return this;
    }

    //endregion
}
