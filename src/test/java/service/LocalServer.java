// Stands in for App Engine: its local XMPP service and Jetty serve the app from src/main/webapp.
package service;

import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalXMPPServiceTestConfig;
import com.google.apphosting.api.ApiProxy;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public class LocalServer {

    public static void main(String[] args) throws Exception {
        // join blocks until the server stops, which keeps the process running.
        start(8080).join();
    }

    public static Server start(int port) throws Exception {
        // Sets up local service stubs, XMPP included, and an API environment on the calling
        // thread.
        new LocalServiceTestHelper(new LocalXMPPServiceTestConfig()).setUp();
        ApiProxy.Environment env = ApiProxy.getCurrentEnvironment();
        // Jetty runs servlets on its own threads; the factory gives those threads the environment
        // captured here.
        ApiProxy.setEnvironmentFactory(() -> env);

        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        app.setParentLoaderPriority(true);
        // Port 0 lets the system pick a free port; callers read it from the started server.
        Server server = new Server(port);
        server.setHandler(app);
        server.start();
        return server;
    }
}
