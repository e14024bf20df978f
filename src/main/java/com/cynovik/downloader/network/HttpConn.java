/*
 * Opens HTTP or HTTPS connections with default headers, cookies, an optional proxy and a growing
 * timeout, then reads the response and hands back a body stream. doRequest picks a method and
 * waits for the static network flag, openHttp adds GET arguments and cookies, executeConnection
 * builds and retries the connection, and processResponse records headers and cookies and follows
 * redirects. The instance holds the live connection, the response headers and the gzip flag, so a
 * single instance serves one request at a time. Call releaseRes, or close a caching stream, to let
 * go of the connection.
 */
package com.cynovik.downloader.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.cynovik.downloader.service.DownloadService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

public class HttpConn
{
	/**
	 * Response headers keyed by lower-cased name; cleared on each response, and for a repeated
	 * name only the first value is kept.
	 */
	private Hashtable<String, String> properties = new Hashtable<String, String>();

	//statuscode
	private int statusCode = -1;

	/**
	 * Set from Content-Encoding or X_Enc headers of the latest response; decides whether doRequest
	 * wraps the body in a GZIPInputStream.
	 */
	private boolean bGzip;
	/**
	 * Connection of the current request; a redirect replaces it, and releaseRes and
	 * CacheStream.close disconnect whichever one is stored here.
	 */
	private HttpURLConnection mConnection = null;
	/**
	 * Set only when doRequest is given a cache stream; getHaveReadLen reads its count, so it stays
	 * 0 otherwise.
	 */
	private CacheStream doRequestCacheStream = null;
	
	private boolean bCancelled = false;
	
	/**
	 * Tracks req.url as it is sent, including GET arguments added by openHttp and each redirect
	 * target.
	 */
	private String currentURL;
	
	private byte[]          tmpData    = null;
	private long            lastTime   = System.currentTimeMillis();

	// http error code predefined
	public static final int CONN_NO_NETWORK             = 1;
	/**
	 * Codes passed as the first argument of IListener.onError, with -1 for the other two.
	 */
	public static final int CONN_TIMEOUT                = 2;
	public static final int CONN_PARAM_ERROR			= 3;
	public static final int CONN_IO_ERROR				= 4;
	public static final int CONN_EXCEPTION_ERROR		= 5;
	
	public static int globalUpload   = 0;
	public static int globalDownload = 0;
	private static boolean networkAvailable;
	private static String  PRECHECKURL      = "http://wap.baidu.com/error.jsp";
	
	public static class Header
	{
		public static final String RANGE                       = "Range";
		public static final String IF_MODIFIED_SINCE           = "If-Modified-Since";
		public static final String IF_NONE_MATCH               = "If-None-Match"; // for etag
		public static final String TRANSFER_ENCODING           = "Transfer-Encoding";
		public static final String CONTENT_RANGE               = "Content-Range";
		public static final String CONTENT_LENGTH              = "Content-Length";
		public static final String LOCATION                    = "Location";
		public static final String ACCEPTRANGE                 = "Accept-Ranges";
		public static final String CONTENT_DISPOSITION         = "Content-Disposition";
		public static final String CONTENT_ENCODING            = "Content-Encoding";
		public static final String CONTENT_TYPE                = "Content-Type";
		public static final String CONTENT_TRANSFER_ENCODING   = "Content-Transfer-Encoding";
		public static final String LAST_MODIFIED               = "Last-Modified";
		public static final String AUTHORIZATION               = "Authorization";
		public static final String ETAG                        = "Etag"; 
		
		private final String key;
		private final String value;

		/**
		 * The key must be non-empty, but the value may be null; a null value in a GET argument
		 * makes URL encoding fail and reports CONN_PARAM_ERROR.
		 */
		public Header(String key, String value)
		{
			if( key==null || "".equals(key) ) throw new IllegalArgumentException("Invalid key");

			this.key = key;
			this.value = value;
		}
		public String getKey()
		{
			return this.key;
		}
		public String getValue()
		{
			return this.value;
		}
	}
	
	/**
	 * Mutable request state shared by openHttp, executeConnection and processResponse; url is
	 * rewritten in place by GET arguments and redirects.
	 */
	public static class Request
	{
		/**
		 * Filled by doRequest only for POSTs to submit.cgi or jsevent.cgi whose body begins with
		 * url=http.
		 */
		public String urlInPostData	= "";
		public String url		    = "";
		public String method	    = "GET";
		public Header[] getArgs     = null;
		public Header[] header      = null;
		public IListener listener   = null;
		public int transactionID    = -1;
		public byte[] postData      = null;
	}
	
	public static boolean isUseProxy()
	{
		return (proxyHost!=null);
	}
	
	public HttpConn()
	{

	}
	// the argument is not used
	public HttpConn(int unused)
	{

	}
	/**
	 * Clears the cancel flag on the given object so a new request does not start out cancelled.
	 */
	public HttpConn(DoCancelInterface doCancel)
	{
		if( doCancel != null )
		{
			doCancel.setCancel(false);
		}
	}
	
	public String getCurrentURL()
	{
		return currentURL;
	}
	
	/**
	 * Lower-cases the name because processResponse stores keys lower-cased, so lookups ignore
	 * case; a null name throws.
	 */
	public String getHeader(String field)
	{
		field = field.toLowerCase();
		Object obj = properties.get(field);
		if( obj != null )
		{
			return obj.toString();
		}
		return null;
	}
	public int getStatusCode()
	{
		return statusCode;
	}
	/**
	 * Counts raw bytes read from the network, before any gzip decoding.
	 */
	public int getHaveReadLen()
	{
		return doRequestCacheStream == null? 0:doRequestCacheStream.getHaveReadLen();
	}
	
	/**
	 * check network, use cm.getNetworkInfo(),  need ACCESS_NETWORK_STATE permission
	 * 
	 */
	public static boolean checkNetwork(Context context)
	{
		// Wi-Fi is checked before mobile, and the result is also stored in the static flag that
		// every instance's doRequest waits on.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
	    NetworkInfo info = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
		if( info!=null && info.isConnected() && info.isAvailable() )
		{
		    networkAvailable = true;
		    return networkAvailable;
		}
		info = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
		if( info!=null && info.isConnected() && info.isAvailable() )
		{
		    networkAvailable = true;
		    return networkAvailable;
		}
		
		networkAvailable = false;
	    return networkAvailable;
	}
	
	/**
	 * Only the latest registration is kept, so unRegisterNetworkCheck unregisters just the
	 * receiver from the last registerNetworkCheck call.
	 */
	private static BroadcastReceiver receiver;
	
	public static void registerNetworkCheck(Context context)
	{
		receiver = new BroadcastReceiver()
		{
            @Override
            public void onReceive(Context paramContext, Intent intent)
            {
                String action = intent.getAction();
                // Only connectivity broadcasts are acted on; the filter below already limits
                // delivery to that action.
                if( !action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION) )
                {
                    return;
                }
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if( noConnectivity )
                {
                	DownloadService.log("-----> network changed no connectivity");
                	networkAvailable = false;
                }
                else
	            {
                	// When connectivity exists, the flag is set from a fresh Wi-Fi or mobile check
                	// instead of being set true directly.
                	checkNetwork(paramContext);
	            }
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
		context.registerReceiver(receiver, filter);
		checkNetwork(context);
	}
	
	public static void unRegisterNetworkCheck(Context context)
	{
		if( receiver != null )
		{
			context.unregisterReceiver( receiver );
		}
	}
	
	private final static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private final static Uri PREFERRED_APN_URI2 = Uri.parse("content://telephony/carriers/preferapn2");
	private final static Uri CURRENT_APNS     = Uri.parse("content://telephony/carriers/current");
	private final static String[] APN_PROJECTION = { "_id", "apn", "proxy", "port" };
	
	/**
	 * Read by every connection; a non-empty host routes through an HTTP proxy, and a missing port
	 * falls back to 80.
	 */
	public static String proxyHost;
	public static String proxyPort;
	
	/*************************** all http request from here now ******************************/
	@SuppressWarnings("deprecation")
	private HttpURLConnection openHttp(Request req, IListener listener)
	{
		// Runs before currentURL is set, so the possibly rewritten URL is the one recorded and
		// sent.
		checkSpecial(req);
		
		currentURL = req.url;
		if( req.method.equals("GET") )
		{
			StringBuilder sb = new StringBuilder();
			try 
			{
				// Joins non-null pairs as key=value, adding '&' only when the next entry is
				// non-null; for example {a=1, b=x y} gives a=1&b=x+y.
				if( req.getArgs!=null && req.getArgs.length>0 )
				{
					for( int i=0; i<req.getArgs.length; i++ )
					{
						if( req.getArgs[i]==null ) continue;
						sb.append( URLEncoder.encode(req.getArgs[i].getKey(),"utf-8") ).append("=").append( URLEncoder.encode(req.getArgs[i].getValue(),"utf-8") );
						if( i+1<req.getArgs.length && req.getArgs[i+1]!=null ) 	sb.append("&");
					}
				}
			}
			catch (Exception e) 
			{
				// The error is reported but the request still proceeds with whatever pairs were
				// appended before the failure.
				if( listener != null )
				{
					listener.onError(CONN_PARAM_ERROR, -1, -1);
				}
			}
			StringBuilder newUrl = new StringBuilder(req.url);
			if( sb.length()>0 )
			{
				// With no '?' already present the query starts the URL, otherwise it extends the
				// existing query, e.g. /p?x=1 becomes /p?x=1&a=1.
				if( !req.url.contains("?") )
				{
					newUrl.append("?");
				}
				else
				{
					newUrl.append("&");
				}
				newUrl.append( sb.toString() );
				req.url = newUrl.toString();
			}
		}

		// Cookies are looked up after the URL is final, so they match the URL actually requested.
		String cookies = CookieMgr.getCookies(req);
		return executeConnection(req, cookies, 0, listener);
	}
	
	private static final int MAX_EXCEPTION_RETRY = 3;
	private static final int MAX_IO_ERROR_RETRY  = 5;
	
	/**
	 * tryCount starts at 0 and grows only on IOException; each retry reopens from req.url with a
	 * longer timeout.
	 */
	private HttpURLConnection executeConnection(Request req, String cookies, int tryCount, IListener listener)
	{
		HttpURLConnection conn = null;
		
		try
		{
			if( proxyHost!=null && proxyHost.length()!=0 )
			{
				// A port that is not a number throws NumberFormatException, which is not caught
				// here.
				int nPort = (proxyPort!=null && proxyPort.length()!=0)?Integer.parseInt(proxyPort):80;
				conn = (HttpURLConnection) new URL(req.url).openConnection( new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost, nPort)) );
			}
			else
			{
				conn = (HttpURLConnection) new URL(req.url).openConnection();
			}

			// timeout grows with each retry
			int timeOut = SO_MAX_TIME * (tryCount+1);
				
			conn.setConnectTimeout(timeOut);
			
			// set both connect and read timeouts
			conn.setReadTimeout(timeOut);

			
			// Disables caching so each download and range request reaches the server.
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			conn.setDoInput(true);
			conn.setRequestMethod( req.method );
	
			// Records which defaults the caller already supplied; Content-Type counts only for
			// POST.
			boolean bHasEnc = false;
			boolean bHasUA = false;
			boolean bHasAccept = false;
			boolean bHasCS = false;
			boolean bHasAL = false;
			boolean bHasType = false;
			if( req.header!=null )
			{
				for( int i=0; i<req.header.length; i++ )
				{
					String key = req.header[i].getKey();
					if( key.equalsIgnoreCase("Accept-Encoding") )
					{
						bHasEnc = true;
					}
					else if( key.equalsIgnoreCase("User-Agent") )
					{
						bHasUA = true;
					}
					else if( key.equalsIgnoreCase("Accept") )
					{
						bHasAccept = true;
					}
					else if( key.equalsIgnoreCase("Accept-Language") )
					{
						bHasAL = true;
					}
					else if( key.equalsIgnoreCase("Connection") )
					{
						bHasCS = true;
					}
					else if( req.method.equalsIgnoreCase("POST") )
					{
						if( key.equalsIgnoreCase("Content-Type") )
						{
							bHasType = true;
						}
					}
					
					// Every caller header is set, including those that suppress a default below.
					conn.setRequestProperty(req.header[i].getKey(), req.header[i].getValue());
				}
			}
			// Identity is asked for unless the caller set Accept-Encoding, so bGzip is normally
			// false unless the server compresses anyway.
			if( !bHasEnc )
			{
				conn.setRequestProperty("Accept-Encoding", "identity");
			}
			if( !bHasUA ) conn.setRequestProperty("User-Agent", "Tourkit/Android-Downloader");
			if( !bHasAccept ) conn.setRequestProperty("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
			if( !bHasAL ) conn.setRequestProperty("Accept-Language", "zh-cn,en-us,en;q=0.8");
			if( !bHasCS ) conn.setRequestProperty("Connection", "Keep-Alive");
			if( cookies!=null && cookies.length()>0 )
			{
				conn.setRequestProperty("Cookie", cookies);
			}
			
			DownloadService.log("HttpConn connection header cookie length "+(cookies!=null? cookies.length() : 0));
			
			// For POST the body is written here, which makes the connection and sends the request;
			// the response is read later in processResponse.
			if( req.method.equalsIgnoreCase("POST") )
			{
				if( !bHasType )conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				if( req.postData != null )
				{
					conn.setRequestProperty("Content-Length", String.valueOf(req.postData.length));
					conn.setDoOutput(true);
					BufferedOutputStream bos = new BufferedOutputStream( conn.getOutputStream() );
					bos.write(req.postData);
					bos.close();
				}
			}
			else
			{
				conn.setDoOutput(false);
			}
			
			return conn;
		}
		catch( ProtocolException e )
		{
			// ProtocolException is an IOException but is caught first: no retry and no listener
			// call, and null is returned.
			e.printStackTrace();
			
			if( conn!=null )
			{
				DownloadService.log("HttpConn error "+
							"thread: "+Thread.currentThread().getId()+
							" retry: "+tryCount+
							" conn timeout: "+conn.getConnectTimeout()+
							" socket timeout: "+conn.getReadTimeout()
				);
				
				conn.disconnect();
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
			
			// Retries run with tryCount 1 through 5, so up to six attempts are made, with connect
			// and read timeouts of 10 s on the first attempt and 20 s through 60 s on retries,
			// before CONN_IO_ERROR.
			tryCount++;
			
			if( tryCount> MAX_IO_ERROR_RETRY )
			{
				if( listener != null )
				{
					listener.onError(CONN_IO_ERROR, -1, -1);
				}
				return null;
			}
			
			if( conn!=null )
			{
				DownloadService.log("HttpConn error "+
							"thread: "+Thread.currentThread().getId()+
							" retry: "+tryCount+
							" conn timeout: "+conn.getConnectTimeout()+
							" socket timeout: "+conn.getReadTimeout()
				);
				
				conn.disconnect();
			}
			
			// Recursion depth is bounded by MAX_IO_ERROR_RETRY; each failed connection is
			// disconnected before the next attempt.
			return executeConnection(req, cookies, tryCount, listener);
		}
		
		return null;
	}

	private static final int SO_MAX_TIME   = 10000;
	private static final int CONN_MAX_TIME = 10000;
	
	private static final int MAX_TIME_OUT_RETRY  = 5;
	private static final int MAXREDIRECT = 5;
	
	@SuppressWarnings("deprecation")
	private InputStream processResponse(Request req, HttpURLConnection conn, IListener listener, int nRedirect) throws IOException
	{
		// The count starts at 0 from doRequest, so the initial response plus up to four redirects
		// are handled; a fifth redirect makes the sixth call return null.
		nRedirect++;
		if( nRedirect > MAXREDIRECT )
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		
		// Cleared before the status check, so getHeader returns null for every field after a
		// failing status.
		properties.clear();
		
		statusCode = conn.getResponseCode();
		// Only 2xx and 3xx responses produce a stream; any other status returns null with
		// statusCode kept for the caller.
		if( statusCode>=200 && statusCode<400 )
		{
			String location = null;
			bGzip = false;
			int index = 0;
			while (true)
			{
				// Index 0 may hold the status line with a null key, so a null key alone does not
				// end the loop; it stops at the first null value.
				String field = conn.getHeaderFieldKey(index);
				String value = conn.getHeaderField(index);
				if( field!=null && value!=null )
				{
					field = field.toLowerCase();

					// Keeps only the first value of a repeated header, though cookie headers below
					// are processed for every occurrence.
					if( properties.get(field)==null )
						properties.put(field, value);
					
					// Each header name is checked without regard to case, and a value containing
					// gzip marks the body as compressed.
					if( field.equalsIgnoreCase("Content-Encoding") || field.equalsIgnoreCase("X_Enc") )
					{
						if( value.contains("gzip") || value.contains("x-gzip") )
						{
							bGzip = true;
						}
					}
					else if( field.equalsIgnoreCase("Location") )
					{
						location = value;
					}
					else if( field.equalsIgnoreCase("Set-Cookie") || 
							field.equalsIgnoreCase("Set-Cookie2") || 
							field.equalsIgnoreCase("X_Sck") )
					{
						// multiple cookies; a comma after a weekday name belongs to an expires date
						String[] split =
								{ "SUN", "MON", "TUE", "WED", "THU",
										"FRI", "SAT" };
						// Splits the header into cookies at commas, passing each trimmed piece to
						// CookieMgr; the last piece is sent when the final character is reached.
						sb.setLength(0);
						char[] cs = value.toCharArray();
						for (int i = 0; i < cs.length; i++)
						{
							if( cs[i] != ',' )
							{
								if( i == cs.length - 1 )
								{
									sb.append(cs[i]);

									CookieMgr.setCookies(req, sb.toString().trim());
									sb.setLength(0);
									break;
								}
								sb.append(cs[i]);
							}
							else
							{
								// For a=1, expires=Wed, 09 Jun 2021 10:18:14 GMT, b=2 the comma
								// after Wed is kept because the three preceding characters match a
								// weekday, while the comma after GMT ends the first cookie.
								if( i >= 3 )
								{
									char[] temp =
									{ cs[i - 3], cs[i - 2], cs[i - 1] };
									boolean bWeek = false;
									String tempStr = String.valueOf(temp);
									for (int j = 0; j < split.length; j++)
									{
										if( tempStr.equalsIgnoreCase(split[j]) )
										{
											bWeek = true;
											break;
										}
									}

									if( bWeek )
									{
										sb.append(cs[i]);
										continue;
									}

									// A cookie boundary: the collected text is stored and the
									// buffer restarts for the next cookie.
									CookieMgr.setCookies(req, sb.toString().trim());
									sb.setLength(0);
									continue;
								}
								if( i == cs.length - 1 )
								{
									sb.append(cs[i]);
									CookieMgr.setCookies(req,sb.toString().trim());
									sb.setLength(0);
								}
							}
						}
					}
				}
				else if( value==null )
				{
					break;
				}
				
				index++;
			}
	
			// A 3xx without a Location header is not followed; its body stream is returned like a
			// 2xx.
			if( statusCode>=300 && statusCode<400 && location!=null )
			{
				if( location.contains("://") == false )
				{
					String host = CookieMgr.getHostFromURL( req.url );
					int nPort = CookieMgr.getPortFromURL( req.url );
					// a relative location keeps the request's scheme, and its default port is left out
					boolean bSecure = req.url.regionMatches(true, 0, "https://", 0, 8);
					String scheme = bSecure ? "https://" : "http://";
							
					if( location.startsWith("/"))
					{
						if( nPort == (bSecure ? 443 : 80) )
							location = scheme + host + location;
						else
							location = scheme + host + ":" + Integer.toString(nPort) + location;
					}
					else
					{
						String oldpart = CookieMgr.getPathFromURL( req.url );
						int index2 = oldpart.lastIndexOf('/');
						if( index2>0 )
						{
							oldpart = oldpart.substring(0,index2+1);
						}
						
						if( nPort == (bSecure ? 443 : 80) )
							location = scheme + host + oldpart +location;
						else
							location = scheme + host + ":" + Integer.toString(nPort) + oldpart + location;
					}
				}
				
				// Backslashes in the location are turned into forward slashes before it becomes
				// the new request URL.
				location = location.replace('\\', '/');
				
				req.url = location;
				currentURL = req.url;

				// The redirect reuses req with its method, headers and post data; only the URL
				// changes. The new connection replaces the old one, so release and close act on it.
				conn.disconnect();
				conn = mConnection = openHttp(req, listener);
				if( conn!=null )
				{
					return processResponse(req, conn, listener, nRedirect);
				}
				else
				{
					return null;
				}
			}
			// getInputStream is reached only for 2xx responses and for 3xx responses without a
			// Location header.
			return conn.getInputStream();
		}
		// Reached when the status is below 200 or 400 and above.
		return null;
	}
	
	public InputStream doRequest(String url, String method, 
			Header[] header, Header[] getArgs, byte[] postData, 
			OutputStream cacheStream,
			IListener listener)
	{
		// Only absolute http or https URLs are accepted; anything else returns null without
		// calling the listener.
		if( url == null || (url.startsWith("http://")==false && url.startsWith("https://")==false) )
		{
			return null;
		}
		int nLoops = 0;
		
		// networkAvailable is only updated by checkNetwork and the receiver. Unless
		// registerNetworkCheck has run, every call waits about 3 s here and then fails with
		// CONN_NO_NETWORK.
		while (networkAvailable==false && nLoops<3)// when any network request, check if available
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			nLoops++;
		}
		
		if( networkAvailable==false )
		{
			if( listener != null )
			{
				listener.onError(CONN_NO_NETWORK, -1, -1);
			}
			return null;
		}
		
		Request req = new Request();
		
		// Only HEAD and POST are kept, compared without case; null, empty or any other method,
		// such as PUT, is sent as GET.
		if( method==null || "".equals(method) )
		{
			method = "GET";
		}
		else if( method.equalsIgnoreCase("HEAD") )
		{
			method = "HEAD";
		}
		else if( method.equalsIgnoreCase("POST") )
		{
			method = "POST";
		}
		else
		{
			method = "GET";
		}
		req.method = method;
		
		req.url = url;
		req.getArgs = getArgs;
		req.postData = postData;
		req.header = header;
		
		// For a body like url=http..., copying starts at byte 17, or 18 when byte 8 is 's', and
		// stops at '&' or byte 1024.
		if( (req.url.contains("submit.cgi") || req.url.contains("jsevent.cgi")) )
		{
			if( req.method.equalsIgnoreCase("POST") )
			{
				if( postData!=null && postData.length>19 &&
						postData[0]=='u' && postData[1]=='r' && postData[2]=='l' && postData[3]=='=' && postData[4]=='h' && postData[5]=='t' && postData[6]=='t' && postData[7]=='p' )
				{
					StringBuilder sb = new StringBuilder();
					int nStartChar = postData[8]=='s'?18:17;
					for( int i=nStartChar; i<postData.length; i++ )
					{
						if( postData[i]=='&' || i>=1024 ) break;
						sb.append( (char)postData[i] );
					}
					req.urlInPostData = "http://" + sb.toString();
				}
			}
		}

		// Stored in the field so releaseRes and CacheStream.close can disconnect it; a redirect
		// inside processResponse replaces it.
		mConnection = openHttp(req, listener);
		
		if( mConnection == null )
		{
			return null;
		}
		
		InputStream is = null;
		
		try
		{
			is = processResponse(req, mConnection, listener, 0);
		}
		catch( SocketTimeoutException e )
		{
			e.printStackTrace();
			
			DownloadService.log("processResponse error "+
					"thread: "+Thread.currentThread().getId()+
					" conn timeout: "+mConnection.getConnectTimeout()+
					" socket timeout: "+mConnection.getReadTimeout()
			);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// A null stream means an error, a rejected status or too many redirects; the connection is
		// then disconnected and cleared.
		if( is != null )
		{
			try	
			{
				// Without a cache stream the body is buffered and, when bGzip is set, decoded.
				if( cacheStream == null )
				{
					if( bGzip )
						return new BufferedInputStream( new GZIPInputStream( is ) );
					else
						return new BufferedInputStream( is );
				}
				else{
					// The cache receives the raw network bytes, so with gzip it holds compressed
					// data while the caller reads decoded data.
					doRequestCacheStream = new CacheStream(is, cacheStream);
					if( bGzip )
					{
						return new GZIPInputStream( doRequestCacheStream );
					}
					else
					{
						return doRequestCacheStream;
					}
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		else if( mConnection!=null )
		{
			// In this branch the error listener is not called.
			mConnection.disconnect();
			mConnection = null;
		}

		return null;
	}
	
	public boolean isZipFormat()	
	{
		return bGzip;
	}
	static public String getLastPartofURL(String oldURL)
	{
		if( oldURL==null || "".equals(oldURL) ) return null;

        if (!oldURL.startsWith("http://"))  
            return null;  
        String  rest = oldURL.substring(7);  
        int     nEndAt = rest.indexOf("/");  
        if (nEndAt > 0)  
        {  
            return rest.substring(nEndAt);  
        }  
            
        return "/";
	}

	/**
	 * Swallows any exception so it can be called during cleanup whatever the connection state.
	 */
	public void releaseRes()
	{
		try
		{
			if( mConnection != null )
			{
				mConnection.disconnect();
				mConnection = null;
			}
			System.gc();
		}
		catch (Exception e)
		{
			
		}
	}
	
	private void checkSpecial( Request req )
	{
		// rewrite gmail entry urls to the mobile gmail path once a cookie for it exists
		boolean[] secure = new boolean[1];
		String url[] = new String[1];
		boolean bBaseUrl[] = new boolean[1];
		// Fills the three one-element arrays as out parameters with the effective URL, a secure
		// flag and a base-URL flag.
		CookieMgr.getEffectiveURL( req, url, secure, bBaseUrl );

		if( url[0].startsWith("http://mail.google.com") && bBaseUrl[0] )
		{
			String readyStr = "mail.google.com%2F";
			String hostKey = CookieMgr.getHostFromURL(req.url);
			Request r = new Request();
			r.url = "http://"+hostKey+"/cgi-bin/convert.cgi?url=https%3a%2f%2fmail.google.com%2fmail%2fh";

			// The rewrite happens only when a cookie exists for the probe request built on the
			// current host.
			if( CookieMgr.getCookies(r)!=null )
			{
				req.url = req.url.replace(readyStr, "mail.google.com%2fmail%2fh");
			}
		}
		else if( url[0].startsWith("http://www.gmail.com") && bBaseUrl[0] )
		{
			String readyStr = "www.gmail.com%2F";
			String hostKey = CookieMgr.getHostFromURL(req.url);
			Request r = new Request();
			r.url = "http://"+hostKey+"/cgi-bin/convert.cgi?url=https%3a%2f%2fmail.google.com%2fmail%2fh";

			if( CookieMgr.getCookies(r)!=null )
			{
				req.url = req.url.replace(readyStr, "mail.google.com%2fmail%2fh");
			}
		}
		else if( url[0].startsWith("http://m.gmail.com") && bBaseUrl[0] )
		{
			String readyStr = "m.gmail.com%2F";
			String hostKey = CookieMgr.getHostFromURL(req.url);
			Request r = new Request();
			r.url = "http://"+hostKey+"/cgi-bin/convert.cgi?url=https%3a%2f%2fmail.google.com%2fmail%2fh";

			if( CookieMgr.getCookies(r)!=null )
			{
				req.url = req.url.replace(readyStr, "mail.google.com%2fmail%2fh");
			}
		}
		else if( url[0].startsWith("http://gmail.google.com") && bBaseUrl[0] )
		{
			String readyStr = "gmail.google.com%2F";
			String hostKey = CookieMgr.getHostFromURL(req.url);
			Request r = new Request();
			r.url = "http://"+hostKey+"/cgi-bin/convert.cgi?url=https%3a%2f%2fmail.google.com%2fmail%2fh";

			if( CookieMgr.getCookies(r)!=null )
			{
				req.url = req.url.replace(readyStr, "mail.google.com%2fmail%2fh");
			}
		}
	}
	
	/**
	 * Not static, so close reaches the outer object's current connection.
	 */
	class CacheStream extends InputStream
	{
		private InputStream is;
		private OutputStream os;

		/**
		 * Counts bytes delivered by the read methods only; skip and available do not change it.
		 */
		private int m_nHaveRead = 0;

		public int getHaveReadLen()
		{
			return m_nHaveRead;
		}

		public CacheStream(InputStream inputStream, OutputStream out) throws IOException
		{
			is = inputStream;
			os = out;
			m_nHaveRead = 0;
		}
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			// Only bytes actually read are copied to the cache; -1 at end of stream and 0 leave
			// both the count and the cache unchanged.
			int ret = is.read( b, off, len );
			if( ret > 0 )
			{
				m_nHaveRead += ret;
				if( os != null )
				{
					os.write( b, off, ret );
				}
			}
			return ret;
		}

		@Override
		public int read() throws IOException
		{
			// A value from 0 to 255 is a byte; -1 marks end of stream and is neither counted nor
			// written.
			int ret = is.read();
			if( ret>=0 && ret<=255 )
			{
				m_nHaveRead++;
				if( os != null )
				{
					os.write( ret );
				}
			}
			return ret;
		}

		@Override
		public int read(byte[] b) throws IOException
		{
			// Routes through the three-argument read so the bytes are counted and copied.
			return read(b, 0, b.length);
		}
		
		@Override
        public void close() throws IOException
		{
			is.close();
			
			// Closing the stream also disconnects the outer connection, which is the latest one
			// after redirects.
			if( mConnection!=null )
			{
				mConnection.disconnect();
			}
		}

		@Override
        public long skip(long byteCount) throws IOException
		{
			// Skipped bytes bypass the cache and the read count.
			return is.skip( byteCount );
		}

		@Override
        public int available() throws IOException
		{
			return is.available();
		}

		@Override
        public synchronized void mark(int readLimit)
		{
			// After reset, bytes read again are counted and written to the cache a second time.
			is.mark( readLimit );
		}

		@Override
        public synchronized void reset() throws IOException
		{
			is.reset();
		}

		@Override
        public boolean markSupported()
		{
			return is.markSupported();
		}
	}
}
