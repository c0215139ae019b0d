/*
 * Runs one HTTP request against the MPP server and keeps its outcome for subclasses. run() calls
 * Process() up to mRetryCount + 1 times. Each Process() call first resets state in onStart(). It
 * then builds the URL and body through the overridable ConstructURL() and ConstructPOST() and
 * sends them with doRequest(), which fills data and mResponseCode, and passes a non-empty body to
 * ProcessResponse(). Failures become synthetic HTTP codes plus isError, and ProcessFailure() runs
 * once retrying stops. Session byte totals and per-request records are static and shared by every
 * instance.
 */
package com.handmark.mpp.server;

import android.os.Build;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MppServerBase implements Runnable
{

	protected static final String SERVER = "mpp-baseurl";
	protected static final String SERVER_SECURE = "mpp-baseurlSecure";
    protected static final String BRANDING = "mpp-branding";
    protected static final String CLIENT = "mpp-client";
    protected static final String SLASH = "/";
    protected static final String QUESTION_MARK = "?";
    protected static final String AMP = "&amp";
    protected static final String AND = "&";
    protected static final String EQUALS = "=";
    /**
     * Path segment, including any query starter, that ConstructURL() appends after the client
     * path; doRequest() also uses it as the request label in session records when it is non-empty.
     */
    protected String SERVLET = "";

	protected static final String UTF8 = "UTF8";
	protected static final String USERAGENT = "ua";
	protected static final String WL = "wl";
	protected static final String PV = "pv";				// platform version
	protected static final String PL = "pl";				// platform
	protected static final String VER = "v";				// version
	protected static final String TABLET = "tablet";
	protected static final String GW = "gw";
	protected static final String DEVICE = "device";
	protected static final String LOCALE = "l";
	protected static final String USER = "user";
	protected static final String DIST = "dist";
	protected static final String EPW = "epw";
	protected static final String PW = "pw";
	protected static final String LINK = "link";
	protected static final String FORMAT = "fmt";
	protected static final String AUTH_T = "auth_t";
	protected static final String PHN = "phn";
	protected static final String ANDROID = "and";
	protected static final String BR = "br";

	/**
	 * Shared by all instances; doRequest() adds to it only when diagnostics level 6 is on, and
	 * clearSessionUsage() resets it.
	 */
	protected static long totalSessionBytes = 0;
	/**
	 * Each entry is one CSV row: completion time in ms, response bytes, duration in ms, and then
	 * SERVLET or the full URL.
	 */
	protected static ArrayList<String> requestList = new ArrayList<String>();

	/**
	 * Body of the last 200 response, sized exactly to the bytes read; it is left unchanged when a
	 * request returns no body or a non-200 code.
	 */
	public byte[] data;
	
	private static final int HTTP_CONNECT_TIMEOUT = 60000; //60sec
	private static final int HTTP_READ_TIMEOUT = 60000; //60sec
	
	protected ISupportProgress mProgress = null;
	
	protected int mReadTimeOut = HTTP_READ_TIMEOUT;
	protected int mConnectTimeOut = HTTP_CONNECT_TIMEOUT;
	/**
	 * Counts extra attempts after the first, so run() makes at most mRetryCount + 1 attempts.
	 */
	protected int mRetryCount = 0;
	
	/**
	 * When true, Process() still counts an empty body with a code below 400 as success.
	 */
	protected boolean mZeroBytesAllowed = true;
	public boolean mUseSecureConnection = false;
	
	/**
	 * Holds the real HTTP status or a synthetic one set by Process(): 408 for socket timeouts, 500
	 * for malformed URLs, 503 for other I/O errors, and 204 for an empty body with no code.
	 */
	protected int mResponseCode = 0;
	protected int mTotalBytes = 0;
	
	/**
	 * Defaults to POST; doRequest() falls back to GET when the body is null.
	 */
	protected boolean mDo_post = true;
	protected boolean mAppendClient = true;
	protected boolean mGzipEncoded = true;
	
	/**
	 * Once non-empty, ConstructURL() returns it unchanged. A URL built once, or passed to the
	 * constructor, is therefore reused on every retry.
	 */
	protected String mUrl = null;
	protected String mPostParams = null;
	protected String mContentType = "application/x-www-form-urlencoded;charset=utf-8";
	
	protected boolean isError = false;
	protected String mResponse = null;

	private static final String KB_LABEL = " kb";
	private static final String GZIP = "gzip";
	
	public static final int ENV_PROD = 0;
	public static final int ENV_QA = 1;
	public static final int ENV_SIT = 2;
	private static final String qa_baseurl = "http://mpp-qa.example:80";
	private static final String sit_baseurl = "http://mpp-sit.example:80";
	
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String POST = "POST";
	private static final String GET = "GET";
	
    /**
     * One read chunk: the 8192-byte array and how many of its bytes are valid.
     */
    private class Buffer
    {
    	public byte[] buffer = null;
    	public int bytes = 0;
    }
    
	public MppServerBase()
	{
		initialize_proxy();
	}

	public MppServerBase(ISupportProgress _progress)
	{
		initialize_proxy();
		mProgress = _progress;
	}
	
	/**
	 * The URL and body are used verbatim, because the base ConstructURL() and ConstructPOST()
	 * return them when non-empty; an empty or null body selects GET. Unlike the other
	 * constructors, this one does not call initialize_proxy().
	 */
	public MppServerBase(String url, String post) {
		mUrl = url;
		if (post!= null && post.length() > 0)
		{
			mPostParams = post;
			mDo_post = true;
		}
		else
		{
			mDo_post = false;
		}
	}

	protected abstract String TAG();

	/**
	 * Always prefixes '&', so even the first parameter after SERVLET starts with it; for example,
	 * addParam(sb, "pl", "and") appends "&pl=and". The value is percent-encoded as UTF-8, and if
	 * encoding throws, only "&name=" is left.
	 */
	public void addParam(StringBuilder strBuilder, String param, String value)
	{
		strBuilder.append(AND).append(param);
		strBuilder.append(EQUALS);
		try {
			strBuilder.append(URLEncoder.encode(value, UTF8));
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	public void disableGzipEncoding() {
		mGzipEncoded = false;
	}
	
	public void setProgress(ISupportProgress _progress)
	{
		mProgress = _progress;
	}

	public boolean isResponeError() 
	{
		return isError;
	}
	
	public String getResponeString()
	{
		if (mResponse != null)
			return mResponse;
		
		return "";
	}

	public void setResponeString(StringBuilder sb)
	{
		if (sb != null)
		{
			mResponse = sb.toString();
		}
	}
	
	public void setErrorResponse(StringBuilder sb) 
	{
		if (sb != null)
		{
			mResponse = sb.toString();
		}
		
		isError = true;
	}

	public void setErrorResponse(String strError) 
	{
		mResponse = strError;
		
		isError = true;
	}

	/**
	 * @param retryCount the retry count to set
	 */
	public void setRetryCount(int retryCount) {
		this.mRetryCount = retryCount;
	}

	/**
	 * @param connectTimeOut the connect timeout to set
	 */
	public void setConnectTimeout(int connectTimeOut) {
		this.mConnectTimeOut = connectTimeOut;
	}

	/**
	 * @param readTimeOut the read timeout to set
	 */
	public void setReadTimeout(int readTimeOut) {
		this.mReadTimeOut = readTimeOut;
	}

	public int getResponseCode() {
		return mResponseCode;
	}
	
	public static void clearSessionUsage()
	{
		totalSessionBytes = 0;
		requestList.clear();
	}
	
	/**
	 * Returns a CSV table with a header row followed by one line per recorded request, in the
	 * order recorded.
	 */
	public static String getSessionUsageDetailed()
	{
		if (requestList != null && requestList.size()!= 0)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Request time").append(",");
			sb.append("Response size").append(",");
			sb.append("Request duration").append(",");
			sb.append("Request type").append('\n');
			Iterator<String> iter = requestList.iterator();
			String responseDetails;
			while(iter.hasNext()){
				responseDetails = iter.next();
				sb.append(responseDetails).append('\n');
			}

			return sb.toString();
		}
		else
		{
			return "No Usage";
		}
	}
	
	public static String getSessionUsage()
	{
		// Integer division truncates, so 3000 bytes gives "2 kb".
		return (totalSessionBytes/1024) + KB_LABEL;
	}

    public int getTotalBytes() {
		return mTotalBytes;
    
    }
    
	protected void initialize_proxy()
    {
    	
    }
    
    /**
     * Stores the built URL and body in mUrl and mPostParams as a side effect, so equals() later
     * compares what this produced.
     */
    public String key()
    {
    	mUrl = ConstructURL();
    	mPostParams = ConstructPOST();
    	return new StringBuilder(mUrl).append(mPostParams).toString();
    }
    
    /**
     * Goes through key(), which assigns mUrl and mPostParams; hashing a request therefore fixes
     * its URL for later calls.
     */
    public int hashCode()
    {
    	return key().hashCode();
    }
    
    /**
     * Two requests are equal when both mUrl and mPostParams are equal, with null matching only
     * null; the concrete subclass is not compared.
     */
    public boolean equals(Object req)
    {
    	if (req instanceof MppServerBase)
    	{
    		MppServerBase request = (MppServerBase) req;
    		boolean eqUrl = false, eqPost = false;
    		
        	if (request.mUrl != null && mUrl != null )
        		eqUrl = request.mUrl.equals(mUrl);
        	else if (request.mUrl == mUrl)
        		eqUrl = true;
        	
        	if (request.mPostParams != null && mPostParams != null)
        		eqPost = request.mPostParams.equals(mPostParams);
        	else if (request.mPostParams == mPostParams)
        		eqPost = true;
        	
            if (eqUrl && eqPost) {
                return true;
            }
    	}
    	
        return false;
    }
    
	public void run()
	{
		try{
			// For example, an mRetryCount of 2 allows three attempts.
			int retries = mRetryCount + 1;
			
			// Only a timeout (408) or empty-body (204) failure uses up a try and loops again. Any
			// other failing code calls ProcessFailure() once and stops.
			while ((retries > 0) && !Process(mDo_post))
			{
				if ( mResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT )
				{
					Diagnostics.w(TAG(), "Request timed out.");
					retries--;
				}
				else if (mResponseCode == HttpURLConnection.HTTP_NO_CONTENT)
				{
					Diagnostics.w(TAG(), "No content returned.");
					retries--;
				}
				else
				{
					ProcessFailure();
					break;
				}
			}
			// the tries are used up: the request failed
			if (retries == 0)
				ProcessFailure();
		} catch (EOFException e) {
			Diagnostics.e(TAG(), e);
		}
	}

	public int getCallId()
	{
		return 0;
	}
	
    public boolean ProcessResponse() throws EOFException
    {
    	return false;
    }
    
    public void ProcessFailure()
    {
    }
    
    public static String getSecureServerEndpoint()
    {
    	// The QA and SIT overrides apply only while diagnostics are enabled; any other environment
    	// value, including ENV_PROD, keeps the configured secure URL.
    	String server = Configuration.getProperty(SERVER_SECURE);
    	
    	if (Diagnostics.getInstance().isEnabled())
    	{
        	AppSettings appSettings = AppSettings.getInstance();
        	int environment = appSettings.getDiagnosticsEnvironment();
        	
        	switch (environment)
        	{
        	case ENV_QA:
        		// Uses the same hosts as the plain endpoint, with only the scheme changed to
        		// https.
        		server = qa_baseurl.replace("http:", "https:");
        		break;
        	case ENV_SIT:
        		server = sit_baseurl.replace("http:", "https:");
        		break;
        	}
    	}
    	
    	return server;
    }
    
    public static String getServerEndpoint()
    {
    	String server = Configuration.getProperty(SERVER);
    	
    	if (Diagnostics.getInstance().isEnabled())
    	{
        	AppSettings appSettings = AppSettings.getInstance();
        	
        	int environment = appSettings.getDiagnosticsEnvironment();
        	
        	switch (environment)
        	{
        	case ENV_QA:
        		server = qa_baseurl;
        		break;
        	case ENV_SIT:
        		server = sit_baseurl;
        		break;
        	}
    	}
    	
    	return server;
    }

    protected String ConstructURL()
	{
    	// A preset or previously built URL wins, so the rest runs only on the first build.
    	if (mUrl != null && mUrl.length() > 0)
    		return mUrl;
    	
		StringBuilder strBuilder = new StringBuilder();

		if (mUseSecureConnection) {
			strBuilder.append(getSecureServerEndpoint());
		} else {
			strBuilder.append(getServerEndpoint());
		}

		// The slash checks keep '/' from being doubled whether or not the base URL or client path
		// already ends with one, giving base/client/SERVLET.
		if (mAppendClient) {
			if (!strBuilder.toString().endsWith(SLASH))
				strBuilder.append(SLASH);
			
			strBuilder.append(Configuration.getProperty(CLIENT));
		}
		
		if (!strBuilder.toString().endsWith(SLASH))
			strBuilder.append(SLASH);

		strBuilder.append(SERVLET);
		
		// The query parameters follow SERVLET directly, and each one starts with the '&' added by
		// addParam().
		addParam(strBuilder, DEVICE, Build.MODEL);
		addParam(strBuilder, VER, Configuration.getMppVersion());
		addParam(strBuilder, "spv", "1");
		
		String br = Configuration.getProperty(BRANDING);
		// Branding and the tablet flag are sent only when set; the remaining parameters are always
		// sent.
		if (br.length() > 0)
			addParam(strBuilder, BR, br);

		if (Configuration.isTabletLayout())
		{
			addParam(strBuilder, TABLET, "1");			
		}
		
		addParam(strBuilder, GW, "1");
		addParam(strBuilder, PL, ANDROID);
		
		// user and dist are read from the shared UserCache and AppSettings at build time.
		addParam(strBuilder, USER, UserCache.getInstance().getCurrentUser().getUser());
		addParam(strBuilder, DIST, AppSettings.getInstance().getDistribution());

		return strBuilder.toString();
	}
	
    protected String ConstructPOST()
	{
	    // A cached body is returned unchanged; otherwise pv and l are built, plus wl when a
	    // subscribe URL is configured.
	    if(mPostParams != null && mPostParams.length() > 0)
	    	return mPostParams;
	    
		StringBuilder strBuilder = new StringBuilder();
		
		addParam(strBuilder, PV, Configuration.getPlatformVersion());
		addParam(strBuilder, LOCALE, Configuration.getEdition());
		
		if (Configuration.userRegistrationSubscribeURL().length() > 0)
		{
			addParam(strBuilder, WL, AppSettings.getInstance().getAuthWL());
		}

		return strBuilder.toString();
	}

    public boolean Process(boolean do_post) throws EOFException
	{
		// Stays true for any outcome without an exception that returns bytes, or zero bytes when
		// those are allowed and the code is below 400. The result of ProcessResponse() does not
		// change it.
		boolean bReturn = true;
		
		try
		{
			// Resets mTotalBytes and isError, so a retry does not inherit the previous attempt's
			// error.
			onStart();
			
			String url = ConstructURL();
			String post = ConstructPOST();
	
			mTotalBytes = doRequest(url, do_post, post);

			Diagnostics.d(TAG(), "bytes returned=" + mTotalBytes);
			
			if (mTotalBytes > 0)
			{
				ProcessResponse();
			}
			else if (mZeroBytesAllowed == false || mResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
			{
				// A real status such as 404 is kept. Only a code of 0, as when doRequest()
				// returned early on an empty URL, becomes 204, which run() retries.
				mResponseCode = mResponseCode > 0 ? mResponseCode : HttpURLConnection.HTTP_NO_CONTENT;
				bReturn = false;
				isError = true;
			}
		} catch (SocketTimeoutException e) {
			// A 408 here makes run() try again.
			mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");
			bReturn = false;
			isError = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR");
			bReturn = false;
			isError = true;
		} catch (IOException e) {
			// EOFException and other I/O errors are reported as 503, which run() does not retry.
			mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE;
			Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
			Diagnostics.w(TAG(), e);
			bReturn = false;
			isError = true;
		} catch (java.lang.OutOfMemoryError e) {
			Diagnostics.e(TAG(), e);
			bReturn = false;
			isError = true;
		} catch (Exception e) {
			Diagnostics.e(TAG(), e);
			bReturn = false;
			isError = true;
		} 
		
		// Runs for every attempt, success or failure, with the final code.
		onFinished(mResponseCode);
		return bReturn;
	}

    /**
     * Returns the number of bytes read for a 200 response and 0 for any other code; bodies of
     * non-200 responses are not read.
     */
    public int doRequest(String url, boolean do_post, String post) throws MalformedURLException, IOException
	{
    	long requestStartTime = 0;
		long requestDuration = 0;
    	
    	int size = 0;
    	int count = 8192;

    	mUrl = url;
    	
    	// With an empty URL nothing is sent, and mResponseCode keeps its previous value.
    	if (mUrl.length() == 0)
    		return size;

		// A null body forces GET and leaves mPostParams empty.
		if (post != null)
		{
			mPostParams = post;
		}
		else
		{
			mPostParams = "";
			do_post = false;
		}
    	
		// post parameters may carry credentials, so only the URL is logged
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG(), mUrl);
		
		requestStartTime = System.currentTimeMillis();
		
		URL serverURL;
		
		// For GET, the body string is appended to the URL; because it begins with '&', it
		// continues the existing query.
		if (do_post == false && post != null)
		{
			serverURL = new URL(url + post);
		}
		else
		{
			serverURL = new URL(url);
		}

		URLConnection serverConnection = serverURL.openConnection();
        
		try
		{
			HttpURLConnection httpURLConnection = (HttpURLConnection) serverConnection;
			
			httpURLConnection.setConnectTimeout(mConnectTimeOut);
			httpURLConnection.setReadTimeout(mReadTimeOut);
			httpURLConnection.setDoInput( true );
			
			httpURLConnection.setUseCaches(false);

			// MppSetUser reads data through a GZIPInputStream, which depends on this header being
			// sent.
			if (mGzipEncoded != false)
				httpURLConnection.setRequestProperty(ACCEPT_ENCODING, GZIP);
			
			if (mContentType.length() > 0)
				httpURLConnection.setRequestProperty(CONTENT_TYPE, mContentType);
			
			// Hook for subclasses to add headers after the defaults and before the method and body
			// are set.
			addCustomConnectionInfo(httpURLConnection);

			if (do_post == true && post != null)
			{
	           	httpURLConnection.setDoOutput(true);
	           	httpURLConnection.setRequestMethod(POST);
	           	// The body is written before getResponseCode() waits for the reply. It is encoded
	           	// in the platform default charset, but addParam() has already percent-encoded the
	           	// values to ASCII.
	           	httpURLConnection.getOutputStream().write(post.getBytes());
			}
			else
			{
	           	httpURLConnection.setDoOutput(false);
	           	httpURLConnection.setRequestMethod(GET);
			}

			mResponseCode = httpURLConnection.getResponseCode();
			if (mResponseCode == HttpURLConnection.HTTP_OK)
			{
				BufferedInputStream in = null;
				
				try
				{
				    in = new BufferedInputStream(httpURLConnection.getInputStream(), count);
				    
		            // Seeds the loop; read() returns -1 at end of stream and may return fewer than
		            // 8192 bytes at a time.
		            int bytes = count;
		            
		            List<Buffer> chunks = new ArrayList<Buffer>();
	                while ( bytes != -1 )
	                {
	                	byte[] buffer = new byte[count];
	                	bytes = in.read(buffer, 0, count);
	                	if (bytes > 0)
	                	{
	                		Buffer mb = new Buffer();
	                		mb.buffer = buffer;
	                		mb.bytes = bytes;
	                		size += bytes;
	                		chunks.add(mb);
	                	}
	                }
	                
			        requestDuration = System.currentTimeMillis() - requestStartTime;

					// Copies the chunks in order into one exact-size array; for example, reads of
					// 8192, 8192 and 3616 bytes give a size of 20000, copied at offsets 0, 8192
					// and 16384.
					if (size > 0)
					{
				                
						data = new byte[size];
				                
						int offset = 0;
						for(int ib = 0; ib < chunks.size(); ib++)
						{
							Buffer mb = chunks.get(ib);
	                		int max = mb.bytes;
							for (int im = 0; (im < max && offset < size); im++, offset++)
								data[offset] = mb.buffer[im];
							
							// Drops each chunk once it is copied, so its memory can be reclaimed
							// while the copy continues.
							mb.buffer = null;
						}
					}
				}
				finally
				{
	            	if (in != null)
	            		in.close();
	               	httpURLConnection.disconnect();				
				}
			}
			else
			{
				Diagnostics.w(TAG(), "\tmResponseCode=" + mResponseCode);
			}
        
		} catch (Throwable e) {
			throw e;
		}

		// Records every request that did not throw; for non-200 codes the size and requestDuration
		// stay 0.
		if (Diagnostics.getInstance().isEnabled(6))
		{		
			// update session statistics
			totalSessionBytes += size;
			StringBuilder sb = new StringBuilder();
			sb.append(System.currentTimeMillis()).append(",");
			sb.append(size).append(",");
			sb.append(requestDuration).append(",");
			
			if (SERVLET != null && SERVLET.length() != 0)
				sb.append(SERVLET);
			else
				sb.append(url);

			requestList.add(sb.toString());
		}
		
		return size;
	}
    
	/**
	 * Empty by default.
	 */
	protected void addCustomConnectionInfo(HttpURLConnection connection) {
		
	}

	protected void onStart()
	{
		// Exceptions from the progress listener are printed and swallowed, so they cannot abort
		// the request.
		try
		{
			mTotalBytes = 0;
			isError = false;
			
			if (mProgress != null)
			mProgress.onStartProgress(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void onFinished(int reason)
	{
		// reason is the final mResponseCode, whether real or synthetic.
		try
		{
			if(mProgress != null)
				mProgress.onFinishedProgress(this, reason);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
