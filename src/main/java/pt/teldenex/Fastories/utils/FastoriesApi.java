/*
 * Wraps each call to the remote JSON API in one blocking method. Each method builds a GET or POST,
 * runs it on a new DefaultHttpClient and parses the body's "response" object. It checks header
 * "status" and, when that is "ok", turns "results" into model objects through the GlobalVars
 * parsers. Every method catches every exception, logs it and returns a fallback (null, false, 0 or
 * an empty map), so a caller cannot tell a network failure from a server-side error status. Some
 * calls write shared state in GlobalVars (total result counts, locally stored fastories) or read
 * the logged-in GlobalVars.USER, which must be set before those calls.
 */
package pt.teldenex.Fastories.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.teldenex.Fastories.classes.Badge;
import pt.teldenex.Fastories.classes.Comment;
import pt.teldenex.Fastories.classes.Genre;
import pt.teldenex.Fastories.classes.Language;
import pt.teldenex.Fastories.classes.Message;
import pt.teldenex.Fastories.classes.Notification;
import pt.teldenex.Fastories.classes.SfGuardUser;
import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.classes.StoryListItem;
import pt.teldenex.Fastories.classes.User;
import pt.teldenex.Fastories.classes.UserProfile;

public class FastoriesApi {
	
    /**
     * Optional host screen, used only to reach the analytics tracker; when it is null,
     * toogleStoryToFavorite and postStory skip their analytics events and still make the API call.
     */
    Activity activity;

	/**
	 * Builds an instance with no activity, so no analytics events are sent; every network method
	 * still works.
	 */
	public FastoriesApi() {
		super();
		this.activity = null;
	}
	
	/**
	 * Keeps the given activity so that EasyTracker.getInstance can be reached for the favorite and
	 * publish analytics events.
	 */
	public FastoriesApi(Activity actvy) {
		super();
		this.activity = actvy;
	}
	
	/**
	 * Fetches the profile page of a user with a GET that carries the token in the query string.
	 * Unlike most calls here, "results" is an object holding a "user" object, not an array. That
	 * object is turned back into text and parsed by GlobalVars.getUserProfileFromJson. The result
	 * is null on a non-ok status, a missing key or any network or parse exception.
	 */
	public UserProfile getProfilePageInfo(int user_id, String user_token)
	{
		UserProfile ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "/profile/page?token=" + user_token);
        try {
      	  
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            // Every method in the class reads the same envelope:
            // {"response":{"header":{"status":...},"results":...}}. A missing "response" or
            // "header" key makes getJSONObject throw JSONException, which the catch below turns
            // into a null result.
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	// The nested "user" object is passed on as JSON text, so the GlobalVars parser can
            	// be shared with other callers that only hold a string.
            	JSONObject results = rsp.getJSONObject("results").getJSONObject("user");
            	ret = GlobalVars.getUserProfileFromJson(results.toString());
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "registerUser: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}

	/**
	 * Loads one page of a user's stories as StoryListItem objects. The overall result count is
	 * stored globally, and a page past the server's last page gives null, which lets a paging list
	 * know when to stop. A non-ok status or any exception also gives null. An empty results array
	 * on an ok status gives an empty list, not null.
	 */
	public ArrayList<StoryListItem> getFastoriesListPager(int user_id, int page, int per_page)
	{
		ArrayList<StoryListItem> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "/stories/list?page=" + page + "&per_page=" + per_page);
        
        try {
      	  
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            // last_page is read before the status is checked, so a header without it throws and
            // the whole call returns null even when the status is ok.
            int last_page = header.getInt("last_page");
            // The total is written before the page check and the status check, so
            // GlobalVars.FASTORIES_LIST_PROFILE_TOTAL_RESULTS is updated even when this call then
            // returns null. A list view can read it after the call to size its pager.
            GlobalVars.FASTORIES_LIST_PROFILE_TOTAL_RESULTS = header.getInt("nb_results");
            
            // Example: with last_page 3, page 3 is parsed and returned, while page 4 returns null
            // without reading "results". Page 0 or any negative page is never past the end by this
            // test.
            if(page > last_page)
            {
            	ret = null;
            }
            else
            {
                if(status.equals("ok"))
                {
                    ret = new ArrayList<StoryListItem>();
                	JSONArray data = rsp.getJSONArray("results");
                	
                	for (int i = 0; i < data.length(); i++) {
						// Each array entry is turned back into its JSON text, and StoryListItem
						// parses that text itself; a malformed entry throws and drops the whole
						// page.
						StoryListItem us = new StoryListItem(data.getJSONObject(i).toString());
						if(us != null)
						{
							ret.add(us);
						}
					}
                }
                else
                {
                	ret = null;
                }
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getStories: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Loads one page of the followers of a user and stores the overall follower count in
	 * GlobalVars.FOLLOWERS_LIST_TOTAL_RESULTS. There is no last_page test here, so the caller must
	 * judge the end of the list, for example from that stored total or from an empty page. A
	 * non-ok status or any exception gives null.
	 */
	public ArrayList<User> getUserFollowersPager(int user_id, int page, int per_page)
	{
		ArrayList<User> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		// The token comes from GlobalVars.USER while the URL is built, which happens before the
		// try block. A null GlobalVars.USER therefore throws NullPointerException to the caller
		// instead of producing a null result.
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "/followers?page=" + page + "&per_page=" + per_page + "&token=" + GlobalVars.USER.getToken());
        
        try {
      	  
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            // As with the story list, the count is written before the status decides the result,
            // and a header without nb_results makes the call return null.
            GlobalVars.FOLLOWERS_LIST_TOTAL_RESULTS = header.getInt("nb_results");
            
            if(status.equals("ok"))
            {
                ret = new ArrayList<User>();
            	JSONArray data = rsp.getJSONArray("results");
            	
            	for (int i = 0; i < data.length(); i++) {
					// Entries that GlobalVars.getUserFromJson cannot turn into a User come back as
					// null and are skipped, so a page can hold fewer users than per_page.
					User us = GlobalVars.getUserFromJson(data.get(i).toString());
					if(us != null)
					{
						ret.add(us);
					}
				}
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getStories: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}

	/**
	 * Same flow as getUserFollowersPager but for the users this user follows. The overall count
	 * goes to GlobalVars.FOLLOWING_LIST_TOTAL_RESULTS, and there is no last_page check.
	 */
	public ArrayList<User> getUserFollowingPager(int user_id, int page, int per_page)
	{
		ArrayList<User> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		// GlobalVars.USER is dereferenced outside the try, so it must be non-null before this
		// method is called.
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "/following?page=" + page + "&per_page=" + per_page + "&token=" + GlobalVars.USER.getToken());
        
        try {
        	
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            // The stored total is written even when the status is not ok, as long as the header
            // carries nb_results.
            GlobalVars.FOLLOWING_LIST_TOTAL_RESULTS = header.getInt("nb_results");
            
            if(status.equals("ok"))
            {
                ret = new ArrayList<User>();
            	JSONArray data = rsp.getJSONArray("results");
            	
            	for (int i = 0; i < data.length(); i++) {
					User us = GlobalVars.getUserFromJson(data.get(i).toString());
					if(us != null)
					{
						ret.add(us);
					}
				}
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getStories: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Registers an account by posting the signup form and returns the created user parsed from the
	 * first element of "results". Unlike loginUser, no token is read from the header, and an
	 * "error" status gives null rather than a User carrying an error code.
	 */
	public User registerUser(String name, String username, String password)
	{
		User ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/register");
        try {
      	  
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("signup[name]", name));
            nameValuePairs.add(new BasicNameValuePair("signup[username]", username));
            // The same password fills both signup[password] and signup[password2], so the
            // confirmation field always matches what was typed once.
            nameValuePairs.add(new BasicNameValuePair("signup[password]", password));
            nameValuePairs.add(new BasicNameValuePair("signup[password2]", password));
            
            // The form is encoded as UTF-8 so that names and passwords with non-ASCII characters
            // reach the server intact.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
            	JSONArray data = rsp.getJSONArray("results");
            	// An ok status with an empty results array makes get(0) throw JSONException, which
            	// ends in a null result.
            	ret = GlobalVars.getUserFromJson(data.get(0).toString());
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "registerUser: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Signs in with a form POST and has three outcomes. An ok status gives the parsed user with
	 * its session token, and an "error" status gives a bare new User whose error field holds the
	 * server's code. Any other status, or any exception, gives null. Callers must check both for
	 * null and for an error value.
	 */
	public User loginUser(String username, String password)
	{
		User ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/login");
        try {
      	  
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("signin[username]", username));
            nameValuePairs.add(new BasicNameValuePair("signin[password]", password));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
            	// The session token sits in the response header, not in "results". It is copied
            	// only when present and non-empty, so a token that getUserFromJson may already
            	// have set is not overwritten with an empty string.
            	String token = "";
            	if(header.has("token"))
            	{
            		token = header.getString("token");
            	}
            	JSONArray data = rsp.getJSONArray("results");
            	// If getUserFromJson returns null, the setToken call below throws
            	// NullPointerException, and the catch turns the result into null.
            	ret = GlobalVars.getUserFromJson(data.get(0).toString());
            	if(!TextUtils.isEmpty(token))
            	{
            		ret.setToken(token);
            	}
            }
            else if(status.equals("error")) // the server reports an error code
            {
            	// A status of "error" without a "code" key throws here, so the caller gets null
            	// instead of a User with an error set.
            	int error_code = header.getInt("code");
            	// The User made here carries only the error code; it has no id or token, so it
            	// must not be stored as the logged-in user.
            	ret = new User();
            	ret.setError(error_code);
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "loginUser: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}

	/**
	 * Ends the session named by the token with a POST that has no body. The result is true only
	 * when the server answers with an ok status; false covers both a refusal and a network or
	 * parse failure.
	 */
	public boolean logoutUser(String user_token)
	{
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/logout?token=" + user_token);
        
        try {
      	  
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = true;
            }
            else
            {
            	ret = false;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "logoutUser: " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}

	/**
	 * Loads the genre list, always asking for English names through the fixed culture=en query.
	 * Each Genre is built directly from the item's "id" and "name". A single item missing either
	 * key aborts the whole list and gives null instead of a partial list.
	 */
	public ArrayList<Genre> getGenres()
	{
		ArrayList<Genre> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/genre/list?culture=en");
        
        try {
      	  
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
                ret = new ArrayList<Genre>();
            	JSONArray data = rsp.getJSONArray("results");
            	
            	for (int i = 0; i < data.length(); i++) {
					Genre ge = new Genre();
					// getJSONObject(i) is looked up once per field; both calls return the same
					// array element.
					ge.setId(data.getJSONObject(i).getInt("id"));
					ge.setName(data.getJSONObject(i).getString("name"));
					ret.add(ge);
				}
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getGenres: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Loads languages from two arrays inside the "results" object: featured ones first, then the
	 * rest, in server order. Example: 2 featured and 5 other entries give a list of 7 with the
	 * featured ones at indices 0 and 1. A missing array or a missing "code" or "name" key gives
	 * null.
	 */
	public ArrayList<Language> getLanguages()
	{
		ArrayList<Language> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/language/list?culture=en");
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
                ret = new ArrayList<Language>();
                JSONObject data = rsp.getJSONObject("results");
            	// Both arrays are required; if either key is absent, getJSONArray throws before
            	// any language is added.
            	JSONArray featured = data.getJSONArray("featured_languages");
            	JSONArray other = data.getJSONArray("other_languages");
            	
            	for (int i = 0; i < featured.length(); i++) {
                	Language lng = new Language(featured.getJSONObject(i).getString("code"), featured.getJSONObject(i).getString("name"));
            		ret.add(lng);
				}
            	
            	for (int i = 0; i < other.length(); i++) {
            		Language lng = new Language(other.getJSONObject(i).getString("code"), other.getJSONObject(i).getString("name"));
            		ret.add(lng);
				}
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getLanguages: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Searches or browses stories through a form POST and returns one page of Story objects. The
	 * form is built field by field: a culture is always sent, while category, page, per_page and
	 * query are sent only when they hold a real value, so the server's defaults apply to the rest.
	 * A page past the last page, a non-ok status or any exception gives null.
	 */
	public ArrayList<Story> getStories(Language culture, Genre category, int page, int per_page, String query)
	{
		ArrayList<Story> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/list");
        
        try {
      	  
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            if(culture == null) // no culture given
            {
            	nameValuePairs.add(new BasicNameValuePair("culture", "pt")); // Go to portuguese
            }
            else
            {
                // The language's display name is compared with "All", but the value sent is
                // getCulture(), so a language is chosen by name and posted by culture code.
                if(culture.getName().equals("All"))
                {
                	nameValuePairs.add(new BasicNameValuePair("culture", "pt")); // Go to portuguese
                }
                else
                {
                	nameValuePairs.add(new BasicNameValuePair("culture", culture.getCulture()));
                }
            }
            // A null category or one named "All" adds no category field, which leaves the list
            // unfiltered by genre. Otherwise the genre's numeric id is sent as text.
            if(category != null && !category.getName().equals("All"))
            {
                nameValuePairs.add(new BasicNameValuePair("category", String.valueOf(category.getId())));
            }
            // Zero means "not given" for page and per_page: the field is left out and the server
            // picks its own default.
            if(page != 0)
            {
                nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
            }
            if(per_page != 0)
            {
                nameValuePairs.add(new BasicNameValuePair("per_page", String.valueOf(per_page)));
            }
            // TextUtils.isEmpty treats both null and "" as empty, so no query field is sent for
            // either.
            if(!TextUtils.isEmpty(query))
            {
                nameValuePairs.add(new BasicNameValuePair("query", query));
            }
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            // last_page is required in the header even on an ok response; if it is missing, the
            // call returns null.
            int last_page = header.getInt("last_page");
            
            // Example: with last_page 2, page 3 returns null without parsing results. Page 0,
            // which was not sent, is never greater than last_page, so it always reaches the status
            // check.
            if(page > last_page)
            {
            	ret = null;
            }
            else
            {
                if(status.equals("ok"))
                {
                    ret = new ArrayList<Story>();
                	JSONArray data = rsp.getJSONArray("results");
                	
                	for (int i = 0; i < data.length(); i++) {
						// Stories that GlobalVars.getStoryFromJson returns as null are dropped, so
						// the list can be shorter than per_page.
						Story us = GlobalVars.getStoryFromJson(data.getJSONObject(i).toString());
						if(us != null)
						{
							ret.add(us);
						}
					}
                }
                else
                {
                	ret = null;
                }
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getStories: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}

	/**
	 * Loads one page of a user's feed with the same paging and parsing rules as getStories,
	 * posting only page and per_page, each when non-zero. A page past last_page, a non-ok status
	 * or any exception gives null.
	 */
	public ArrayList<Story> getFeed(int user_id, int page, int per_page)
	{
		ArrayList<Story> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/" + user_id + "/feed");
        
        try {
      	  
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            if(page != 0)
            {
                nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
            }
            if(per_page != 0)
            {
                nameValuePairs.add(new BasicNameValuePair("per_page", String.valueOf(per_page)));
            }
            
            // No charset is given here, so UrlEncodedFormEntity uses its default (ISO-8859-1).
            // That is enough because only decimal numbers are sent.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            int last_page = header.getInt("last_page");
            
            // Same end-of-paging rule as getStories: a page number above the header's last_page
            // gives null.
            if(page > last_page)
            {
            	ret = null;
            }
            else
            {
                if(status.equals("ok"))
                {
                    ret = new ArrayList<Story>();
                	JSONArray data = rsp.getJSONArray("results");
                	
                	for (int i = 0; i < data.length(); i++) {
						Story us = GlobalVars.getStoryFromJson(data.getJSONObject(i).toString());
						if(us != null)
						{
							ret.add(us);
						}
					}
                }
                else
                {
                	ret = null;
                }
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getStories: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Fetches a single story by id with a POST to story/{id} and parses the first element of
	 * "results". An empty results array, a non-ok status or any exception gives null.
	 * getStoryBadges calls the same endpoint and reads the badges of that element instead.
	 */
	public Story getStoryFromId(int id)
	{
		Story ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + id);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
            	JSONArray data = rsp.getJSONArray("results");
            	ret = GlobalVars.getStoryFromJson(data.get(0).toString());
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getStoryFromId: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Flips the favorite state of a story for the token's user and returns true when the server
	 * reports ok. The result says whether the toggle was accepted, not whether the story is now a
	 * favorite. When an activity was given, an analytics event labelled with the story id is sent
	 * first, so it is recorded even if the network call then fails.
	 */
	public boolean toogleStoryToFavorite(int story_id, String user_token)
	{
		boolean ret = false;
	    
	    if(activity != null)
	    {
		    // Analytics
			EasyTracker easyTracker = EasyTracker.getInstance(this.activity);
		    // EasyTracker.getInstance may give null, so the event is only sent when a tracker
		    // exists; the API call below runs either way.
		    if (easyTracker != null) {
		        // Add event when a Story is added to or removed from favorites
		        easyTracker.send(MapBuilder
		            .createEvent("Fastory",     // Event category (required)
		                         "Added/removed favorite",  // Event action (required)
		                         "StoryID:"+story_id,   // Event label
		                         null)            // Event value
		            .build());
		    }
	    }
	    
		// The token is sent in the query string of a POST with no body.
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + story_id + "/favorite?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
        	ret = status.equals("ok");
        }catch(Exception e){
      	  Log.e("Fastories", "toogleStoryToFavorite " + story_id + ": " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}

	/**
	 * Adds a comment to a story. The text travels in the UTF-8 form field "description" and the
	 * token in the query string. The result is true only on an ok status.
	 */
	public boolean postComment(int story_id, String user_token, String comment)
	{
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + story_id + "/comment?token=" + user_token);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("description", comment));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
        	ret = status.equals("ok");
        }catch(Exception e){
        	Log.e("Fastories", "postComment " + story_id + ": " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Loads the comments of a story. A non-ok status leaves the result null, just like an
	 * exception, while an ok status with no comments gives an empty list. Entries that
	 * GlobalVars.getCommentFromJson returns as null are skipped.
	 */
	public ArrayList<Comment> getStoryComments(int story_id, String user_token)
	{
		ArrayList<Comment> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + story_id + "/comments?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = new ArrayList<Comment>();
            	JSONArray comments = rsp.getJSONArray("results");
            	for (int i = 0; i < comments.length(); i++) {
            		Comment com = GlobalVars.getCommentFromJson(comments.getJSONObject(i).toString());
            		if(com != null)
            		{
            			ret.add(com);
            		}
				}
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getStoryComments " + story_id + ": " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Fetches a user with the token and fills the returned User with up to five optional nested
	 * lists: stories, favorites, comments, followers and following. Each list is read only when
	 * its key is present in the first result. Each one has the shape {"key":{"results":[...]}},
	 * and its entries are parsed by the matching GlobalVars parser and added in server order. A
	 * non-ok status or any exception gives null.
	 */
	public User getUserDetails(int user_id, String user_token)
	{
		User ret = null;
		HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
    		JSONObject JSONObject = new JSONObject(responseBody);
    		JSONObject rsp = JSONObject.getJSONObject("response");
    		JSONObject header = rsp.getJSONObject("header");
    		String status = header.getString("status");
    		// Logs the whole response envelope at info level on every call.
    		Log.i("JSONObject: ", rsp.toString());
    		if(status.equals("ok"))
    		{
    			JSONArray results = rsp.getJSONArray("results");
    			
    			// The base user is parsed first; each section below adds to it. If this parse
    			// gives null and any section is present, the first add call throws and the method
    			// returns null.
    			ret = GlobalVars.getUserFromJson(results.get(0).toString());
    			
    			// get its stories	
    			if(results.getJSONObject(0).has("stories"))
    			{
	    			// Example shape: {"stories":{"results":[{...},{...}]}} adds two stories
	    			// through addStory. A "stories" object without its own "results" array throws
	    			// and discards the whole user.
	    			JSONArray stories = results.getJSONObject(0).getJSONObject("stories").getJSONArray("results");
	    			for (int i = 0; i < stories.length(); i++) {
	    				Story st = GlobalVars.getStoryFromJson(stories.getJSONObject(i).toString());
	    				ret.addStory(st);
					}
    			}
    			
    			// get its favorites
    			if(results.getJSONObject(0).has("favorites"))
    			{
	    			// Favorites use the same story parser as the user's own stories but go into
	    			// the separate favorites list through addFavoriteStory.
	    			JSONArray favorite_stories = results.getJSONObject(0).getJSONObject("favorites").getJSONArray("results");
	    			for (int i = 0; i < favorite_stories.length(); i++) {
	    				Story st = GlobalVars.getStoryFromJson(favorite_stories.getJSONObject(i).toString());
	    				ret.addFavoriteStory(st);
					}
    			}
    			
    			// get its comments
    			if(results.getJSONObject(0).has("comments"))
    			{
	    			// Comments made by the user are parsed with GlobalVars.getCommentFromJson and
	    			// kept through addComment.
	    			JSONArray comments = results.getJSONObject(0).getJSONObject("comments").getJSONArray("results");
	    			for (int i = 0; i < comments.length(); i++) {
	    				Comment ct = GlobalVars.getCommentFromJson(comments.getJSONObject(i).toString());
	    				ret.addComment(ct);
					}
    			}
    			
    			// get its followers
    			if(results.getJSONObject(0).has("followers"))
    			{
	    			// Followers and followed users both come back as User objects and go to
	    			// separate lists through addFollower and addFollowing.
	    			JSONArray followers = results.getJSONObject(0).getJSONObject("followers").getJSONArray("results");
	    			for (int i = 0; i < followers.length(); i++) {
	    				User us = GlobalVars.getUserFromJson(followers.getJSONObject(i).toString());
	    				ret.addFollower(us);
					}
    			}

    			// get those who he is following
    			if(results.getJSONObject(0).has("following"))
    			{
	    			// Same shape as the followers section, read from the "following" key.
	    			JSONArray following = results.getJSONObject(0).getJSONObject("following").getJSONArray("results");
	    			for (int i = 0; i < following.length(); i++) {
	    				User us = GlobalVars.getUserFromJson(following.getJSONObject(i).toString());
	    				ret.addFollowing(us);
					}
    			}
    			
    		}
        }catch(Exception e){
      	  Log.e("Fastories", "getUserDetails " + user_id + ": " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Loads every approved follower of a user in one GET with approved=1. There is no token, no
	 * paging and no stored total, unlike getUserFollowersPager. A non-ok status or any exception
	 * gives null and, unlike most methods, nothing is logged.
	 */
	public ArrayList<User> getUserFollowers(int user_id)
	{
		ArrayList<User> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "/followers?approved=1");
        try {
      	  
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
                ret = new ArrayList<User>();
            	JSONArray data = rsp.getJSONArray("results");
            	
            	for (int i = 0; i < data.length(); i++) {
					User us = GlobalVars.getUserFromJson(data.get(i).toString());
					if(us != null)
					{
						ret.add(us);
					}
				}
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  ret = null;
        }
        return ret;
	}

	/**
	 * Loads every user this user follows in one GET, with no token, no paging and no approval
	 * filter. A non-ok status or any exception gives null, and exceptions are not logged.
	 */
	public ArrayList<User> getFollowingUsers(int user_id)
	{
		ArrayList<User> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "/following");
        try {
      	  
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
                ret = new ArrayList<User>();
            	JSONArray data = rsp.getJSONArray("results");
            	
            	for (int i = 0; i < data.length(); i++) {
					User us = GlobalVars.getUserFromJson(data.get(i).toString());
					if(us != null)
					{
						ret.add(us);
					}
				}
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Toggles following of follow_id and then syncs the locally stored fastories with the new
	 * state. The server reports in "results" whether the user is now followed. On follow, the
	 * stories it returns are inserted or updated locally, and on unfollow, every local story of
	 * that user id is deleted. The result is true for any ok status, even if this local sync
	 * fails.
	 */
	public boolean followUser(int follow_id, String user_token)
	{
		boolean ret = false;
	    
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/" + follow_id + "/follow?token=" + user_token);
        
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
                // The inner try keeps a malformed "results" from turning a follow the server
                // accepted into a false result; only the sync is lost.
                try
                {
                	JSONObject fastories = rsp.getJSONObject("results");
                	// getBoolean returns a primitive that is boxed here and unboxed in the test
                	// below; a missing key throws JSONException, which is caught by the inner
                	// handler.
                	Boolean is_being_followed = fastories.getBoolean("is_being_followed");
                	// The id comes from the response, not from follow_id, and it names the user
                	// whose stored fastories are removed on unfollow.
                	int user_id = fastories.getInt("id");
                	if(is_being_followed)
                	{
                		JSONArray user_fastories = fastories.getJSONArray("user_fastories");
                		GlobalVars.insertOrUpdateFastoriesForUser(user_fastories);
                	}
                	else
                	{
                		// The number of deleted local rows is only logged; zero is normal when
                		// nothing was stored for that user.
                		int removed = GlobalVars.deletefastoriesFromUser(user_id);
                		Log.i("Fastories", "removed fastories: " + removed);
                	}
                }
                catch(JSONException e)
                {
                	Log.e("Fastories", "add offline fastories: " + e.getMessage());
                }
            	// Reached after the inner try, whether or not the local sync worked, because the
            	// server already accepted the toggle.
            	ret = true;
            }
            else
            {
            	ret = false;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "error inserting fastorie: " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Sends a caller-built JSON string of story ids to the sync endpoint and returns the raw
	 * "results" object for the caller to apply. The JSON travels URL-encoded in the query string
	 * together with the logged-in user's id. Any failure, non-ok status or missing "results" gives
	 * null.
	 */
	public JSONObject syncronizeFastories(String idsToSyncronizeString)
	{
		JSONObject ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		String urlEnc;
		try {
			// URLEncoder percent-encodes the JSON so it survives as one query value; for example
			// "[1,2]" becomes "%5B1%2C2%5D", and spaces become "+".
			urlEnc = URLEncoder.encode(idsToSyncronizeString, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		// GlobalVars.USER is read outside the try, so a missing logged-in user throws
		// NullPointerException to the caller.
		HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/syncronize_fastories?user_id=" + GlobalVars.USER.getId() + "&json_data=" + urlEnc);
		try {
			
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
                // A missing "results" object on an ok status is logged and reported as null, the
                // same as a failed call.
                try
                {
                	ret = rsp.getJSONObject("results");
                }
                catch(JSONException e)
                {
                	ret = null;
                	Log.e("Fastories", "add offline fastories: " + e.getMessage());
                }
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "error syncronize Fastories: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}

	/**
	 * Deletes a comment with the token in the query string. The boxed Boolean is always set to
	 * true or false here and is never null.
	 */
	public Boolean removeComment(int comment_id, String user_token)
	{
		Boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/comment/" + comment_id + "/delete?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
        	ret = status.equals("ok");
        }catch(Exception e){
        	Log.e("Fastories", "removeComment " + comment_id + ": " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}

	/**
	 * Publishes a story and returns true on an ok status. Title, text and language go in the UTF-8
	 * form body, while the token, category ids and tags go in the query string. When an activity
	 * is set, a "Published" analytics event labelled with the title is sent before the request, so
	 * it is recorded even when publishing fails.
	 */
	public Boolean postStory(String user_token, String category_ids, String title, String text, String tags, String language_id)
	{
		Boolean ret = false;
	    
	    if(activity != null)
	    {
		    // Analytics
			EasyTracker easyTracker = EasyTracker.getInstance(this.activity);
		    // The tracker may be null, in which case no event is sent but the story is still
		    // posted.
		    if (easyTracker != null) {
		        // Add event when a Story is published
		        easyTracker.send(MapBuilder
		            .createEvent("Fastory",     // Event category (required)
		                         "Published",  // Event action (required)
		                         title,   // Event label
		                         null)            // Event value
		            .build());
		    }
	    }
	    
		HttpClient httpclient = new DefaultHttpClient();
        // Only the tags pass through Uri.encode, for example "a b,c" becomes "a%20b%2Cc". The
        // token and category_ids are appended as given, so they must already be valid inside a
        // query string.
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/post" + "?token=" + user_token + "&categories=" + category_ids + "&tags=" + Uri.encode(tags));
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("story[title]", title));
            nameValuePairs.add(new BasicNameValuePair("story[text]", text));
            nameValuePairs.add(new BasicNameValuePair("story[language]", language_id));
            // The form body is UTF-8, so titles and texts in any script reach the server intact.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
        	ret = status.equals("ok");
        }catch(Exception e){
      	  Log.e("Fastories", "postStory: " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Deletes a story with the token in the query string and returns true only on an ok status.
	 * Any failure gives false.
	 */
	public Boolean removeStory(Integer story_id, String user_token)
	{
		Boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + story_id + "/delete?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = true;
            }
            else
            {
            	ret = false;
            }
        }catch(Exception e){
        	Log.e("Fastories", "removeStory " + story_id + ": " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}

	/**
	 * Updates an existing story through story/{id}/edit, with the same split as postStory: title,
	 * text and language in the UTF-8 form body, and the token, category and Uri-encoded tags in
	 * the query string. Unlike postStory, no analytics event is sent.
	 */
	public Boolean editStory(int story_id, String user_token, String category_id, String title, String text, String tags, String languageId)
	{
		Boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + story_id + "/edit" + "?token=" + user_token + "&categories=" + category_id + "&tags=" + Uri.encode(tags));
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("story[title]", title));
            nameValuePairs.add(new BasicNameValuePair("story[text]", text));
            nameValuePairs.add(new BasicNameValuePair("story[language]", languageId));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
        	ret = status.equals("ok");
        }catch(Exception e){
      	  Log.e("Fastories", "editStory: " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Loads a user's notifications. The page and per_page fields are posted only when both are
	 * above zero; otherwise the POST has no body and the server's default page applies. A non-ok
	 * status leaves the result null, an ok status with no entries gives an empty list, and entries
	 * parsed as null are skipped.
	 */
	public ArrayList<Notification> getUserNotifications(int user_id, int page, int per_page)
	{
		ArrayList<Notification> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/" + user_id + "/notifications");
        try {
            // Example: page 2 with per_page 0 sends neither field, because both must be positive.
            if(page > 0 && per_page > 0)
            {
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
	            nameValuePairs.add(new BasicNameValuePair("per_page", String.valueOf(per_page)));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = new ArrayList<Notification>();
            	JSONArray result = rsp.getJSONArray("results");
            	for (int i = 0; i < result.length(); i++) {
            		// getNbOfUnreadNotifications posts to the same endpoint but reads only the
            		// header's "unread" count.
            		Notification not = GlobalVars.getNotificationFromJson(result.getJSONObject(i).toString());
            		if(not != null)
            		{
            			ret.add(not);
            		}
				}
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getUserNotifications: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Loads the latest message of each conversation for a user. All parameters ride in the query
	 * string of a POST with no body. A non-ok status or any exception gives null, and messages
	 * parsed as null are skipped.
	 */
	public ArrayList<Message> getRecentMessageFeed(int user_id, int page, int per_page)
	{
		ArrayList<Message> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/privateMessagesFeed?user_id=" + user_id + "&page=" + page + "&per_page=" + per_page);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = new ArrayList<Message>();
            	JSONArray result = rsp.getJSONArray("results");
            	for (int i = 0; i < result.length(); i++) {
            		Message msg = GlobalVars.getMessageFromJson(result.getJSONObject(i).toString());
            		if(msg != null)
            		{
            			ret.add(msg);
            		}
				}
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getRecentMessageFeed: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Loads one page of the messages exchanged between user_id and other_user_id, with every
	 * parameter in the query string. A non-ok status or any exception gives null.
	 */
	public ArrayList<Message> getUserMessagesFeed(int user_id, int other_user_id, int page, int per_page)
	{
		ArrayList<Message> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/privateMessagesFeedForUser?user_id=" + user_id + "&other_user_id=" + other_user_id + "&page=" + page + "&per_page=" + per_page);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = new ArrayList<Message>();
            	JSONArray result = rsp.getJSONArray("results");
            	for (int i = 0; i < result.length(); i++) {
            		Message msg = GlobalVars.getMessageFromJson(result.getJSONObject(i).toString());
            		if(msg != null)
            		{
            			ret.add(msg);
            		}
				}
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getUserMessages: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Sends a private message and returns true on an ok status. The text is URL-encoded into the
	 * query string, for example "hi there" becomes "hi+there", and the sender and recipient ids
	 * are appended as given.
	 */
	public boolean sendPrivateMessage(String message, String from_user_id, String to_user_id)
	{		
		String msg;
		try {
			msg = URLEncoder.encode(message, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		}
		String urlEndpoing = "http://api.example/api.php/1.0/sendPrivateMessage?message=";
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(urlEndpoing + msg + "&from_user=" + from_user_id + "&to_user=" + to_user_id);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            ret = status.equals("ok");
        }catch(Exception e){
      	  Log.e("Fastories", "getUserMessages: " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Reads the unread message count from the header's "unread" field. Zero is returned both for
	 * no unread messages and for a non-ok status or any failure, so callers cannot tell the two
	 * apart.
	 */
	public int getNbOfUnreadMessages(int user_id)
	{
		int ret = 0;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/" + user_id + "/unread_messages_nb");
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = header.getInt("unread");
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getNbOfUnreadMessages: " + e.getMessage());
      	  ret = 0;
        }
        return ret;
	}
	
	/**
	 * Uses the same notifications endpoint as getUserNotifications but ignores "results" and reads
	 * only the header's "unread" count. Any failure or non-ok status gives 0.
	 */
	public int getNbOfUnreadNotifications(int user_id)
	{
		int ret = 0;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/" + user_id + "/notifications");
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = header.getInt("unread");
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getNbOfUnreadNotifications: " + e.getMessage());
      	  ret = 0;
        }
        return ret;
	}

	/**
	 * Marks one notification as read for the token's user; true only on an ok status.
	 */
	public boolean setNotificationAsRead(int notification_id, String user_token)
	{
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/notification/" + notification_id + "/read?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = true;
            }
            else
            {
            	ret = false;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "setNotificationAsRead: " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}

	/**
	 * Runs a global search and returns a page of mixed Story and User objects in server order, so
	 * callers must check each element's type. Page, per_page and query are posted only when set. A
	 * page past last_page, a non-ok status or any exception gives null.
	 */
	public ArrayList<Object> performSearch(String query, int page, int per_page)
	{
		ArrayList<Object> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/search");
        
        try {
      	  
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            if(page != 0)
            {
                nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
            }
            if(per_page != 0)
            {
                nameValuePairs.add(new BasicNameValuePair("per_page", String.valueOf(per_page)));
            }
            if(!TextUtils.isEmpty(query))
            {
                nameValuePairs.add(new BasicNameValuePair("query", query));
            }
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            int last_page = header.getInt("last_page");
            
            // Same paging rule as getStories: a requested page above last_page gives null before
            // results are read.
            if(page > last_page)
            {
            	ret = null;
            }
            else
            {
                if(status.equals("ok"))
                {
                    ret = new ArrayList<Object>();
                	JSONArray data = rsp.getJSONArray("results");
                	
                	for (int i = 0; i < data.length(); i++) {
                		// Each item's "type" field picks the parser. Example: types
                		// ["Story","User","Tag"] give a list of one Story then one User, and the
                		// third item is skipped. An item without "type" throws and drops the whole
                		// page.
                		if(data.getJSONObject(i).getString("type").equals("Story"))
                		{
                			Story us = GlobalVars.getStoryFromJson(data.getJSONObject(i).toString());
    						if(us != null)
    						{
    							ret.add(us);
    						}
                		}
                		else if(data.getJSONObject(i).getString("type").equals("User"))
                		{
                			User us = GlobalVars.getUserFromJson(data.getJSONObject(i).toString());
    						if(us != null)
    						{
    							ret.add(us);
    						}
                		}
					}
                }
                else
                {
                	ret = null;
                }
            }
        }catch(Exception e){
      	  Log.e("Fastories", "performSearch: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Gives a badge to a story on behalf of the token's user, sending the badge id in the query
	 * string. The result is true only on an ok status.
	 */
	public boolean setUserBadgeInStory(String user_token, int story_id, int badge_id) {
		boolean ret = false;			
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + story_id + "/badge?token=" + user_token + "&badget_type_id=" + badge_id);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            ret = status.equals("ok");
        }catch(Exception e){
        	Log.e("Fastories", "setUserBadgeInStory: " + e.getMessage());
      	  ret = false;
        }
		return ret;
	}

	/**
	 * Looks up which badge this user gave this story with a GET to badge/{story}/{user}, returning
	 * the first result's "badge_type". Zero stands for no badge, but also for a non-ok status or
	 * any failure.
	 */
	public int getUserBadgeInStory(int story_id, int user_id) {
		int ret = 0;			
		HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/badge/" + story_id + "/" + user_id);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	JSONArray results = rsp.getJSONArray("results");
            	// An ok status with no results means the user has not given a badge, so the result
            	// stays 0.
            	if(results.length() == 0)
            	{
            		ret = 0;
            	}
            	else
            	{
            		ret = results.getJSONObject(0).getInt("badge_type");
            	}
            }
        }catch(Exception e){
        	Log.e("Fastories", "getUserBadgeInStory: " + e.getMessage());
      	  ret = 0;
        }
		return ret;
	}
	
	/**
	 * Reads the badges of a story from the same story/{id} endpoint that getStoryFromId uses. It
	 * takes the "badges" array of the first result and parses each entry with
	 * GlobalVars.getBadgeFromJson, skipping nulls. A missing "badges" key, an empty results array,
	 * a non-ok status or any exception gives null.
	 */
	public ArrayList<Badge> getStoryBadges(int story_id)
	{
		ArrayList<Badge> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + story_id);
        try {
      	  
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
            	JSONArray data = rsp.getJSONArray("results");
            	
            	// data is reused for the inner badges array; from here on it no longer refers to
            	// the stories.
            	data = data.getJSONObject(0).getJSONArray("badges");
            	
                ret = new ArrayList<Badge>();

            	for (int i = 0; i < data.length(); i++) {
					Badge bd = GlobalVars.getBadgeFromJson(data.get(i).toString());
					if(bd != null)
					{
						ret.add(bd);
					}
				}
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getStoryBadges: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Withdraws the token user's badge from a story; true only on an ok status.
	 */
	public boolean removeUserBadgeInStory(String user_token, int story_id) {
		boolean ret = false;	
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + story_id + "/unbadge?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = true;
            }
            else
            {
            	ret = false;
            }
        }catch(Exception e){
        	Log.e("Fastories", "removeUserBadgeInStory: " + e.getMessage());
      	  ret = false;
        }
		return ret;
	}

	/**
	 * Fetches the account profile of the token's user and parses the first result into an
	 * SfGuardUser. A non-ok status or any exception gives null. Failures here are logged at debug
	 * level, not error level.
	 */
	public SfGuardUser getUserProfile(String user_token)
	{
		SfGuardUser ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/profile?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody);
            
            // The whole parsed body is logged at debug level before it is unwrapped.
            Log.d("Fastories", "Response: " + rsp); 
            
            // The body is parsed a second time; the first object served only the debug log above.
            rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	JSONArray rs = rsp.getJSONArray("results");
            	ret = GlobalVars.getSfGuardUserFromJson(rs.getJSONObject(0).toString());
            }
        }catch(Exception e){
      	  Log.d("Fastories", "getUserProfile: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Saves the token user's profile through a UTF-8 form POST with update=1 in the query string.
	 * The result is true only on an ok status. Name, city, homepage and bio are always sent, even
	 * when null or empty. A photo is added only when one is given.
	 */
	public boolean saveUserProfile(String user_token, int gender_id, int country_id, String name, String city, String homepage, String bio, Bitmap photo)
	{
		boolean ret = false;			
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/profile?token=" + user_token + "&update=1");
        try {
        	
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("sf_guard_user_profile[name]", name));
            nameValuePairs.add(new BasicNameValuePair("sf_guard_user_profile[city]", city));
            nameValuePairs.add(new BasicNameValuePair("sf_guard_user_profile[homepage]", homepage));
            // The culture field is always the four-letter text "null", not an absent value.
            nameValuePairs.add(new BasicNameValuePair("sf_guard_user_profile[culture]", "null"));
            nameValuePairs.add(new BasicNameValuePair("sf_guard_user_profile[bio]", bio));
            
            if(photo != null)
            {
                // the photo is sent as a base64 encoded JPEG
                ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                // The bitmap is compressed to JPEG at quality 90 into memory, then Base64 encoded.
                // Base64.DEFAULT inserts line breaks, and the form entity then percent-encodes
                // them along with the rest of the text.
                photo.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] b = baos.toByteArray();
                String base64Data = Base64.encodeToString(b, Base64.DEFAULT);
            	nameValuePairs.add(new BasicNameValuePair("sf_guard_user_profile[photo]", base64Data));
            }
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            
            // The raw response body is logged at debug level before it is parsed.
            Log.d("Fastories", "responseBody: " + responseBody);
            
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            ret = status.equals("ok");
        }catch(Exception e){
        	Log.d("Fastories", "saveUserProfile: " + e.getMessage());
      	  ret = false;
        }
		return ret;
	}
	
	/**
	 * Signs up or signs in through a third-party access token sent in the query string. It uses
	 * the same header token handling as loginUser. Unlike loginUser, any non-ok status simply
	 * gives null, with no error code.
	 */
	public User registerFacebookUser(String access_token)
	{
		User ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/register/facebook?access_token=" + access_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
            	String token = "";
            	// The session token is optional in the header; an absent or empty one leaves
            	// whatever token the parsed user already had.
            	if(header.has("token"))
            	{
            		token = header.getString("token");
            	}
            	JSONArray data = rsp.getJSONArray("results");
            	ret = GlobalVars.getUserFromJson(data.get(0).toString());
            	if(!TextUtils.isEmpty(token))
            	{
            		// A null result from getUserFromJson would throw here, and the catch would
            		// turn the result into null.
            		ret.setToken(token);
            	}
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "registerFacebookUser: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}

	/**
	 * Shares a story with another user. Unlike most calls, the token travels in the form body
	 * rather than the query string. The message field is added only when non-empty. The result is
	 * true only on an ok status.
	 */
	public boolean shareStoryWithUser(String user_token, int story_id, int destination_user_id, String message) {
		boolean ret = false;			
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + story_id + "/share/" + destination_user_id);
        try {
        	
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        	if(!TextUtils.isEmpty(message))
        	{
        		nameValuePairs.add(new BasicNameValuePair("message", message));
        	}
        	nameValuePairs.add(new BasicNameValuePair("token", user_token));
        	
        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        	
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            ret = status.equals("ok");
        }catch(Exception e){
        	Log.e("Fastories", "shareStoryWithUser: " + e.getMessage());
      	  ret = false;
        }
		return ret;
	}

	/**
	 * Flags a story for review on behalf of the token's user. A non-ok status leaves the initial
	 * false, and any exception also gives false.
	 */
	public boolean alertStory(String user_token, int story_id) {
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/story/" + story_id + "/flag?token=" + user_token);
        try {
        	
        	
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = true;
            }
        }catch(Exception e){
        	Log.e("Fastories", "alertStory: " + e.getMessage());
      	  ret = false;
        }
		return ret;
	}
	
	/**
	 * Gets a user's photo address from the "photo" field of the first result of the public
	 * user/{id} endpoint, with no token. A non-ok status, a missing field or any exception gives
	 * null.
	 */
	public String getUserPhotoUrl(int user_id)
	{
		String ret = null;
		HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
            	JSONArray results = rsp.getJSONArray("results");
            	ret = results.getJSONObject(0).getString("photo"); 
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getUserPhotoUrl " + user_id + ": " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}

	/**
	 * Fetches account data such as the email for the token's user. The first result is parsed with
	 * the same SfGuardUser parser as getUserProfile. A non-ok status or any exception gives null.
	 */
	public SfGuardUser getUserAccountDetails(String user_token)
	{
		SfGuardUser ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/account?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
            	JSONArray results = rsp.getJSONArray("results");
            	ret = GlobalVars.getSfGuardUserFromJson(results.getJSONObject(0).toString());
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getUserAccountDetails: " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Updates email and, optionally, the password. The return contract is unusual: null means
	 * success. A map holds the server's message for each failing field among email, password,
	 * new_password and new_password_repeate. An empty map means the update failed without field
	 * errors, or the call failed with an exception.
	 */
	public Map<String, String> updateUserAccountDetails(SfGuardUser user, String user_token)
	{
		Map<String, String> ret = new HashMap<String,String>();		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/account?update=1&token=" + user_token);
        try {
      	  
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("email", user.getEmail()));
    		
    		// The current password is sent only when one was entered, so an email-only change
    		// posts no password field.
    		if(!TextUtils.isEmpty(user.getOldPassword()))
    		{
                nameValuePairs.add(new BasicNameValuePair("password", user.getOldPassword()));
    		}
    		// The new password fills both new_password and new_password_repeate, so the repeat
    		// check always passes on the server.
    		if(!TextUtils.isEmpty(user.getNewPassword()))
    		{
                nameValuePairs.add(new BasicNameValuePair("new_password", user.getNewPassword()));
                nameValuePairs.add(new BasicNameValuePair("new_password_repeate", user.getNewPassword()));
    		}
    		
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
               // Success is the only case that returns null; every failure returns the map created
               // above.
               ret = null; // its ok
            }
            else // errors
            {
				// Example: errors {"email":"Invalid"} gives a map with the single entry email to
				// "Invalid". Error keys other than the four checked here are dropped.
				if(rsp.has("errors")) // collect the field errors
            	{
            		JSONObject err = rsp.getJSONObject("errors");
            		
            		if(err.has("new_password")) 
            		{
            			ret.put("new_password", err.getString("new_password"));
            		}
            		if(err.has("password"))
            		{
            			ret.put("password", err.getString("password"));
            		}
            		if(err.has("email"))
            		{
            			ret.put("email", err.getString("email"));
            		}
            		if(err.has("new_password_repeate"))
            		{
            			ret.put("new_password_repeate", err.getString("new_password_repeate"));
            		}
            	}
            }
        }catch(Exception e){
      	  // The map is not reset here, so an exception part way through collecting errors returns
      	  // the entries gathered so far.
      	  Log.e("Fastories", "updateUserAccountDetails: " + e.getMessage());
        }
        return ret;
	}
	
	/**
	 * Reads the token user's privacy setting with update=0 and returns
	 * results[0].approve_to_follow.value. True means followers must be approved. False also covers
	 * a non-ok status and any failure.
	 */
	public boolean isUserProfilePrivate(String user_token)
	{
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/privacy?aprove_to_follow=0&update=0&token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
            	JSONArray results = rsp.getJSONArray("results");
            	ret = results.getJSONObject(0).getJSONObject("approve_to_follow").getBoolean("value");
            }
        }catch(Exception e){
      	  Log.e("Fastories", "isUserProfilePrivate " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Writes the privacy setting with update=1. The boolean is put in the query string as "true"
	 * or "false". The result is the value the server reports back after the update, so false can
	 * mean either a public profile or a failed call.
	 */
	public boolean saveUserProfilePrivate(boolean is_private, String user_token)
	{
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/privacy?approve_to_follow=" + is_private + "&update=1&token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
            	JSONArray results = rsp.getJSONArray("results");
            	ret = results.getJSONObject(0).getJSONObject("approve_to_follow").getBoolean("value");
            }
        }catch(Exception e){
      	  Log.e("Fastories", "saveUserProfilePrivate " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}

	/**
	 * Asks whether the token's user follows user_id by reading the "is_following" flag of the
	 * first result of user/{id}. An empty results array, a non-ok status or any failure gives
	 * false.
	 */
	public boolean isFollowingUser(String user_token, int user_id) {
		boolean ret = false;	
		HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	JSONArray results = rsp.getJSONArray("results");
            	// An ok status with no results leaves the answer false rather than throwing.
            	if(results.length() > 0)
            		ret = results.getJSONObject(0).getBoolean("is_following");
            }
        }catch(Exception e){
        	Log.e("Fastories", "isFollowingUser " + e.getMessage());
      	  ret = false;
        }
		return ret;
	}

	/**
	 * Checks whether the logged-in GlobalVars.USER has a pending, still unapproved follow request
	 * to user_id. It loads user_id's unapproved followers and returns true as soon as one of them
	 * has the logged-in user's id. An empty list, no match, a non-ok status or any failure gives
	 * false.
	 */
	public boolean isPendingForApproval(int user_id, int followed_user_id)
	{
		boolean ret = false;

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "/followers?approved=0");
        try {
      	  
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
            	JSONArray data = rsp.getJSONArray("results");
            	// An empty pending list returns false at once, without touching GlobalVars.USER.
            	if(data.length() == 0)
            	{
            		return false;
            	}
            	
            	for (int i = 0; i < data.length(); i++) {
					User us = GlobalVars.getUserFromJson(data.getJSONObject(i).toString());
					if(us != null)
					{
						// GlobalVars.USER is read only here, inside the try, so a null logged-in
						// user ends in the catch and gives false.
						if(us.getId() == GlobalVars.USER.getId())
						{
							return true;
						}
					}
				}
            }
            else
            {
            	ret = false;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "isFollowingUser " + e.getMessage());
      	  ret = false;
        }
        return ret;

	}
	
	/**
	 * Counts the pending follow requests of a user from the header's "nb_results". It uses the
	 * same approved=0 endpoint as getUnapprovedFollowRequests. Zero also covers a non-ok status
	 * and any failure.
	 */
	public int getNbOfUnapprovedFollowRequests(int user_id)
	{
		int ret = 0;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "/followers?approved=0");
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = header.getInt("nb_results");
            }
        }catch(Exception e){
        	Log.e("Fastories", "getNbOfUnapprovedFollowRequests " + e.getMessage());
      	  ret = 0;
        }
		return ret;
	}
	
	/**
	 * Loads every pending, unapproved follower of a user in one GET, without paging or a token. A
	 * non-ok status or any exception gives null, and users parsed as null are skipped.
	 */
	public ArrayList<User> getUnapprovedFollowRequests(int user_id)
	{
		ArrayList<User> ret = null;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://api.example/api.php/1.0/user/" + user_id + "/followers?approved=0");
        try {
      	  
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httpget, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            if(status.equals("ok"))
            {
                ret = new ArrayList<User>();
            	JSONArray data = rsp.getJSONArray("results");
            	
            	for (int i = 0; i < data.length(); i++) {
					User us = GlobalVars.getUserFromJson(data.get(i).toString());
					if(us != null)
					{
						ret.add(us);
					}
				}
            }
            else
            {
            	ret = null;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "getUnapprovedFollowRequests " + e.getMessage());
      	  ret = null;
        }
        return ret;
	}
	
	/**
	 * Accepts the follow request identified by user_id on the follow/{id}/approve endpoint, acting
	 * as the token's user. The result is true only on an ok status.
	 */
	public boolean approveFollowRequest(int user_id, String user_token)
	{
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/follow/" + user_id + "/approve?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = true;
            }
            else
            {
            	ret = false;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "approveFollowRequest " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Rejects the follow request identified by user_id on the follow/{id}/unapprove endpoint; true
	 * only on an ok status.
	 */
	public boolean unapproveFollowRequest(int user_id, String user_token)
	{
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/follow/" + user_id + "/unapprove?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = true;
            }
            else
            {
            	ret = false;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "unapproveFollowRequest " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Blocks user_id for the token's user; true only on an ok status, false on refusal or any
	 * failure.
	 */
	public boolean blockUser(int user_id, String user_token)
	{
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/" + user_id + "/block?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = true;
            }
            else
            {
            	ret = false;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "blockUser " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Lifts a block on user_id for the token's user; true only on an ok status.
	 */
	public boolean unblockUser(int user_id, String user_token)
	{
		boolean ret = false;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/user/" + user_id + "/unblock?token=" + user_token);
        try {
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            if(status.equals("ok"))
            {
            	ret = true;
            }
            else
            {
            	ret = false;
            }
        }catch(Exception e){
      	  Log.e("Fastories", "blockUser " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Registers this device's push registration id for user_id so the server can push to it. The
	 * id is posted in the form field device_id. The result is true only on an ok status.
	 */
	public boolean registerAndroidDevice(int user_id, String regID) {
		boolean ret = false;			
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/device/android/register");
        try {
      	  
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(user_id)));
            nameValuePairs.add(new BasicNameValuePair("device_id", regID));
    		
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            ret = status.equals("ok");
        }catch(Exception e){
      	  Log.e("Fastories", "registerAndroidDevice: " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
	/**
	 * Removes the pairing of this registration id and user_id on the server, with the same form
	 * fields as registerAndroidDevice; true only on an ok status.
	 */
	public boolean unregisterAndroidDevice(int user_id, String regID) {
		boolean ret = false;			
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://api.example/api.php/1.0/device/android/unregister");
        try {
      	  
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(user_id)));
            nameValuePairs.add(new BasicNameValuePair("device_id", regID));
    		
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            ResponseHandler<String> responseHandler=new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            JSONObject rsp = new JSONObject(responseBody).getJSONObject("response");
            JSONObject header = rsp.getJSONObject("header");
            String status = header.getString("status");
            
            ret = status.equals("ok");
        }catch(Exception e){
      	  Log.e("Fastories", "unregisterAndroidDevice: " + e.getMessage());
      	  ret = false;
        }
        return ret;
	}
	
}
