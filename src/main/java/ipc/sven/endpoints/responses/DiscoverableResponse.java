/*
 * Response type with no fields, holding only a public no-argument constructor.
 */
package ipc.sven.endpoints.responses;

public class DiscoverableResponse
{
    public DiscoverableResponse()
    {
    }

}
