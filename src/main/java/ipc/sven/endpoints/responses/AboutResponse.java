/*
 * Response body reporting an RTSP protocol and port, filled by direct field assignment.
 */
package ipc.sven.endpoints.responses;

public class AboutResponse
{
    public AboutResponse()
    {
    }

    public String rtspProtocol;
    public int rtspPort;
}
