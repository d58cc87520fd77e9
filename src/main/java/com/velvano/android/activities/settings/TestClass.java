/*
 * An Activity that builds its screen in code to exercise UTF-8 text sent to and received from the
 * API. Two rows each post two edit-text values to an internal endpoint and show the result field
 * of the JSON reply. The second row adds a one-byte stream part, so its request goes out as
 * multipart. On creation it also GETs the utf8 endpoint twice, once with the session's async
 * client and once with a plain HttpURLConnection, and shows the raw and Gson-parsed text from
 * each.
 */
package com.velvano.android.activities.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.util.Logging;
import com.velvano.entity.TestEntity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TestClass extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// tv and tv3 receive the HttpURLConnection result and its parsed name, tv5 and tv4 the
		// async raw content and parsed name, and tv2 shows fixed reference text for comparison.
		final TextView tv = new TextView(this);
		TextView tv2 = new TextView(this);
		tv2.setText("Original: 가나");
		tv2.setPadding(0, 10, 0, 0);
		final TextView tv3 = new TextView(this);
		final TextView tv4 = new TextView(this);
		final TextView tv5 = new TextView(this);
		tv5.setPadding(0,10,0,0);
		tv4.setPadding(0,10,0,0);
		tv3.setPadding(0,10,0,0);
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);

		l.addView(tv);
		l.addView(tv2);
		l.addView(tv3);
		l.addView(tv4);
		l.addView(tv5);

		LinearLayout utfnomulti = new LinearLayout(this);
		utfnomulti.setPadding(0, 10, 0, 0);
		utfnomulti.setOrientation(LinearLayout.HORIZONTAL);
		final EditText et = new EditText(this);
		final EditText et2 = new EditText(this);

		et.setPadding(0,0,10,0);
		et.setWidth(100);
		et.setText("가");
		et2.setPadding(10,0,10,0);
		et2.setWidth(100);
		et2.setText("나");
		utfnomulti.addView(et);
		utfnomulti.addView(et2);
		Button b = new Button(this);
		final TextView tv6 = new TextView(this);
		b.setPadding(10,0,10,0);
		b.setText("Submit");
		tv6.setPadding(10,0,10,0);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each click sends the current contents of et and et2, so edited text is what gets
				// posted.
				String url = com.velvano.android.settings.Settings.getInstance().getAPIUrl() + "/internal/utf8/";
				AsyncHttpClient httpClient = HalloClientSession.currentSession().getClient();
				RequestParams params = new RequestParams();
				params.put("firstName", et.getText().toString());
				params.put("lastName", et2.getText().toString());
				// The header is added to the shared session client, so it also applies to later
				// requests made with that client.
				httpClient.addHeader("Accept", "application/json");
				httpClient.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Gson gson = HalloClientSession.currentSession().getGson();
						JsonParser parser = new JsonParser();
						// The cast assumes the reply is a JSON object; an array or primitive reply
						// would throw ClassCastException inside the callback.
						JsonObject jsonResult = (JsonObject) parser
								.parse(content);
						TestEntity t = gson.fromJson(jsonResult, TestEntity.class);
						tv6.setText(t.getResult());
					}
				});
			}
		});

		utfnomulti.addView(b);
		utfnomulti.addView(tv6);
		l.addView(utfnomulti);



		LinearLayout utfmulti = new LinearLayout(this);
		utfmulti.setPadding(0, 10, 0, 0);
		utfmulti.setOrientation(LinearLayout.HORIZONTAL);
		final EditText et3 = new EditText(this);
		final EditText et4 = new EditText(this);

		et3.setPadding(0,0,10,0);
		et3.setWidth(100);
		et3.setText("가");
		et4.setPadding(10,0,10,0);
		et4.setWidth(100);
		et4.setText("나");
		utfmulti.addView(et3);
		utfmulti.addView(et4);
		Button b2 = new Button(this);
		final TextView tv7 = new TextView(this);
		b2.setPadding(10,0,10,0);
		b2.setText("Submit");
		tv7.setPadding(10,0,10,0);
		b2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String url = com.velvano.android.settings.Settings.getInstance().getAPIUrl() + "/internal/utf8-multipart/";
				AsyncHttpClient httpClient = HalloClientSession.currentSession().getClient();
				RequestParams params = new RequestParams();
				params.put("firstName", et3.getText().toString());
				params.put("lastName", et4.getText().toString());
				// The stream part makes RequestParams build a multipart body instead of a
				// URL-encoded form.
				params.put("dummy", new ByteArrayInputStream(new byte[1]));
				httpClient.addHeader("Accept", "application/json");
				httpClient.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Gson gson = HalloClientSession.currentSession().getGson();
						JsonParser parser = new JsonParser();
						JsonObject jsonResult = (JsonObject) parser
								.parse(content);
						TestEntity t = gson.fromJson(jsonResult, TestEntity.class);
						tv7.setText(t.getResult());
					}
				});
			}
		});

		utfmulti.addView(b2);
		utfmulti.addView(tv7);
		l.addView(utfmulti);

		this.setContentView(l);



		String url = com.velvano.android.settings.Settings.getInstance().getAPIUrl() + "/internal/utf8/";
		AsyncHttpClient httpClient = HalloClientSession.currentSession().getClient();


		httpClient.addHeader("Accept", "application/json");
		// No parameters are sent. The handler fills tv5 with the raw body first, so it still shows
		// even if parsing then fails.
		httpClient.get(url, new AsyncHttpResponseHandler(){


			@Override
			public void onSuccess(String content){
				tv5.setText("Async client raw content : " + content);
				Gson gson = HalloClientSession.currentSession().getGson();
				JsonParser parser = new JsonParser();
				JsonObject jsonResult = (JsonObject) parser
						.parse(content);
				TestEntity t = gson.fromJson(jsonResult, TestEntity.class);
				tv4.setText("Async client gson parsed string : " + t.getName());
			}



			@Override
			public void onFailure(Throwable error, String content) {
				// On failure only a log line is written, and tv4 and tv5 stay empty.
				Logging.d("butt");
			}

		});




		// Flat url connection.
		HttpURLConnection h = null;
		try {
			// Same URL as the async GET, so both result pairs can be compared on screen.
			h = (HttpURLConnection)new URL(url).openConnection();
			InputStream in = new BufferedInputStream(h.getInputStream());

			// No charset is given, so the reader uses the platform default, which is UTF-8 on
			// Android.
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuilder total = new StringBuilder();
			// readLine drops line breaks, so a multi-line JSON body is joined into one string
			// before parsing, which still parses.
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			Logging.d(total.toString());
			tv.setText("Flat url connection string : "+total.toString());
			Gson gson = HalloClientSession.currentSession().getGson();
			JsonParser parser = new JsonParser();
			JsonObject jsonResult = (JsonObject) parser
					.parse(total.toString());
			TestEntity t = gson.fromJson(jsonResult, TestEntity.class);
			tv3.setText("Gson parsed string : " + t.getName());

		}
		catch(Exception e){

		}
		finally {
			// Runs whether reading or parsing succeeded, releasing the connection.
			if(h != null)
				h.disconnect();
		}


	}

}
