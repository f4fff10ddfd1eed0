package model;

/**
 * Settings a service's own main fills before creating IntegropiaServiceFactory: where the broker
 * is, how to log in, and the names that build exchanges, queues and routing keys.
 */
public class ServiceConfig {
    //region properties
    private String rabbitMqHost;
    private int rabbitMqPort;
    private String rabbitMqUsername;
    private String rabbitMqPassword;
    /**
     * Put before every exchange and queue name; empty unless set, so names stay unprefixed.
     */
    private String rabbitMqPrefix = "";
    /**
     * Qualifies operations as "serviceFullName:operation" in queue names and routing keys.
     */
    private String serviceFullName;
    /**
     * Tells this running instance apart: appended to unique queues and passed on when asked.
     */
    private String instanceKey;
    //endregion

    //region getter&setter

    public String getRabbitMqHost() {
        return rabbitMqHost;
    }

    public void setRabbitMqHost(String rabbitMqHost) {
        this.rabbitMqHost = rabbitMqHost;
    }

    public int getRabbitMqPort() {
        return rabbitMqPort;
    }

    public void setRabbitMqPort(int rabbitMqPort) {
        this.rabbitMqPort = rabbitMqPort;
    }

    public String getRabbitMqUsername() {
        return rabbitMqUsername;
    }

    public void setRabbitMqUsername(String rabbitMqUsername) {
        this.rabbitMqUsername = rabbitMqUsername;
    }

    public String getRabbitMqPassword() {
        return rabbitMqPassword;
    }

    public void setRabbitMqPassword(String rabbitMqPassword) {
        this.rabbitMqPassword = rabbitMqPassword;
    }

    public String getRabbitMqPrefix() {
        return rabbitMqPrefix;
    }

    public void setRabbitMqPrefix(String rabbitMqPrefix) {
        this.rabbitMqPrefix = rabbitMqPrefix;
    }

    public String getServiceFullName() {
        return serviceFullName;
    }

    public void setServiceFullName(String serviceFullName) {
        this.serviceFullName = serviceFullName;
    }

    public String getInstanceKey() {
        return instanceKey;
    }

    public void setInstanceKey(String instanceKey) {
        this.instanceKey = instanceKey;
    }

    //endregion
}
