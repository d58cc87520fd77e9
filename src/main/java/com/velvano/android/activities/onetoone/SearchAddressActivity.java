/*
 * Answers ACTION_SEARCH intents by choosing a data source from the "flag" int in the search
 * app-data bundle, loading that data asynchronously, and adding a results fragment tagged
 * "results" to the content view with the query in its arguments. onCreate and onNewIntent both go
 * through handleIntent. Each branch disposes its source once its callback has run, whether the
 * load succeeded or not. Every callback checks for an existing "results" fragment before adding
 * one, so at most one is shown.
 */
package com.velvano.android.activities.onetoone;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.velvano.android.activities.fragment.SearchableAddressResultFragment;
import com.velvano.android.activities.fragment.SearchableGroupResultFragment;
import com.velvano.android.activities.fragment.SearchableHalloResultFragment;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloAppContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGroupsSource;
import com.velvano.android.client.HalloUserSearchSource;
import com.velvano.entity.PagedUsers;

import java.util.ArrayList;

import roboguice.activity.RoboFragmentActivity;

public class SearchAddressActivity extends RoboFragmentActivity{
	/**
	 * Values of the "flag" int in the search app-data bundle; each selects one branch in
	 * handleIntent.
	 */
	private static final int ADDRESS_BOOK_SEARCH = 0;
	private static final int HALLO_CONTACTS_SEARCH = 1;
	private static final int GROUPS_SEARCH = 2;
	/**
	 * The world screens' "Find users on Hallo" search, which carries no app data: the users the
	 * server finds for the query.
	 */
	private static final int USER_SEARCH = 3;


	
	@Override
	protected void onStart(){
		super.onStart();
		
	}

	@Override
	protected void onStop() {

		
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before any content is added to the window.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// A restored results fragment has lost its list, so the search below adds a new one.
		Fragment restored = getSupportFragmentManager().findFragmentByTag("results");
		if (restored != null)
			getSupportFragmentManager().beginTransaction().remove(restored).commit();
		this.handleIntent();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes handleIntent read the new search instead of the one
		// that launched the activity.
		this.setIntent(intent);
		this.handleIntent();
	}
	
	@Override
	public boolean onSearchRequested(){
		return false;
	}
	
	private void handleIntent(){
		Intent intent = this.getIntent();
		
		// Intents with any other action are ignored.
		if(intent.getAction().equals(Intent.ACTION_SEARCH)){
			final String query = intent.getStringExtra(SearchManager.QUERY);
			Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
			// A bundle without "flag" yields 0 from getInt, which selects ADDRESS_BOOK_SEARCH;
			// only a missing bundle selects USER_SEARCH.
			int flag = appData != null ? appData.getInt("flag") : USER_SEARCH;
			
			if(flag == ADDRESS_BOOK_SEARCH){
				// Shared by both nested callbacks, so it ends up holding app users followed by
				// address-book contacts.
				final ArrayList<Object> contacts = new ArrayList<Object>();

				final HalloAppContactsSource source = new HalloAppContactsSource(HalloClientSession.currentSession(), this.getBaseContext());
				final HalloAddressBookContactsSource contactSource = new HalloAddressBookContactsSource(HalloClientSession.currentSession(), this.getBaseContext());
			
				source.loadMyHalloUsers(new HalloClientCallback(){
					@Override
					@SuppressWarnings("unchecked")
					protected void completed(boolean success, Object data, Throwable ex) {
						if (success){
							contacts.addAll((ArrayList<Object>) data);
							contactSource.loadSortedLocalAddressBookContacts(new HalloClientCallback(){

								@Override
								@SuppressWarnings("unchecked")
								protected void completed(boolean success, Object data, Throwable ex) {
									if (success){
										contacts.addAll((ArrayList<Object>) data);
										FragmentManager fm = SearchAddressActivity.this.getSupportFragmentManager();
										FragmentTransaction ft = fm.beginTransaction();
										// If a "results" fragment already exists, the freshly
										// loaded data is dropped and the existing fragment keeps
										// showing.
										if (fm.findFragmentByTag("results") == null){
											SearchableAddressResultFragment frag = new SearchableAddressResultFragment(contacts);
											Bundle args= new Bundle();
											args.putString("query", query);
											frag.setArguments(args);
											ft.add(android.R.id.content, frag, "results");
											ft.commit();
										}
									}
									// Runs after the second load whether it succeeded or failed.
									contactSource.dispose();
								}
								
							});
						} else {
							contactSource.dispose();
						}
						// Disposed as soon as its own load completes. The second load uses
						// contactSource, which is disposed in its own callback, or above when
						// that load never starts.
						source.dispose();
					}
				});
			} else if (flag == HALLO_CONTACTS_SEARCH){
				final HalloAppContactsSource source = new HalloAppContactsSource(HalloClientSession.currentSession(),this.getBaseContext());
				// The loaded contacts go to the fragment exactly as the source returned them.
				source.loadMyHalloContacts(new HalloClientCallback(){

					@Override
					protected void completed(boolean success, Object data,
							Throwable ex) {
						if (success){
							FragmentManager fm = SearchAddressActivity.this.getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							if (fm.findFragmentByTag("results") == null){
								SearchableHalloResultFragment frag = new SearchableHalloResultFragment(data);
								Bundle args= new Bundle();
								args.putString("query", query);
								frag.setArguments(args);
								ft.add(android.R.id.content, frag, "results");
								ft.commit();
							}
						}
						source.dispose();
					}
					
				});
			} else if (flag == GROUPS_SEARCH){
				final HalloGroupsSource source = new HalloGroupsSource(HalloClientSession.currentSession(), this.getBaseContext());
				source.loadMyGroups(new HalloClientCallback(){

					@Override
					protected void completed(boolean success, Object data,
							Throwable ex) {
						if (success){
							FragmentManager fm = SearchAddressActivity.this.getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							if (fm.findFragmentByTag("results") == null){
								SearchableGroupResultFragment frag = new SearchableGroupResultFragment(data);
								Bundle args= new Bundle();
								args.putString("query", query);
								frag.setArguments(args);
								ft.add(android.R.id.content, frag, "results");
								ft.commit();
							}
						}
						source.dispose();
						
					}
					
				});
			} else if (flag == USER_SEARCH){
				final HalloUserSearchSource source = new HalloUserSearchSource(HalloClientSession.currentSession(), this.getBaseContext());
				// The query goes to the server; the result is a PagedUsers, and only its
				// getResults list is copied into the fragment's list.
				source.findUsersForQuery(query, new HalloClientCallback(){

					@Override
					protected void completed(boolean success, Object data,
							Throwable ex) {
						if (success){
							FragmentManager fm = SearchAddressActivity.this.getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							if (fm.findFragmentByTag("results") == null){
								SearchableAddressResultFragment frag = new SearchableAddressResultFragment(new ArrayList<Object>(((PagedUsers) data).getResults()));
								Bundle args= new Bundle();
								args.putString("query", query);
								// The only branch that sets "found", which lets the shared address
								// fragment tell server results apart from the address-book list.
								args.putBoolean("found", true);
								frag.setArguments(args);
								ft.add(android.R.id.content, frag, "results");
								ft.commit();
							}
						}
						source.dispose();
					}
				});
			}
			
		}
		
	}
}
