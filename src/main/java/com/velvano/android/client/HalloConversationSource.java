/*
 * Fetches the user's conversation lists from the API, hides single conversations, uploads voice
 * messages and keeps a cached copy of the home-screen list in a private app file. Each request
 * builds its URL from Settings, sends it through the session's AsyncHttpClient and parses the JSON
 * reply with the session's Gson. It reports the result through
 * HalloClientCallback.completed(success, payload, error). Successful loads set the inherited
 * isUpToDate flag to true, while hides and incoming change notifications set it to false.
 * loadAndSaveMyConversations writes HOME_FILE, and loadSavedConversation reads it back, so the
 * saved read only succeeds after a successful fetch-and-save.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.Contact;
import com.velvano.entity.Conversation;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.SkinnyConversation;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HalloConversationSource extends HalloClientSource
{
	/**
	 * Name of the private app file that holds the raw JSON of the last successful
	 * loadAndSaveMyConversations response.
	 */
	public static final String HOME_FILE = "home_screen.json";
	
	
	public HalloConversationSource(HalloClientSession session, Context c) {
		super(session, c);
	}
	
	/**
	 * Returns full Conversation objects, because no versioned Accept header is sent and the reply
	 * is read from the "conversations" key. An empty array yields an empty list with success true.
	 */
	public void loadMyHiddenOneToOneConversations(final HalloClientCallback callback)
	{
		String url = Settings.getInstance().getAPIUrl() + "/conversations/mine/one-to-one/hidden/";
		AsyncHttpClient myClient = appSession.getClient();
		
		myClient.get(url, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) 
		    {
		    	try {
		    		Gson gson = appSession.getGson();
		    		JsonParser parser = new JsonParser();
		    		
		    		JsonObject jsonResult = (JsonObject) parser.parse(content);
		    		JsonArray ja = jsonResult.getAsJsonArray("conversations");
		    		
		    		ArrayList<Conversation> conversations = new ArrayList<Conversation>();
		    		for(int i = 0; i < ja.size(); i++)
		    		{
		    			JsonObject je = (JsonObject) ja.get(i);
		    			Conversation conversation = gson.fromJson(je, Conversation.class);
		    			conversations.add(conversation);
		    		}
		    		
		    		//set isUpToDate to true
		    		HalloConversationSource.this.isUpToDate = true;
		    		callback.completed(true, conversations, null);
				} 
		    	catch (JsonSyntaxException ex) 
				{	
					callback.completed(false, null, ex);
				}
		    }
		    
		    @Override 
		    public void onFailure(Throwable error, String content)
		    {
		    	// On HTTP failure the server's response body is handed back as the payload, so
		    	// callers can inspect it.
		    	callback.completed(false, content,  error);
		    }
		});	
	}
	
	/**
	 * Same endpoint as loadMyHiddenOneToOneConversations, but it asks for the v1.1.0 media type.
	 * That response carries the lighter "skinnyConversations" array instead of "conversations".
	 * Unlike the full variant, it leaves isUpToDate unchanged.
	 */
	public void loadMySkinnyHiddenOneToOneConversations(final HalloClientCallback callback)
	{
		String url = Settings.getInstance().getAPIUrl() + "/conversations/mine/one-to-one/hidden/";
		AsyncHttpClient myClient = appSession.getClient();
		Header h = new BasicHeader("Accept", "application/vnd.hallo.api-v1.1.0+json");
		Header[] hs = {h};
		
		// The null context and null params select the header-taking overload. Without the Accept
		// header the server would answer in the format the full variant parses.
		myClient.get(null, url, hs, null, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) 
		    {
		    	try {
		    		Gson gson = appSession.getGson();
		    		JsonParser parser = new JsonParser();
		    		
		    		JsonObject jsonResult = (JsonObject) parser.parse(content);
		    		JsonArray ja = jsonResult.getAsJsonArray("skinnyConversations");
		    		
		    		ArrayList<SkinnyConversation> conversations = new ArrayList<SkinnyConversation>();
		    		for(int i = 0; i < ja.size(); i++)
		    		{
		    			JsonObject je = (JsonObject) ja.get(i);
		    			SkinnyConversation conversation = gson.fromJson(je, SkinnyConversation.class);
		    			conversations.add(conversation);
		    		}
		    		
		    		callback.completed(true, conversations, null);
				} 
		    	catch (JsonSyntaxException ex) 
				{	
					callback.completed(false, null, ex);
				}
		    }
		    
		    @Override 
		    public void onFailure(Throwable error, String content)
		    {
		    	callback.completed(false, content,  error);
		    }
		});	
	}
	
	
	/**
	 * Reads the home-screen list from HOME_FILE without touching the network. If the file does not
	 * exist, the callback gets (false, null, null) at once on the calling thread. Otherwise the
	 * file is parsed on an AsyncTask worker, so the callback then runs off the main thread and
	 * callers must move UI work themselves.
	 */
	public void loadSavedConversation(final HalloClientCallback callback)
	{
		File file = new File ( appContext.getFileStreamPath(HOME_FILE).getAbsolutePath());
		
		if (!file.exists())
		{
			callback.completed(false, null,  null);
		}
		else
		{
			new AsyncTask<File, Void, Void>() 
			{
			    @Override
			    protected Void doInBackground(File... params) 
			    {
			    	FileInputStream f = null;
			    	try
			    	{
			    		f = new FileInputStream(params[0]);
			    		BufferedReader r = new BufferedReader(new InputStreamReader(f));
			    		StringBuilder total = new StringBuilder();
			    		String line;
			    		// Lines are joined with no separator. This is harmless for JSON, where
			    		// newlines are only whitespace between tokens.
			    		while ((line = r.readLine()) != null) 
			    		{
			    		    total.append(line);
			    		}
			    		
			    		Gson gson = appSession.getGson();
			    		JsonParser parser = new JsonParser();
			    		JsonObject jsonResult = (JsonObject) parser.parse(total.toString());
			    		JsonArray ja = jsonResult.getAsJsonArray("skinnyConversations");
			    		
			    		ArrayList<SkinnyConversation> conversations = new ArrayList<SkinnyConversation>();
			    		for(int i = 0; i < ja.size(); i++)
			    		{
			    			JsonObject je = (JsonObject) ja.get(i);
			    			SkinnyConversation conversation = gson.fromJson(je, SkinnyConversation.class);
			    			conversations.add(conversation);
			    		}
			    		// A successful read of the saved copy counts as up to date, just like a
			    		// fresh network load.
			    		HalloConversationSource.this.isUpToDate = true;
			    		callback.completed(true, conversations, null);
			    	}
			    	catch (FileNotFoundException ex)
			    	{
			    		callback.completed(false, null,  ex);
			    	}
			    	catch (IOException ex)
			    	{
			    		callback.completed(false, null,  ex);
			    	}
			    	catch (JsonSyntaxException ex) 
					{	
			    		callback.completed(false, null, ex);
					}
			    	catch (Exception ex) 
					{	
			    		callback.completed(false, null, ex);
					}
			    	finally
			    	{
			    		// The stream is closed in every outcome. A failure while closing is
			    		// ignored because the callback has already been called.
			    		if (f != null)
			    		{
			    			try
			    			{
			    				f.close();
			    			}
			    			catch (IOException ex) {}
			    		}
			    	}
			    	
			        return null;
			    }
			}.execute(file);
		}
	}
	
	/**
	 * Fetches the skinny list of all the user's conversations and saves the raw response to
	 * HOME_FILE for loadSavedConversation. Parsing and file writing happen on an AsyncTask worker,
	 * so the callback runs off the main thread.
	 */
	public void loadAndSaveMyConversations(final HalloClientCallback callback)
	{
		String url = Settings.getInstance().getAPIUrl() + "/conversations/mine/";
		AsyncHttpClient myClient = appSession.getClient();
		Header h = new BasicHeader("Accept", "application/vnd.hallo.api-v1.1.0+json");
		Header[] hs = {h};
		
		myClient.get(null, url, hs, null, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(final String content) 
		    {		    	
		    	new AsyncTask<String, Void, Void>() {
				    @Override
				    protected Void doInBackground(String... params) 
				    {
				    	FileOutputStream stream = null;
				    	try
				    	{
				    		Gson gson = appSession.getGson();
				    		JsonParser parser = new JsonParser();
				    		
				    		JsonObject jsonResult = (JsonObject) parser.parse(params[0]);
				    		JsonArray ja = jsonResult.getAsJsonArray("skinnyConversations");
				    		
				    		ArrayList<SkinnyConversation> conversations = new ArrayList<SkinnyConversation>();
				    		for(int i = 0; i < ja.size(); i++)
				    		{
				    			JsonObject je = (JsonObject) ja.get(i);
				    			SkinnyConversation conversation = gson.fromJson(je, SkinnyConversation.class);
				    			conversations.add(conversation);
				    		}
				    		// The flag is set before the write, so it stays true even if saving
				    		// the file fails below.
				    		HalloConversationSource.this.isUpToDate = true;
				    		// cache the raw response so loadSavedConversation can read it later
				    		stream = new FileOutputStream(appContext.getFileStreamPath(HOME_FILE).getAbsolutePath());
				            // getBytes uses the platform default charset, which matches the
				            // default-charset InputStreamReader that loadSavedConversation reads
				            // with.
				            stream.write(params[0].getBytes());
				            
				            callback.completed(true, conversations, null);
				    	} 
				    	catch (JsonSyntaxException ex) 
						{	
				    		callback.completed(false, null, ex);
						}
				        catch (IOException ex)
				        {
				        	// A write failure reports overall failure even though the
				        	// conversations parsed, and the parsed list is discarded.
				        	callback.completed(false, null,  ex);
				        } 
				        finally 
				        {
				            if (stream != null)
				            {
				                try 
				                {
				                	stream.close();
				                } 
				                catch (IOException ex) {}
				            }
				        }
				        
				        return null;
				    }
				}.execute(content);
		    }
		    
		    @Override 
		    public void onFailure(Throwable error, String content)
		    {
		    	callback.completed(false, content,  error);
		    }
		});	
	}
	
	/**
	 * Same request and parsing as loadAndSaveMyConversations, but nothing is written to HOME_FILE.
	 * The callback still runs on the AsyncTask worker thread.
	 */
	public void loadMyConversations(final HalloClientCallback callback)
	{
		String url = Settings.getInstance().getAPIUrl() + "/conversations/mine/";
		AsyncHttpClient myClient = appSession.getClient();
		Header h = new BasicHeader("Accept", "application/vnd.hallo.api-v1.1.0+json");
		Header[] hs = {h};
		
		myClient.get(null, url, hs, null, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) 
		    {
		    	new AsyncTask<String, Void, Void>() {
				    @Override
				    protected Void doInBackground(String... params) 
				    {
				    	try
				    	{
				    		Gson gson = appSession.getGson();
				    		JsonParser parser = new JsonParser();
				    		
				    		JsonObject jsonResult = (JsonObject) parser.parse(params[0]);
				    		JsonArray ja = jsonResult.getAsJsonArray("skinnyConversations");
				    		
				    		ArrayList<SkinnyConversation> conversations = new ArrayList<SkinnyConversation>();
				    		for(int i = 0; i < ja.size(); i++)
				    		{
				    			JsonObject je = (JsonObject) ja.get(i);
				    			SkinnyConversation conversation = gson.fromJson(je, SkinnyConversation.class);
				    			conversations.add(conversation);
				    		}
				    		
				    		HalloConversationSource.this.isUpToDate = true;
				    		callback.completed(true, conversations, null);
				    	} 
				    	catch (JsonSyntaxException ex) 
						{	
							callback.completed(false, null, ex);
						}
				       
				        return null;
				    }
				}.execute(content);
		    }
		    
		    @Override 
		    public void onFailure(Throwable error, String content)
		    {
		    	callback.completed(false, content,  error);
		    }
		});	
	}
	
	
	/**
	 * Uploads a recorded sound file as a multipart POST to one contact. If soundFile cannot be
	 * opened, FileNotFoundException is thrown to the caller and the callback is never called.
	 * Otherwise the outcome arrives through the callback.
	 */
	public void postVoiceMessageToContact(Contact contact, File soundFile, Long duration, final HalloClientCallback callback) throws Exception
	{
		String url = Settings.getInstance().getAPIUrl() + "/messages/one-to-one/send/";
		AsyncHttpClient myClient = appSession.getClient();

		final Gson gson = appSession.getGson();
		
		FileInputStream fis = null;
	     
        try 
        {
        	fis = new FileInputStream(soundFile);
            RequestParams params = new RequestParams();
            // Sent as a file part with the file's own name and a fixed audio/3gpp type.
            params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
            // String concatenation turns a null duration into the text "null" rather than
            // throwing.
            params.put("duration", "" + duration);
            // The recipient travels as the contact's JSON serialized to a string form field.
            params.put("recipient", contact.toJSON().toString());
            
            myClient.post(url, params, new AsyncHttpResponseHandler() 
            {
                @Override
                public void onSuccess(String content) 
                {
                	try
            		{            			
            			JsonParser parser = new JsonParser();
    		    		
    		    		JsonObject jsonResult = (JsonObject) parser.parse(content);			
    					JsonObject messageJson = (JsonObject) jsonResult.get("message"); 
    					OneToOneMessage message = gson.fromJson(messageJson, OneToOneMessage.class); 
    					
    					// The callback is called before the broadcast is sent, so it sees the
    					// message first.
    					callback.completed(true, message, null);
    					
    					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
        				// This action is the first one notificationReceived checks. A source that
        				// receives it marks its conversation list stale.
        				Intent broadcastIntent = new Intent("com.velvano.notifications.One2OneConversationModifiedNotification");
        				// Assumes the parsed message always has a recipient; a missing one would
        				// throw here after the callback has already reported success.
        				broadcastIntent.putExtra("recipientId", message.getRecipient().getId());
        				broadcaster.sendBroadcast(broadcastIntent);
            			
            		} 
            		catch (JsonSyntaxException ex) 
            		{
            			callback.completed(false, null, ex);
            		}
                }
                
                @Override
                public void onFailure(Throwable error)
                {
                	callback.completed(false, null,  error);
                }
            });
        } 
        finally 
        {
        	if (fis != null)
        	{
        		fis.close();
        	}
        }
		
	}
	
	/**
	 * Hides the one-to-one conversation with the given recipient by POSTing with no body to a path
	 * built from recipId. The server's updated Conversation is returned through the callback.
	 */
	public void hideOneToOneMessage(String recipId, final HalloClientCallback callback)
	{
		String url = Settings.getInstance().getAPIUrl() + "/conversations/one-to-one/" + recipId + "/hide/";
		AsyncHttpClient myClient = appSession.getClient();
		
		final Gson gson = appSession.getGson();
        myClient.post(url, new AsyncHttpResponseHandler() 
        {
            @Override
            public void onSuccess(String content) 
            {
            	try
        		{
        			JsonParser parser = new JsonParser();
		    		
        			JsonObject jsonResult = (JsonObject) parser.parse(content);			
		    		JsonObject convJson = (JsonObject) jsonResult.get("conversation"); 
		    		Conversation conv = gson.fromJson(convJson, Conversation.class); 
		    		
		    		//set isUpToDate to false
		    		HalloConversationSource.this.isUpToDate = false;
		    		
		    		callback.completed(true, conv, null);
        		} 
        		catch (JsonSyntaxException ex) 
        		{
        			callback.completed(false, null, ex);
        		}
            }
            
            @Override
            public void onFailure(Throwable error)
            {
            	callback.completed(false, null, error);
            }
        });
	}
	
	/**
	 * Group counterpart of hideOneToOneMessage. It builds the path from groupId and likewise marks
	 * the cache stale on success.
	 */
	public void hideGroupMessage(String groupId, final HalloClientCallback callback)
	{
		String url = Settings.getInstance().getAPIUrl() + "/conversations/group/" + groupId + "/hide/";
		AsyncHttpClient myClient = appSession.getClient();
		
		final Gson gson = appSession.getGson();
        myClient.post(url, new AsyncHttpResponseHandler() 
        {
            @Override
            public void onSuccess(String content) 
            {
            	try
        		{
        			JsonParser parser = new JsonParser();
		    		
        			JsonObject jsonResult = (JsonObject) parser.parse(content);			
		    		JsonObject convJson = (JsonObject) jsonResult.get("conversation");
		    		Conversation conv = gson.fromJson(convJson, Conversation.class); 
			    		
		    		//set isUpToDate to false
			    	HalloConversationSource.this.isUpToDate = false;
		    			
			    	callback.completed(true, conv, null);
        		} 
        		catch (JsonSyntaxException ex) 
        		{
        			callback.completed(false, null, ex);
        		}
            }
            
            @Override
            public void onFailure(Throwable error)
            {
            	callback.completed(false, null, error);
            }
        });
	}

	/**
	 * Any of the three conversation-change actions marks the cached conversations stale. All other
	 * actions are ignored.
	 */
	@Override
	protected void notificationReceived(Context context, Intent intent) 
	{
		if (intent.getAction().equals("com.velvano.notifications.One2OneConversationModifiedNotification")) 
		{	
			isUpToDate = false;
		}
		else if (intent.getAction().equals("com.velvano.notifications.GroupConversationModifiedNotification")) 
		{	
			isUpToDate = false;
		}
		else if (intent.getAction().equals("com.velvano.notifications.ConversationsModifiedNotification")) 
		{	
			isUpToDate = false;
		}
	}
}
