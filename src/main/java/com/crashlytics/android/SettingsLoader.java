/*
 * Loads the SDK's remote settings and exposes them as typed values for the crash report prompt and
 * collection rules. loadSettings first tries an unexpired cached copy. Failing that, it fetches
 * from the API with encrypted identifier headers, and for an app whose status is "new" it posts
 * the app name and icons before accepting the result. Fetched settings get a validUntil timestamp
 * and are written to a file in the app's files directory for later runs; if everything else fails,
 * an expired copy is used. The settings field is shared state: loadSettings must run before the
 * getters, which return their defaults until it does.
 */
package com.crashlytics.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

final class SettingsLoader {
   /**
    * Holds the active settings object, set by the cache reader or fetchSettings and read by every
    * getter; while it is null each getter returns its default.
    */
   private JSONObject settings;
   private String organizationId;
   private String appIdentifier;
   private String bundleVersion;
   private String shortBundleVersion;
   /**
    * Server-reported status, set only alongside settings in fetchSettings; the value "new"
    * triggers sendAppData and prevents caching.
    */
   private String status;

   /**
    * Stores the identity used in the settings URL, in the header encryption key and in the
    * response check in fetchSettings.
    */
   public SettingsLoader(String organizationId, String appIdentifier, String bundleVersion, String shortBundleVersion) {
      this.organizationId = organizationId;
      this.appIdentifier = appIdentifier;
      this.bundleVersion = bundleVersion;
      this.shortBundleVersion = shortBundleVersion;
   }

   /**
    * Returns true when some settings object ends up loaded, whether cached, freshly fetched or
    * expired. Any exception, including an icon decoding failure raised from sendAppData, is
    * printed and turns into false.
    */
   final boolean loadSettings(HttpClient client) {
      try {
         // When Crashlytics.skipSettingsCache is set, the cache is neither read here nor written below.
         if(!Crashlytics.skipSettingsCache) {
            this.settings = loadCachedSettings(false);
         }

         if(this.settings == null) {
            this.fetchSettings(client);
            if(this.settings != null) {
               // A new app must post its data first; if that post fails, the fetched settings stay
               // in the field but the method reports failure.
               if(this.status.equals("new") && !this.sendAppData()) {
                  return false;
               }

               // Caching needs a positive cache_duration; with 0 or a missing key, the fresh
               // settings serve this run only.
               if(!this.status.equals("new") && this.settings.optInt("cache_duration", 0) > 0) {
                  if(!Crashlytics.skipSettingsCache) {
                     this.cacheSettings();
                  }
               } else {
                  Utils.logDebug("Desired cache duration is 0 or status is new. Skipping caching.");
               }
            }
         }

         // Fall back to cached settings even if they have expired
         if(this.settings == null) {
            // Passing true keeps settings whose validUntil lies in the past, so a failed fetch
            // still leaves the prompt and collection rules configured.
            this.settings = loadCachedSettings(true);
         }

         JSONObject loadedSettings = this.settings;
         if(this.settings != null) {
            Utils.logDebug("Loaded settings: " + loadedSettings.toString());
         }

         return this.settings != null;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Writes the current settings, including the validUntil added in fetchSettings, so the cached
    * copy carries its own expiry. The folder must already exist; any failure is logged and returns
    * false, a result loadSettings does not check.
    */
   private boolean cacheSettings() {
      try {
         File file = new File(Crashlytics.context.getFilesDir() + File.separator + "com.crashlytics.sdk.android" + File.separator + "com.crashlytics.settings.json");
         FileOutputStream stream = new FileOutputStream(file);
         stream.write(this.settings.toString().getBytes());
         stream.close();
         return true;
      } catch (Exception e) {
         Utils.logError("Failed to cache settings", e);
         return false;
      }
   }

   /**
    * Reads the cache file one byte per character and parses it as JSON. With ignoreExpiry false, a
    * validUntil earlier than the current time yields null, while a copy without validUntil is
    * accepted regardless of age. A missing file or bad JSON is logged and also yields null.
    */
   private static JSONObject loadCachedSettings(boolean ignoreExpiry) {
      JSONObject cached = null;
      Utils.logDebug("Locating cached settings...");

      try {
         StringBuffer buffer = new StringBuffer();
         File file = new File(Crashlytics.context.getFilesDir() + File.separator + "com.crashlytics.sdk.android" + File.separator + "com.crashlytics.settings.json");
         FileInputStream stream = new FileInputStream(file);
         Utils.logDebug("Loading settings from file com.crashlytics.sdk.android" + File.separator + "com.crashlytics.settings.json");

         int read;
         while((read = stream.read()) != -1) {
            buffer.append((char)read);
         }

         stream.close();
         JSONObject loaded = new JSONObject(buffer.toString());
         if(loaded.has("validUntil")) {
            long validUntil = loaded.getLong("validUntil");
            long now = System.currentTimeMillis();
            if(validUntil < now && !ignoreExpiry) {
               Utils.logDebug("Cached settings have expired.");
               loaded = null;
            }
         } else {
            Utils.logDebug("Cached settings are missing a validUntil date.");
         }

         cached = loaded;
      } catch (Exception e) {
         Utils.logDebug("Failed to fetch cached settings");
      }

      return cached;
   }

   private boolean fetchSettings(HttpClient client) throws Exception {
      // The path carries the base URL, the organization, the URL-encoded app identifier and the
      // installation ID; the library and bundle versions go in the query.
      String url = String.format("%s/api/v1/%s/android/apps/%s/d/%s/settings.json?libVersion=%s&bundleVersion=%s", new Object[]{Crashlytics.apiBaseUrl(), this.organizationId, URLEncoder.encode(this.appIdentifier, "UTF-8"), Utils.getInstallationId(), "0.8.1", this.bundleVersion});
      // A null or empty short version leaves the parameter out entirely.
      if(this.shortBundleVersion != null && !this.shortBundleVersion.equals("")) {
         url = String.format("%s&shortBundleVersion=%s", new Object[]{url, URLEncoder.encode(this.shortBundleVersion, "UTF-8")});
      }

      Utils.logDebug("Loading settings from " + url);
      HttpGet request = new HttpGet(url);
      request.setHeader("User-Agent", "Crashlytics Android SDK/0.8.1");
      request.setHeader("X-CRASHLYTICS-DEVELOPER-TOKEN", "YOUR_DEVELOPER_TOKEN");
      String simulatorFlag;
      if(Utils.isEmulator()) {
         simulatorFlag = "1";
      } else {
         simulatorFlag = "0";
      }

      request.setHeader("X-CRASHLYTICS-IS-SIMULATOR", simulatorFlag);
      // Encrypted identifier headers are set after the fixed ones, so a duplicate name would
      // replace the earlier value.
      Iterator<Map.Entry<String, String>> headers = this.buildHeaders().entrySet().iterator();

      while(headers.hasNext()) {
         Map.Entry<String, String> header = headers.next();
         request.setHeader(header.getKey(), header.getValue());
      }

      HttpResponse response = null;

      // A network failure only prints the trace; response stays null and the method falls through
      // to return false.
      try {
         response = client.execute(request);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Only status 200 with a body is accepted; any other status takes the same error path as a
      // missing body.
      if(response != null && response.getStatusLine().getStatusCode() == 200) {
         String body = EntityUtils.toString(response.getEntity());
         if(body != null) {
            JSONObject json = new JSONObject(body);
            // A response for a different app identifier is ignored, leaving settings and status
            // untouched and returning false.
            if(json.getString("identifier").equals(this.appIdentifier)) {
               this.status = json.getString("status");
               // Only the nested settings object is kept; identifier and status live at the top
               // level of the response.
               this.settings = (new JSONObject(body)).getJSONObject("settings");
               if(this.settings.has("cache_duration")) {
                  // For example, a cache_duration of 3600 gives the current time plus 3,600,000
                  // ms. The 1000L factor keeps the product in long, so large durations cannot
                  // overflow int.
                  Date validUntil = new Date(System.currentTimeMillis() + 1000L * this.settings.getInt("cache_duration"));
                  this.settings.put("validUntil", validUntil.getTime());
               }

               return true;
            }
         } else {
            Utils.logDebug("ERROR: Settings data is null.");
         }
      } else {
         Utils.logDebug("ERROR: Settings data is null.");
      }

      return false;
   }

   // Builds the encrypted installation and device identifier headers
   private Map<String, String> buildHeaders() {
      HashMap<String, String> headers = new HashMap<String, String>();

      Cipher cipher;
      try {
         // The AES key comes from the SHA-1 of the organization ID joined with the app identifier;
         // if the cipher cannot be built, an empty map is returned and only the fixed headers are
         // sent.
         cipher = Utils.createAesCipher(Cipher.ENCRYPT_MODE, Utils.sha1(this.organizationId + this.appIdentifier));
      } catch (GeneralSecurityException e) {
         Utils.logError("Could not create cipher to encrypt headers.", e);
         return headers;
      }

      try {
         // doFinal resets the cipher after each call, so the one instance encrypts every value
         // independently; each result is sent as hex.
         headers.put("X-CRASHLYTICS-APPLICATION-INSTALLATION-UUID", Utils.toHexString(cipher.doFinal(Utils.getInstallationId().getBytes())));
      } catch (GeneralSecurityException e) {
         Utils.logError("Could not encrypt Installation UUID", e);
      }

      Iterator identifiers = Utils.getDeviceIdentifiers().entrySet().iterator();

      while(identifiers.hasNext()) {
         Map.Entry identifier = (Map.Entry)identifiers.next();

         // A failure for one identifier drops only its header, and the loop carries on with the
         // rest.
         try {
            String encrypted = Utils.toHexString(cipher.doFinal(((String)identifier.getValue()).getBytes()));
            headers.put(((DeviceIdentifierType)identifier.getKey()).getHeader(), encrypted);
         } catch (GeneralSecurityException e) {
            Utils.logError("Could not encrypt ID: " + ((DeviceIdentifierType)identifier.getKey()).name(), e);
         }
      }

      return headers;
   }

   // Posts the app name and scaled launcher icons as multipart form data
   private boolean sendAppData() {
      ContextWrapper context = Crashlytics.context;
      int iconId = context.getApplicationContext().getApplicationInfo().icon;
      InputStream iconStream = context.getResources().openRawResource(iconId);
      // An inSampleSize of 1 decodes the launcher icon at full resolution before it is scaled
      // down.
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      Bitmap icon;
      try {
         // Decoding and scaling sit outside the catch below, so a failure there propagates to
         // loadSettings and makes it return false; the finally block still closes the stream.
         icon = BitmapFactory.decodeStream(iconStream, null, options);
      } finally {
         try {
            iconStream.close();
         } catch (IOException e) {
            Utils.logDebug("Failed to close icon stream");
         }
      }
      // A false filter flag scales without bilinear smoothing.
      Bitmap icon32 = Bitmap.createScaledBitmap(icon, 32, 32, false);
      Bitmap icon64 = Bitmap.createScaledBitmap(icon, 64, 64, false);
      Bitmap icon128 = Bitmap.createScaledBitmap(icon, 128, 128, false);

      try {
         byte[] icon32Bytes = Utils.toPngBytes(icon32);
         byte[] icon64Bytes = Utils.toPngBytes(icon64);
         byte[] icon128Bytes = Utils.toPngBytes(icon128);
         // configure_url comes from the just-fetched settings; when it is absent, new URL(null)
         // throws and the catch returns false.
         String configureUrl = this.getStringSetting("configure_url", null);
         StringBuffer body = new StringBuffer();
         // Each text part is CRLF, the boundary marker, its disposition and plain-text type, then
         // the value; the fields are the platform, the app name and one hash per icon size.
         body.append(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n%s", new Object[]{"uyojvw4tl243hjlkjht2luhkljsdhglkj", "app[platform]", "android"}));
         body.append(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n%s", new Object[]{"uyojvw4tl243hjlkjht2luhkljsdhglkj", "app[name]", Crashlytics.appName}));
         // Each hash is the MD5 of the PNG bytes first turned into a String with the platform
         // charset.
         body.append(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n%s", new Object[]{"uyojvw4tl243hjlkjht2luhkljsdhglkj", "app[icon32Hash]", Utils.md5(new String(icon32Bytes))}));
         body.append(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n%s", new Object[]{"uyojvw4tl243hjlkjht2luhkljsdhglkj", "app[icon64Hash]", Utils.md5(new String(icon64Bytes))}));
         body.append(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n%s", new Object[]{"uyojvw4tl243hjlkjht2luhkljsdhglkj", "app[icon128Hash]", Utils.md5(new String(icon128Bytes))}));
         // The body ends with the header of the 32px part, so icon32Bytes must be the next bytes
         // written; the argument order of Utils.postReportWithAttachments keeps each header before its bytes.
         body.append(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: image/png; charset=utf-8\r\n\r\n", new Object[]{"uyojvw4tl243hjlkjht2luhkljsdhglkj", "app[icon32]", "iconified-32.png"}));
         String icon64Header = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: image/png; charset=utf-8\r\n\r\n", new Object[]{"uyojvw4tl243hjlkjht2luhkljsdhglkj", "app[icon64]", "iconified-64.png"});
         String icon128Header = String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: image/png; charset=utf-8\r\n\r\n", new Object[]{"uyojvw4tl243hjlkjht2luhkljsdhglkj", "app[icon128]", "iconified-128.png"});
         URL url = new URL(configureUrl);
         Utils.logDebug("Posting app data to " + url.toString());
         // For a new app, this result decides whether loadSettings succeeds.
         return Utils.postReportWithAttachments(body, icon32Bytes, icon64Header, icon64Bytes, icon128Header, icon128Bytes, url);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Returns the default when settings is null, when the key is missing, or when the stored string
    * is empty.
    */
   private String getStringSetting(String key, String defaultValue) {
      if(this.settings != null) {
         String value = this.settings.optString(key, defaultValue);
         if(value != null && value.length() > 0) {
            return value;
         }
      }

      return defaultValue;
   }

   /**
    * optBoolean returns the default when the key is missing or its value cannot be read as a
    * boolean.
    */
   private boolean getBooleanSetting(String key, boolean defaultValue) {
      if(this.settings != null) {
         defaultValue = this.settings.optBoolean(key, defaultValue);
      }

      return defaultValue;
   }

   public final String getPromptTitle() {
      return this.getStringSetting("prompt_title", "Send Crash Report?");
   }

   public final String getPromptMessage() {
      return this.getStringSetting("prompt_message", "Looks like we crashed! Please help us fix the problem by sending a crash report.");
   }

   public final boolean shouldShowCancelButton() {
      return this.getBooleanSetting("prompt_show_cancel_button", true);
   }

   public final boolean shouldShowAlwaysSendButton() {
      return this.getBooleanSetting("prompt_show_always_send_button", true);
   }

   public final String getSendButtonTitle() {
      return this.getStringSetting("prompt_send_button_title", "Send");
   }

   public final String getAlwaysSendButtonTitle() {
      return this.getStringSetting("prompt_always_send_button_title", "Always Send");
   }

   public final String getCancelButtonTitle() {
      return this.getStringSetting("prompt_cancel_button_title", "Don't Send");
   }

   /**
    * Null when unset, so callers must handle the absence of a submission URL.
    */
   public final String getCrashSubmissionUrl() {
      return this.getStringSetting("crash_submission_url", null);
   }

   public final boolean shouldCollectOnSimulator() {
      return this.getBooleanSetting("collect_on_simulator", false);
   }

   public final boolean shouldCollectCrashReports() {
      return this.getBooleanSetting("collect_crash_reports", true);
   }

   public final int getMaxChainedExceptionDepth() {
      // Without settings or without the key, the depth is 8.
      return this.settings != null?this.settings.optInt("max_chained_exception_depth", 8):8;
   }

   public final boolean shouldShowInteractivePrompt(Context context) {
      // True only when the server enables the prompt and the user has not already opted into
      // always sending reports.
      return Boolean.valueOf(this.getBooleanSetting("enable_interactive_prompt", false)).booleanValue() && !Boolean.valueOf(Utils.getPreferences().getBoolean("always_send_reports_opt_in", false)).booleanValue();
   }
}
