/*
 * Resolves fusion.properties against the process's working directory, not the classpath.
 * getConfigStream opens that file, and the caller must close the stream.
 */
package ipc.sven.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Locates fusion.properties: a file in the working directory.
 */
public class ConfigProvider
{
	public URL getConfigResource() throws MalformedURLException
	{
		return new File("fusion.properties").toURI().toURL();
	}

	public InputStream getConfigStream() throws IOException
	{
		return getConfigResource().openStream();
	}
}
