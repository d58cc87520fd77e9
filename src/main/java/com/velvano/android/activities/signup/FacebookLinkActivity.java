/*
 * Links the signed-in account to a Facebook account. onCreate starts Facebook authorization; on
 * success a spinner appears and the Graph me profile is fetched through AsyncFacebookRunner,
 * parsed into a FacebookUser and checked against the Facebook id stored on the session user. When
 * that check passes, the link request is posted to the main thread; success stores the token and
 * expiry, broadcasts a connected notification and finishes, while failure shows an alert whose OK
 * button finishes. The handler moves callback work onto the main thread, and dialogP is shared by
 * the steps that show and dismiss the spinner.
 */
package com.velvano.android.activities.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.R;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.User;
import com.velvano.facebook.FacebookUser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import roboguice.activity.RoboFragmentActivity;

public class FacebookLinkActivity extends RoboFragmentActivity {
    /**
     * authorizeFacebook builds a fresh client, so the one made in onCreate is replaced before any
     * request.
     */
    private Facebook facebook;
  
    /**
     * Filled from the Graph me response on the runner's thread and read by the link request and
     * its callback.
     */
    FacebookUser facebookUser;
    
    /**
     * Posts UI work from SDK callback threads onto the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The linking spinner; it is dismissed on a failed link, in facebookSignInFailed and in
     * onDestroy.
     */
    ProgressDialog dialogP;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result of the Facebook login activity back to the client, which then calls
        // the listener given to authorize.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        facebook = new Facebook(Settings.getInstance().getFacebookAppId());
        
        authorizeFacebook();
    }

    @Override
    protected void onDestroy() {        
        // A spinner still showing would outlive the activity window, so it is dismissed here;
        // after a successful link this is its only dismissal.
        if(dialogP != null){
            dialogP.dismiss();
        }

        super.onDestroy();
    }
    
    private void authorizeFacebook() {
        String[] permissions = { "user_about_me", "user_birthday", "user_location", "email", "publish_stream", "offline_access", "read_friendlists" };
        
        Settings settings = Settings.getInstance();
        
        facebook = new Facebook(settings.getFacebookAppId());

        facebook.authorize(this, permissions, new Facebook.DialogListener() {
            @Override
            public void onCancel() {
                // Cancelling the login closes the activity with nothing linked.
                FacebookLinkActivity.this.finish();
            }

            @Override
            public void onFacebookError(final FacebookError e) {
                // Errors are shown as a dialog on the main thread; the activity stays open behind
                // it.
                FacebookLinkActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(FacebookLinkActivity.this)
                        .setCancelable(true)
                        .setTitle(R.string.dialog_title_facebook_error)
                        .setMessage(e.getMessage())
                        .show();                        
                    }
                });
            }

            @Override
            public void onError(final DialogError e) {
                FacebookLinkActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(FacebookLinkActivity.this)
                        .setCancelable(true)
                        .setTitle(R.string.dialog_title_dialog_error)
                        .setMessage(e.getMessage())
                        .show();                        
                    }
                });
            }

            @Override
            public void onComplete(Bundle bundle) {
                           
                // The spinner covers both the profile fetch and the link request that follow.
                dialogP = new ProgressDialog(FacebookLinkActivity.this);
                dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialogP.setMessage("Linking your account to Facebook...");

                dialogP.show();    

                // The profile request returns at once; its listener runs later on the runner's
                // thread.
                signInWithFacebook();
            }
        });
    }
    
    private void signInWithFacebook() {
        AsyncFacebookRunner runner = new AsyncFacebookRunner(facebook);
        
        Bundle params = new Bundle();
        
        params.putString("fields", "id,first_name,last_name,name,gender,locale,username,third_party_id,timezone,birthday,email,location");

        runner.request("me", params, new AsyncFacebookRunner.RequestListener() {
            // get the raw data back in json format.
            // since we are requesting the "me" api call, the json
            // maps to the FacebookUser object.
            public void onComplete(final String response, Object state) {
                // convert the json to the FacebookUser object
                try {	           
                    JsonParser parser = new JsonParser();
                    
                    // Date fields in the response are parsed in month/day/year order.
                    Gson facebookGson = new GsonBuilder().setDateFormat("MM/dd/yyyy").create();

                    JsonElement je = parser.parse(response);

                    // A Graph error comes back as a JSON object with an error member and counts as
                    // a failure.
                    if (je.getAsJsonObject().has("error"))
                    {
                        facebookSignInFailed();
                        
                        return;
                    }

                    facebookUser = facebookGson.fromJson(je, FacebookUser.class);
                } catch (JsonSyntaxException e) {
                    // Unparseable JSON fails the same way as an error response.
                    facebookSignInFailed();
                    
                    return;
                }
                
                // The current session's user supplies the Facebook id already stored for this
                // account.
                HalloClientSession session = HalloClientSession.currentSession();

                boolean isFacebookLoginValid = true;

                // With no stored link, whether the sentinel or null, any Facebook account may be
                // linked; a stored id must equal the fetched one, and any other id ends in the
                // else branch below.
                if (session.getSessionUser().getFacebookId() == User.InvalidFacebookId || session.getSessionUser().getFacebookId() == null){
                    isFacebookLoginValid = true;
                }
                else if (session.getSessionUser().getFacebookId().longValue() == facebookUser.getId().longValue()){
                    isFacebookLoginValid = true;
                }
                else{
                    isFacebookLoginValid = false;
                }

                if (isFacebookLoginValid){
                    final HalloUsersSource usource = new HalloUsersSource(session, FacebookLinkActivity.this.getBaseContext());
                    // The runner answers on its own thread; the link starts on the main thread so that its
                    // callback, which shows dialogs, runs there.
                    handler.post(new Runnable() { public void run() {
                    // The fetched Facebook id and the client's current access token are sent in
                    // one request; the callback below handles both outcomes.
                    usource.linkMyAccountToFacebook(facebookUser.getId(), facebook.getAccessToken(), new HalloClientCallback() {
                        @Override
                        protected void completed(boolean success, Object data, Throwable exception) {
                            if (!success) {                                
                                if (dialogP != null) {
                                    dialogP.dismiss();
                                }
                                // On failure show a dialog; the FACEBOOK_ID_TAKEN error code
                                // gets its own message.
                                
                                String errorMessage = "An unexpected error occurred. The Hallo team has been notified and is looking into it.";
                                
                                if (data != null && data instanceof APIError) {
                                    APIError apiError = (APIError)data;
                                    
                                    if (apiError.getServerCode().equals("FACEBOOK_ID_TAKEN")) {
                                        errorMessage = "Facebook account is already taken. Please use another account.";
                                    }
                                }
                                
                                new AlertDialog.Builder(FacebookLinkActivity.this)
                                  .setIcon(android.R.drawable.ic_dialog_alert)
                                  .setTitle("Error")
                                  .setMessage(errorMessage)
                                  .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // Clears any Facebook login kept in WebView cookies
                                          // before the activity closes.
                                          CookieManager cookieManager = CookieManager.getInstance();
                                          cookieManager.removeAllCookie();
                                          
                                          // Pressing OK is what closes the activity after a failed
                                          // link.
                                          FacebookLinkActivity.this.finish();
                                      }
                                  })
                                  .show();                                
                            } else {    
                                // The token and expiry are stored in Settings, the connected
                                // broadcast is sent and the session saves the same credentials,
                                // all before the activity finishes; the spinner is left to
                                // onDestroy.
                                Settings settings = Settings.getInstance();
                                settings.setFacebookAccessToken(facebook.getAccessToken());
                                settings.setFacebookAccessExpires(facebook.getAccessExpires());

                                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(FacebookLinkActivity.this.getBaseContext());
                                // Local receivers must register for this action string to hear
                                // about the new link.
                                Intent intent = new Intent("com.velvano.notifications.HalloFacebookConnectedNotification");
                                
                                broadcaster.sendBroadcast(intent);
                                
                                session.saveFacebookCredentials(facebook.getAccessToken(), facebook.getAccessExpires(), FacebookLinkActivity.this.getBaseContext());
                                
                                FacebookLinkActivity.this.finish();
                            }      
                        }
                    });
                    }});
                }
                else{
                    // A fetched id that differs from the stored one ends the activity silently
                    // after clearing the WebView cookies.
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();

                    FacebookLinkActivity.this.finish();
                }
            }

            // Every transport or Graph failure of the profile request ends in the same toast, and
            // the activity stays open.
            public void onIOException(IOException e, Object state) {            	
            	facebookSignInFailed();
            }

            public void onFileNotFoundException(FileNotFoundException e,
                    Object state) {            	
            	facebookSignInFailed();
            }

            public void onMalformedURLException(MalformedURLException e,
                    Object state) {            	
            	facebookSignInFailed();
            }

            public void onFacebookError(FacebookError e, Object state) {            	
            	facebookSignInFailed();
            }
        });
    }
    
    /**
     * Called from the runner's thread, so the work is posted to the main thread; it removes the
     * spinner and shows a centred toast but leaves the activity open.
     */
    private void facebookSignInFailed(){
        handler.post(new Runnable() { public void run() {
        if (dialogP != null) {
            dialogP.dismiss();
        }
    	Toast toast = Toast.makeText(FacebookLinkActivity.this, "Failed to sign in with Facebook", Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
        }});
    }
}
