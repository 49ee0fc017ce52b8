/*
 * Builds signed GET requests to the fixed server URL and reads the replies as text, JSON objects,
 * JSON arrays or drawables. httpQuery does the core work: it adds the session fields when a user
 * is known, appends a checksum, reads the reply and retries an empty reply. request and
 * requestArray wrap httpQuery with the static parsers. Failures come back as the string
 * {"result":"13"}, which requestArray turns into an empty array. The fields res, userData and
 * url_complete are overwritten by every call.
 */
package apps.cylario.fileboost;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.cylario.util.PClog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class HttpHelper {
	
	/**
	 * Scratch values overwritten on every call; userData is also read from outside this class.
	 */
	String res, userData, url_complete, joiner;
	MyApp app;
	/**
	 * Stays 0 when the package lookup fails.
	 */
	int version = 0;

	public static String URL = "https://server.example/";
	
	private static String SECRET = "CHECKSUM_SECRET";
	private static int MAX_TRIES = 3;
	
	
	
	public HttpHelper(MyApp app) { 
		this.app = app;
		try {
			version = app.getPackageManager().getPackageInfo(this.app.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * 
	 * Task perform for server request
	 *
	 */
	
	public synchronized String httpQuery(String path, String query, String forced_query, int tryCount){
		// Main request to the server
		res = "";
		joiner = "?";
		// An empty path goes to index.php.
		if( path.length() == 0)
			path = "index.php";
		url_complete = URL+path+joiner+query;
		
		userData = "user="+app.USER_ID+"&uid="+app.USER_UID+"&version="+version;
		
		// When forced_query is given, the checksum covers it instead of query, while the URL still
		// carries query.
		String checkQuery = query;
		if( !forced_query.equals(""))
			checkQuery = forced_query;
		// Without a user id or uid only the query is signed. Otherwise the session fields go into
		// the URL, and the checksum covers query, "&" and those fields; for example, query "a=1"
		// signs "a=1&user=...&uid=...&version=..." together with the path.
		if( app.USER_ID == "" || app.USER_UID == "") {
			url_complete = url_complete+"&checksum="+this.getChecksum(path, checkQuery);
		} else {
			url_complete = url_complete+"&"+userData;
			
			url_complete += "&checksum="+this.getChecksum(path, checkQuery+"&"+userData);
		}
		
		PClog.o(url_complete);
		
		try{
			URL url = new URL(url_complete);
			
			URLConnection conn = url.openConnection();
	        // Both connecting and each read may take up to 30 seconds before a timeout is raised.
	        conn.setConnectTimeout(30000);
	        conn.setReadTimeout(30000);
		    
		    BufferedReader rd = new BufferedReader( new InputStreamReader(conn.getInputStream()));
		    String line;
		    res = "";
		    while((line = rd.readLine()) != null) res += line;
		    rd.close();
		} catch( SocketTimeoutException ste) {
			ste.printStackTrace();
			return "{\"result\":\"13\"}";
		} catch( Exception e){
			PClog.o("conection error: "+e.getMessage());
			e.printStackTrace();
			return "{\"result\":\"13\"}";
		}
		
		// An empty reply is requested again with tryCount + 1; starting at 1 with MAX_TRIES 3,
		// that makes at most three requests. The recursive call is allowed under synchronized
		// because the lock is reentrant.
		if( res.equals("") && tryCount < MAX_TRIES) {
			PClog.o("("+tryCount+") trying again...");
			res = httpQuery(path,query,forced_query,tryCount+1);
		}
		
		PClog.o("("+tryCount+")"+res);
		
		return res;
	}
	public JSONObject request(String path, String query) {
		return request(path,query,"");
	}
	
	public JSONObject request(String path, String query, String forcedQuery) {
		// Main request with JSONObject result
		String res = httpQuery(path, query, forcedQuery, 1); 
		return parse(res);
	}
	
	public JSONArray requestArray(String path, String query){
		return requestArray(path,query,"");
	}
	
	public JSONArray requestArray(String path, String query, String forcedQuery){
		// Main request with JSONArray result
		String res = httpQuery(path, query, forcedQuery, 1);
		// The error reply is an object, so it is swapped for an empty array before parsing.
		if(res.equals("{\"result\":\"13\"}"))
			return parseArray("[]");
		else 
			return parseArray(res);
	}
	
	/**
	 * 
	 * Parsers
	 * 
	 */
	
	public static JSONObject parse(String recieve) {
		// Returns an empty JSONObject when the text does not parse.
		JSONParser parser = new JSONParser();
		JSONObject json = new JSONObject();
		try { 
			json = (JSONObject) parser.parse(recieve);
		} catch (ParseException e) {
			e.printStackTrace();
	    }
		return json;
	}
	
	public static JSONArray parseArray(String recieve) {
		JSONParser parser = new JSONParser();
		JSONArray json = new JSONArray();
		// The exact reply {"result":"111"} gives an empty array without parsing, and so does other
		// text that fails to parse.
		if( !recieve.equals("{\"result\":\"111\"}")) { 
			try {
				json = (JSONArray) parser.parse(recieve);
			} catch (ParseException e) {
				e.printStackTrace();
		    }
		}
		return json;
	}

	/**
	 * 
	 * Other parsers / image downloaders
	 *
	 */
	
	
	public Drawable httpDrawable(String path) {
		// Drawable request
		Drawable d;
		
		// The session fields are added with a leading "&", so path has to contain a query string
		// already.
		userData = "&user="+app.USER_ID+"&uid="+app.USER_UID+"&version="+version;
		try{
			URL url = new URL(path+userData);
			
			URLConnection conn = url.openConnection();
	        conn.setConnectTimeout(15000);
	        conn.setReadTimeout(15000);
		    
	        // Returns null on any failure, including a connection or read timeout of 15 seconds.
	        d = Drawable.createFromStream(conn.getInputStream(), "src");
		} catch( Exception e){
			PClog.o("conection error: "+e.getMessage());
			d = null;
		}
		
		return d;
	}
	
	/**
	 * Like httpDrawable, but the path is used exactly as given, with no session fields added.
	 */
	public Drawable httpDrawableNoData(String path) {
		// Drawable request
		Drawable d;
		
		try{
			URL url = new URL(path);
			
			URLConnection conn = url.openConnection();
	        conn.setConnectTimeout(15000);
	        conn.setReadTimeout(15000);
		    
	        d = Drawable.createFromStream(conn.getInputStream(), "src");
		} catch( Exception e){
			PClog.o("conection error: "+e.getMessage());
			d = null;
		}
		
		return d;
	}
	
	
	/**
	 * Keeps a line break after each line and sets no timeouts. On an error it returns whatever was
	 * read before the failure, which may be empty.
	 */
	public synchronized String httpText(String path) {
		// Simple html request
		userData = "&user="+app.USER_ID+"&uid="+app.USER_UID+"&version="+version;
		res = "";
		try{
			URL url = new URL(path+userData);
			
			URLConnection conn = url.openConnection();
		    
		    BufferedReader rd = new BufferedReader( new InputStreamReader(conn.getInputStream()));
		    String line;
		    res = "";
		    while((line = rd.readLine()) != null) res += line + "\n";
		    rd.close();
		    
		} catch( Exception e){
			PClog.o("conection error: "+e.getMessage());
		}
		return res;
	}
	
	
	
	/**
	 * 
	 * Security
	 *
	 */
	
	private String getChecksum(String path, String query) {
		// The secret, then the query, then the path are hashed with SupportFB.encryptMD5; changing
		// this order changes every checksum.
		return SupportFB.encryptMD5(SECRET+query+path);
	}
	

	
	
	/**
	 * Unsigned static GET that returns the reply lines joined without breaks, or "" on any
	 * failure.
	 */
	public static String URLCallStatic(String url_in) {
		PClog.o("UrlCallStatic: "+url_in);
		
		try{
			URL url = new URL(url_in);
			
			URLConnection conn = url.openConnection();
	        conn.setConnectTimeout(30000);
	        conn.setReadTimeout(30000);
		    
		    BufferedReader rd = new BufferedReader( new InputStreamReader(conn.getInputStream()));
		    String line;
		    String url_res = "";
		    while((line = rd.readLine()) != null) url_res += line;
		    
		    PClog.o("UrlCallStatic-result: "+url_res);
		    
		    return url_res;
		} catch( SocketTimeoutException ste) {
			ste.printStackTrace();
			
		} catch( Exception e){
			PClog.o("conection error: "+e.getMessage());
		}
		return "";
	}
	
	
	
}
