/*
 * Client-side HTTP helpers that send requests to a server and return what it answers. post sends
 * URL-encoded form fields and returns the response as text, get returns the raw bytes of a GET
 * response, and execute/transaction exchange Java-serialized objects over one connection. post and
 * get use the shared TLSv1.2 context for https addresses; transaction uses the connection as it is
 * opened. A session id, when given, is sent on every kind of call as a JSESSIONID cookie.
 */
package zennelio.ioNA.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import zennelio.ioNA.Logger.Log;

public class HttpTransaction  {
	
	
	/**
	 * Shared by post and get for every https connection; it stays null if the static initializer
	 * fails, and those calls then fail when they ask it for a socket factory.
	 */
	private static SSLContext SSLctx = null;
	 
	static 
	{
	    try {
	    	SSLctx = SSLContext.getInstance("TLSv1.2");
	    	// Null arguments make the context use the platform's default key managers, trust
	    	// managers and random source.
	    	SSLctx.init(null, null, null);
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}

	
	/**
	 * Converts a URL's query string parameters to percent-encoded format 
	 */
	public static String encodeURL(String url) 
	{
		// Only the text after the first '?' is treated as parameters. For example "s?a=1 2&b=x=y"
		// becomes "s?a=1+2&b=x%3Dy", and a parameter with no '=' such as "flag" is encoded whole
		// because indexOf returns -1 and the name prefix is empty.
		if(url.indexOf('?')>=0)
		{
			StringBuilder result = new StringBuilder();
			String aux = url.substring(url.indexOf('?')+1,url.length());
			String params[] = aux.split("&");
			result.append(url.substring(0, url.indexOf('?')+1));
			for(int i=0;i<params.length;i++) 
			{
				if(i>0) result.append("&"); 
				try{
			   		result.append(params[i].substring(0, params[i].indexOf('=')+1));
			        result.append(URLEncoder.encode(params[i].substring(params[i].indexOf('=')+1),"UTF-8"));
				} catch (UnsupportedEncodingException ex) {
					Log.log(Level.SEVERE, "Error encodeURL", ex);
				}
			}
			return result.toString();
		} else 
		return url;
	}
	
	
	/**
	 * Returns null at once for a null address, without logging or connecting. The map's keys and
	 * values are each encoded as ISO-8859-1 form fields, with values passed through
	 * String.valueOf, so a null value is sent as the text "null".
	 */
	public static String post(String u, String sessionID, Map<String,Object> params) throws IOException
 	{
		StringBuilder postData = null;
		try{
		    if(u==null) return null; 
			
			URL url = new URL(u);
		     
		    postData = new StringBuilder();
		    if(params != null)
		    {
		    	for (Map.Entry<String,Object> param : params.entrySet()) {
			        if (postData.length() != 0 ) postData.append('&');
					postData.append(URLEncoder.encode(param.getKey(),"ISO-8859-1"));
			        postData.append('=');
			        postData.append(URLEncoder.encode(String.valueOf(param.getValue()),"ISO-8859-1"));
		    	}
			}
		    
		    byte[] postDataBytes = postData.toString().getBytes("ISO-8859-1");
		     
		    HttpURLConnection conn = null;
		    
		    if("https".equals(url.getProtocol())) {
		    	conn = (HttpsURLConnection)url.openConnection();
		    	((HttpsURLConnection)conn).setSSLSocketFactory(SSLctx.getSocketFactory());
		    }
		    else 
		    	conn = (HttpURLConnection)url.openConnection();
		     
		    conn.setRequestMethod("POST");
		    
		    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    // The length is taken from the encoded bytes, which are what is written below.
		    conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
		    if(sessionID!=null)
		    	conn.setRequestProperty("Cookie", "JSESSIONID="+sessionID);
		     
		    conn.setDoOutput(true);
		    // The body is written and its stream closed before getInputStream, which is what sends
		    // the request and waits for the reply.
		    conn.getOutputStream().write(postDataBytes);
		    conn.getOutputStream().close();
		    StringBuilder response = new StringBuilder();
		    Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
		    // Each byte read is decoded through ISO-8859-1 and appended as one char until end of
		    // stream.
		    for (int c; (c = in.read()) >= 0; )
		        response.append((char)c);
		    in.close();
		    return response.toString();
		} catch (Exception ex) {
			// postData is still null if the URL could not be parsed, so the log then shows "null";
			// the caller only sees a generic IOException, with the cause left in the log.
			Log.log(Level.SEVERE, "Error haciendo llamada POST " + u + " valores : " + String.valueOf(postData), ex);
			throw new IOException("Error comunicando con el servidor");
		}
	}
	
	/**
	 * Reads the whole body into memory in 5 KB chunks; the stream is closed in the finally block
	 * even if a read fails.
	 */
	public static byte[] get(String u, String sessionID) throws IOException
	{
		// The caller has already percent-encoded the query values (see PrintFacturasHandler.urlFacturacion)
		URL url = null;
		InputStream in = null;
		try {
			HttpURLConnection c = null;
		    url = new URL(u);
		    if("https".equals(url.getProtocol())) {
		    	c = (HttpsURLConnection)url.openConnection();
		    	((HttpsURLConnection)c).setSSLSocketFactory(SSLctx.getSocketFactory());
		    }
		    else 
		    	c = (HttpURLConnection)url.openConnection();
		    	
		    c.setRequestMethod("GET");
		    c.setDoOutput(true);
		    if(sessionID!=null)
		    	c.setRequestProperty("Cookie", "JSESSIONID="+sessionID);
		    
		    c.setRequestProperty("Content-Type","application/octet-stream");
		    c.connect();
		    in = c.getInputStream();
	    } catch(Exception e) {
	    	 // Any error while opening the connection, including a malformed address, is logged
	    	 // and the same string is then opened as a local file; if that also fails, the
	    	 // FileNotFoundException reaches the caller.
	    	 Log.log(Level.SEVERE, e.getMessage(), e);
	    	 // Fall back to reading the address as a local file path
	    	 in = new FileInputStream(u);
	    }
	    
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte buf[] = new byte[1024*5];
	    int bytesCount = 0;
	    try {
	    	while((bytesCount = in.read(buf)) != -1) 
	    	{
	    		out.write(buf, 0, bytesCount);
	    	}
	    } finally {
	    	in.close();
	    }
	    
	    byte[] pdfBytes = out.toByteArray();
	    out.close();
	    
        return pdfBytes;
	}
	
	
	/**
	 * A non-null method adds "?method=<name>" to the server address, and the Properties object is
	 * sent as the serialized request body.
	 */
	public static Object execute(String server, String method,String sessionId,Properties param) throws Exception
	{
			StringBuilder aux = new StringBuilder();
			aux.append(server);
			if(method!=null)
				aux.append("?method=").append(method);
			
			Object o = transaction(aux.toString(),sessionId,param);
			
			// The server reports a failure by answering with an Exception object, which is wrapped
			// and thrown here rather than returned.
			if(o instanceof Exception)
				throw new Exception((Exception)o);
		
		return o;
	}
	
	
	public static Object transaction(String url, String sessionID, Object data) throws IOException, ClassNotFoundException, MalformedURLException
	{
		// The address goes through encodeURL, so the method value that execute added is
		// percent-encoded too.
		URL server = new URL(HttpTransaction.encodeURL(url));
		ObjectInputStream response = null;
		
		   Object result = null;
			try {
				URLConnection con = server.openConnection();
				con.setDoOutput(true);
				con.setUseCaches(false); 
				if(sessionID!=null)
					con.setRequestProperty("Cookie", "JSESSIONID="+sessionID);
			    
				con.setRequestProperty("Content-Type","application/octet-stream");
	
				// The object is written, flushed and closed before getInputStream is called, so
				// the whole serialized request is sent before the reply is read.
				ObjectOutputStream request = new ObjectOutputStream(new BufferedOutputStream(con.getOutputStream()));
				request.writeObject(data);
				request.flush();
				request.close();
				
				response = new ObjectInputStream(new BufferedInputStream(con.getInputStream())) {
					// Only JDK classes and primitive arrays: the server answers a String[] or an Exception
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// The pattern accepts primitive arrays such as "[I" or "[[B", classes
						// under java. such as java.lang.String, and arrays of them such as
						// "[Ljava.lang.String;"; any other class name stops deserialization with
						// an InvalidClassException.
						if (!desc.getName().matches("\\[+[ZBCSIJFD]|(\\[+L)?java\\..*"))
							throw new InvalidClassException(desc.getName(), "Clase no permitida en la respuesta del servidor");
						return super.resolveClass(desc);
					}
				};
			    result = response.readObject();
			} finally {
				// An error while closing is ignored, so it cannot replace the result or an
				// exception that is already on its way out.
				try {
					if (response != null) 
						response.close();
				} catch (IOException ex) {}
			}
			
			return result;
	}
	
}
