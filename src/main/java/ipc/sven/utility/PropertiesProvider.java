/*
 * Loads key/value configuration once from the stream a ConfigProvider supplies and serves it
 * through typed getters that fall back to built-in defaults when a key is missing. getInstance
 * returns one shared instance, while the public constructors build independent instances around a
 * given ConfigProvider or Host. All loading happens in the constructor, so every getter reads the
 * same in-memory Properties. A load failure is only logged, leaving the table empty and every
 * getter on its default. verify checks the protocol settings against each other, and
 * clearNewPassword rewrites the file on disk without the new.password entry.
 */
package ipc.sven.utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.glassfish.jersey.server.TracingConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesProvider
{

	static final Logger logger = LoggerFactory.getLogger(PropertiesProvider.class);
	private final ConfigProvider _configProvider;
	private final Host _host;
	private final Properties properties = new Properties();
	
	/**
	 * volatile lets the double-checked locking in getInstance work: a thread that sees a non-null
	 * reference also sees the fully constructed object.
	 */
	private static volatile PropertiesProvider instance = null;
	
	private URL configResourceUrl;
	
	public static PropertiesProvider getInstance()
	{
		// The first check avoids locking once the instance exists. The second check, inside the
		// lock, stops two threads that both saw null from each constructing one.
		if(instance == null)
		{
			synchronized(PropertiesProvider.class)
			{
				if(instance == null)
				{
					instance = new PropertiesProvider();
				}
			}
		}
		return instance;
	}
	
	private PropertiesProvider()
	{
		this(new ConfigProvider(), new Host());
	}
	
	public PropertiesProvider(ConfigProvider configProvider)
	{
		this(configProvider, new Host());
	}

	public PropertiesProvider(Host host)
	{
		this(new ConfigProvider(), host);
	}

	/**
	 * All constructors end here. try-with-resources closes the stream right after loading. Only
	 * IOException is caught, so other exceptions from ConfigProvider propagate out of the
	 * constructor.
	 */
	private PropertiesProvider(ConfigProvider configProvider, Host host)
	{
		_configProvider = configProvider;
		_host = host;
		
		try
		{
			configResourceUrl = _configProvider.getConfigResource();
			logger.info("Loading configuration from: {}", configResourceUrl);
			
			try (InputStream inputStream = _configProvider.getConfigStream())
			{
				properties.load(inputStream);
			}
			Iterator<Map.Entry<Object, Object>> iterator = properties.entrySet().iterator();
			while(iterator.hasNext())
			{
				Map.Entry<Object, Object> entry = iterator.next();
				// never write the pending password to the log
				Object value = "new.password".equals(entry.getKey()) ? "********" : entry.getValue();
				logger.info("Configuration property: {} value: {}", entry.getKey(), value);
			}
		}
		catch (IOException e)
		{
			logger.error("Could not load configuration file: {}", configResourceUrl, e);
		}
	}
	
	public String getPropValue(String key, String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}
	
	/**
	 * The fallback is the default's own decimal text, so a missing key parses back to
	 * defaultValue. A present value that is not an integer, such as "80a", "" or "80 "
	 * (Properties.load keeps trailing spaces), is logged and also yields defaultValue.
	 */
	private int getIntPropValue(String key, int defaultValue)
	{
		String intValue = properties.getProperty(key, Integer.toString(defaultValue));
		try
		{
			return Integer.parseInt(intValue);
		}
		catch (NumberFormatException e)
		{
			logger.error("fusion.properties key: {} value: {}, does not specify an integer.  Using default: {}", key, intValue, defaultValue);
		}
		
		return defaultValue;
	}
	
	public int getListeningPort()
	{
		return getIntPropValue("listening.port", 8080);
	}
	
	public String getListeningHost()
	{
		return getPropValue("listening.host", "0.0.0.0");
	}
	
	public String getListeningProtocol()
	{
		return getPropValue("listening.protocol", "http");
	}
	
	public String getNewPassword()
	{
		return getPropValue("new.password","");
	}
	
	/**
	 * Only the file changes. This instance's loaded properties keep new.password, so
	 * getNewPassword still returns the old value until a new instance reloads the file. The config
	 * URL must resolve to a file-system path; a URISyntaxException is logged and nothing is
	 * changed.
	 */
	public void clearNewPassword()
	{
		try
		{
		    URL url = this._configProvider.getConfigResource();
		    String absolutePath = null;
            try
            {
                absolutePath = Paths.get(url.toURI()).toString();
            }
            catch (URISyntaxException e)
            {
                logger.error("Could not get path to config file", e);
                return;
            }
		    
		    logger.debug("Opening conf file " + absolutePath);
		    File inputFile = new File(absolutePath);
            logger.debug("Creating backup conf file " + absolutePath);
		    File tempFile = new File(absolutePath + ".bak");
		    logger.debug("Opening files");
		    // try-with-resources closes both streams before the delete and rename below, so the
		    // .bak copy is fully written when it takes the original's place.
		    try (BufferedReader reader = new BufferedReader(new FileReader(inputFile));
		         BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile)))
		    {
		        logger.debug("Opened files");
		        
		        String lineToRemove = "new.password";
		        String currentLine;

		        while((currentLine = reader.readLine()) != null) 
		        {
		            // ignore surrounding whitespace when comparing with lineToRemove
		            String trimmedLine = currentLine.trim();
		            // This is a prefix match, so a key such as new.password2 is dropped too, while
		            // a line like #new.password is kept.
		            if(trimmedLine.startsWith(lineToRemove)) 
		                continue;
		            writer.write(currentLine + System.getProperty("line.separator"));
		        }
		    }
		    // The delete result is not checked. If the rename fails, the stripped copy is left in
		    // the .bak file.
		    inputFile.delete();
		    boolean success = tempFile.renameTo(inputFile);
		    if (!success)
		    {
		        logger.error("Could not rename properties file. =(");
		    }
		}
		catch (IOException ex)
		{
		    logger.error("Could not clear new.password from config file.", ex);
		}
	}
	
	public String getDatabaseFile()
	{
	    return getPropValue("database.file","fusion.sqlite");
	}
	
	public int getOrchidPollingInterval()
	{
		return getIntPropValue("orchid.polling.interval", 30);
	}
	
	public String getRtspListeningProtocol()
	{
		return getPropValue("rtsp.listening.protocol", "rtsp");
	}
	
	public String getRtspProxyTransportProtocol()
	{
		return getPropValue("rtsp.proxy.transport.protocol", "udp");
	}
	
	public int getRtspListeningPort()
	{
		return getIntPropValue("rtsp.listening.port", 9554);
	}
	
	public String getSslPemFile()
	{
		return getPropValue("ssl.pem", "");
	}
	
	public String getSslKeyFile()
	{
		return getPropValue("ssl.key", "");
	}
	
	/**
	 * -1 comes back when this key, or the RTSP limits below, is absent or not an integer; callers
	 * must handle that value themselves.
	 */
	public int getRtspSessionCleanupPeriod()
	{
		return getIntPropValue("rtsp.session.cleanup.period", -1);
	}
	
	public int getRtspServerBacklog()
	{
		return getIntPropValue("rtsp.server.backlog", -1);
	}

	public int getRtspMaxThreads()
	{
		return getIntPropValue("rtsp.max.threads", -1);
	}

	public int getRtspMaxSessions()
	{
		return getIntPropValue("rtsp.max.sessions", -1);
	}

	public int getRtspPortRangeMin()
	{
		return getIntPropValue("rtsp.port.range.min", -1);
	}
	
	public int getRtspPortRangeMax()
	{
		return getIntPropValue("rtsp.port.range.max", -1);
	}
	
	public String getJerseyTracingType() 
	{
		return getPropValue("jersey.tracing.type", TracingConfig.OFF.name());
	}

	public String getJerseyTracingThreshold() 
	{
		return getPropValue("jersey.tracing.threshold", "TRACE");
	}

	/**
	 * It is unchecked, so verify throws it without a throws clause. As a non-static inner class,
	 * each instance holds a reference to the provider that created it.
	 */
	public class InvalidFusionPropertiesConfigurationException extends RuntimeException
	{
		public InvalidFusionPropertiesConfigurationException(String message)
		{
			super(message);
		}
	}
	
	/**
	 * Throws on the first broken rule, checked in this order: web protocol, HTTPS key files, RTSP
	 * protocol, RTSP/web pairing, proxy transport. The defaults http, rtsp and udp pass every
	 * check. Comparisons are case-sensitive, so HTTPS is rejected.
	 */
	public void verify()
	{		
		String listeningProtocol = getListeningProtocol(); 
		// http needs nothing more. https also needs non-empty ssl.pem and ssl.key values, but the
		// files themselves are not checked.
		if(!listeningProtocol.equals("http"))
		{
			if(!listeningProtocol.equals("https"))
			{
				throw new InvalidFusionPropertiesConfigurationException("Fusion configuration file: " + configResourceUrl + " defines invalid listening.protocol=" + listeningProtocol + " (valid values: http, https)");
			}

			String sslPemFile = getSslPemFile();
			if(sslPemFile.isEmpty())
			{
				throw new InvalidFusionPropertiesConfigurationException("Fusion configuration file: " + configResourceUrl + " defines listening.protocol=https but does not define a ssl.pem to use (e.g. ssl.pem=C:\\\\certs\\\\server.pem or ssl.pem=/certs/server.pem");
			}

			String sslKeyFile = getSslKeyFile();
			if(sslKeyFile.isEmpty())
			{
				throw new InvalidFusionPropertiesConfigurationException("Fusion configuration file: " + configResourceUrl + " defines listening.protocol=https but does not define a ssl.key to use (e.g. ssl.key=C:\\\\certs\\\\server.key or ssl.key=/certs/server.key");
			}
		}

		String rtspProtocol = getRtspListeningProtocol();
		if(!rtspProtocol.equals("rtsp") && !rtspProtocol.equals("rtsps") && !rtspProtocol.equals("rtspt") && !rtspProtocol.equals("rtspst"))
		{
			throw new InvalidFusionPropertiesConfigurationException("Fusion configuration file: " + configResourceUrl + " defines invalid rtsp.listening.protocol=" + rtspProtocol + " (valid values: rtsp, rtsps, rtspt, rtspst)");
		}
		
		// Example: listening.protocol=http with rtsp.listening.protocol=rtsps passes the check
		// above but fails here; the same rtsps value with https passes.
		if(listeningProtocol.equals("http") && (rtspProtocol.equals("rtsps") || rtspProtocol.equals("rtspst")))
		{
			throw new InvalidFusionPropertiesConfigurationException("Fusion configuration file: " + configResourceUrl + " defines rtsp.listening.protocol=" + rtspProtocol + " in conjunction with listening.protocol=http which is not supported.  Change either rtsps.listening.protocol to use rtsp or rtspt, or listening.protocol to use https.");
		}

		String rtspProxyTransportProtocol = getRtspProxyTransportProtocol();
		if(!rtspProxyTransportProtocol.equals("udp") && !rtspProxyTransportProtocol.equals("tcp") && !rtspProxyTransportProtocol.equals("http"))
		{
			throw new InvalidFusionPropertiesConfigurationException("Fusion configuration file: " + configResourceUrl + " defines invalid rtsp.proxy.transport.protocol=" + rtspProxyTransportProtocol + " (valid values: udp, tcp, http)");
		}
	}
}
