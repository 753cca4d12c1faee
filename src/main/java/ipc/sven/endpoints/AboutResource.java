/*
 * Answers GET on the about path with a JSON body that gives the port and protocol of the RTSP
 * proxy server held by the Server singleton.
 */
package ipc.sven.endpoints;

import ipc.sven.Server;
import ipc.sven.endpoints.responses.AboutResponse;
import ipc.sven.orchid.proxy.rtsp.OrchidRtspProxyServer;
import ipc.sven.utility.Secured;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("about")
@Secured
public class AboutResource {

    @GET
    @Produces({"application/json"})
    public Response getAbout() {
        // Get the singleton instance of the server
        Server server = Server.getInstance();
        // Get the RTSP server from the server
        OrchidRtspProxyServer orchidRtspProxyServer = server.getOrchidRtspProxyServer();

        // Port and protocol are read on each request, so the reply follows the proxy server's
        // current values.
        AboutResponse aboutResponse = new AboutResponse();
        aboutResponse.rtspPort = orchidRtspProxyServer.getPort();
        aboutResponse.rtspProtocol = orchidRtspProxyServer.getProtocol();

        return Response.status(Response.Status.OK).entity(aboutResponse).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
