package ipc.sven.utility;

/**
 * The machine this server runs on.
 */
public class Host
{
}
