/*
 * Describes the servlet deployment served under /fusion, loaded through the Server class loader.
 */
package ipc.sven;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;

import ipc.sven.orchid.proxy.OrchidProxyServlet;

import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Provides the deployment info to build a ServletContainer.
 */
public class DeploymentInfoFactory {

    public DeploymentInfo build() {
        return Servlets.deployment()
                .setClassLoader(Server.class.getClassLoader())
                .setContextPath("/fusion")
                .setDeploymentName("fusion.war")
                .addServlets(Servlets.servlet("OrchidProxyServlet", OrchidProxyServlet.class)
                                .setLoadOnStartup(1)
                                .addMapping("/orchid-proxy/*"),
                        Servlets.servlet("JerseyServlet", ServletContainer.class)
                                .setLoadOnStartup(1)
                                .addInitParam("javax.ws.rs.Application", JerseyConfig.class.getName())
                                .addMapping("/*"));
    }
}
