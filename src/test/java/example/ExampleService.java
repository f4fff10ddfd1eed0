package example;

import model.OperationOptions;
import model.ServiceConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sdk.IntegropiaHelper;
import sdk.IntegropiaServiceFactory;

/**
 * A service's own main, as a user of the SDK writes it: it serves the sync operation "echo" and the
 * async operation "later" until stopped.
 */
public class ExampleService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleService.class);

    public static void main(String[] args) throws Exception {
        ServiceConfig config = new ServiceConfig();
        config.setRabbitMqHost("localhost");
        config.setRabbitMqPort(5672);
        config.setRabbitMqUsername("guest");
        config.setRabbitMqPassword("guest");
        config.setServiceFullName("example");
        config.setInstanceKey("example-1");

        IntegropiaHelper helper = new IntegropiaServiceFactory(config);
        // The returned payload is the reply.
        helper.startSync("echo", (payload, trackCode, options) -> payload, new OperationOptions());
        // The request stays cached by its track code until sendResponse replies to it.
        helper.startAsync("later", (payload, trackCode, options) -> helper.sendResponse(payload, trackCode, options),
                new OperationOptions());
        LOGGER.info("example service ready: example:echo and example:later");
        Thread.currentThread().join();
    }
}
