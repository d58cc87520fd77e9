/*
 * Supplies the rows of a conversation list: existing one-to-one and group conversations first,
 * then users from halloList who have no conversation yet, then address-book contacts to invite.
 * Callers feed these sources through setConversations, setHalloList and setLocalList, and each of
 * these starts reduceAdapter. That method filters and de-duplicates the user and contact lists by
 * upper-cased name on a worker thread, then swaps the results in on the main thread. getView binds
 * each row with a layout, a picture and click handlers that open a conversation, while a long
 * press hides the entry, either through the conversation source or through a name list persisted
 * in Settings. The paused flag limits image loading to pictures already held by the image worker.
 */
package com.velvano.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvano.android.activities.group.GroupTabsActivity;
import com.velvano.android.activities.onetoone.OneToOneConversationActivity;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloConversationSource;
import com.velvano.android.media.ImageCache;
import com.velvano.android.media.ImageUtils;
import com.velvano.android.settings.Settings;
import com.velvano.android.util.HalloDataUtils;
import com.velvano.android.widgets.TextDrawable;
import com.velvano.entity.Contact;
import com.velvano.entity.Conversation;
import com.velvano.entity.Group;
import com.velvano.entity.GroupConversation;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.SkinnyConversation;
import com.velvano.entity.SkinnyGroup;
import com.velvano.entity.SkinnyGroupConversation;
import com.velvano.entity.SkinnyOneToOneConversation;
import com.velvano.entity.SkinnyUser;
import com.velvano.entity.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConversationsListAdapter extends BaseAdapter {

	// We store conversations in this local list
	private List<User> hiddenList = new ArrayList<User>();
	/**
	 * Conversation rows shown first. setConversations stores the caller's list reference here
	 * rather than a copy, so getConversations hands back that same object.
	 */
	private List<SkinnyConversation> viewedList = new ArrayList<SkinnyConversation>();
	/**
	 * Contacts shown last. setLocalList appends to it, and each reduceAdapter pass replaces its
	 * content with a sorted list without duplicate names.
	 */
	private List<Contact> localList = new ArrayList<Contact>();
	/**
	 * Users shown between conversations and contacts; reduceAdapter replaces its content with the
	 * filtered version.
	 */
	private List<User> halloList = new ArrayList<User>();
	/**
	 * Stays false until setConversations(true, ...) is called, and getCount reports zero rows
	 * until then.
	 */
	private boolean enableList = false;

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");

	private LayoutInflater inflater;

	private Context context;
	private HalloImageWorker iWork;

	/**
	 * While true, row binding only loads pictures the image worker already has under that key.
	 */
	private boolean paused = false;

	private ViewSwitcher switcher;

	/**
	 * Refreshes every visible row whenever a cached image finishes loading.
	 */
	private ImageCache.ImageCacheListener cacheListener = new ImageCache.ImageCacheListener() {

		@Override
		public void imageLoaded(Bitmap imageBitmap) {
			ConversationsListAdapter.this.notifyDataSetChanged();
		}
	};

	private HalloConversationSource source;

	/**
	 * JSON object whose keys are upper-cased names the user chose to hide. Only the keys are read;
	 * the values written are 0.
	 */
	private JsonObject hiddenSuggested;

	/**
	 * Counts reduceAdapter passes so that a background result can tell whether a newer pass has
	 * started since it began.
	 */
	private final AtomicInteger reduceGeneration = new AtomicInteger();

	/**
	 * Constructor for the ConversationsListAdapter.
	 * 
	 * @param context
	 */
	public ConversationsListAdapter(Context context, ViewSwitcher switcher) {
		this.context = context;
		this.switcher = switcher;
		// Cache the LayoutInflate to avoid asking for a new one each time.
		inflater = LayoutInflater.from(context);
		iWork = new HalloImageWorker(context);
		source = new HalloConversationSource(HalloClientSession.currentSession(), context);
		// Hidden names persist as a JSON string. When nothing is stored a fresh empty object is
		// used; otherwise the stored text is parsed as a JSON object.
		String hiddenSuggestedString = Settings.getInstance().getSafeString("hiddenSuggested");

		if (TextUtils.isEmpty(hiddenSuggestedString)) {
			hiddenSuggested = new JsonObject();
		} else {
			hiddenSuggested = new JsonParser().parse(hiddenSuggestedString).getAsJsonObject();
		}
	}

	/**
	 * Replaces the user list and shows it unfiltered straight away. The filtered version replaces
	 * it once reduceAdapter's background pass posts back.
	 */
	public void setHalloList(ArrayList<User> list) {
		halloList.clear();
		halloList.addAll(list);
		notifyDataSetChanged();
		reduceAdapter();
	}

	/**
	 * Appends rather than replaces. Repeated contacts are later collapsed because reduceAdapter
	 * keeps only the first contact for each upper-cased name.
	 */
	public void setLocalList(ArrayList<Contact> list) {
		localList.addAll(list);
		notifyDataSetChanged();
		reduceAdapter();
	}

	/**
	 * Only appends. Hidden users take effect the next time reduceAdapter runs, because nothing
	 * here starts it.
	 */
	public void setHiddenList(ArrayList<User> list) {
		hiddenList.addAll(list);
	}

	@Override
	public int getCount() {

		int output = 0;

		// Reports no rows until setConversations(true, ...) has been called. Every count query
		// also shows the switcher's second child, unless it is already shown, when all three
		// lists are empty, and goes back to its first child otherwise.
		if (enableList) {

			if ((viewedList.size() + halloList.size() + localList.size()) == 0) {
				if (switcher.getDisplayedChild() != 1 || switcher.getCurrentView().getVisibility() != View.VISIBLE) {
					switcher.setDisplayedChild(1);
				}
			} else {
				switcher.reset();
			}

			output = (viewedList.size() + halloList.size() + localList.size());
		}

		return output;
	}

	/**
	 * Maps a flat position onto the three lists in order. Example: with 2 conversations, 3 users
	 * and 4 contacts, position 4 becomes halloList index 2 and position 6 becomes localList index
	 * 1. The contact branch calls getCount, so it also updates the switcher.
	 */
	@Override
	public Object getItem(int position) {

		if (position < viewedList.size()) {

			return viewedList.get(position);
		} else if (position < viewedList.size() + halloList.size()) {

			position = position - viewedList.size();

			return halloList.get(position);

		} else if (position < getCount()) {

			position = position - (viewedList.size() + halloList.size());

			return localList.get(position);
		}

		return viewedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 0 uses the contact layout and type 1 the group layout. This has to agree with the stub
	 * choice in getView so that recycled rows arrive with a matching layout.
	 */
	@Override
	public int getItemViewType(int position) {
		// We have a group view and a 1:1 view
		if (getItem(position) instanceof SkinnyOneToOneConversation || getItem(position) instanceof Contact
				|| getItem(position) instanceof User) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Object listItem = getItem(position);

		if (convertView == null) {

			// This is a new row.
			convertView = inflater.inflate(R.layout.conv_row, null);

			// The row shell holds a ViewStub that is filled once. One-to-one, contact and user
			// items get the contact layout; every other item gets the group layout.
			ViewStub stub = (ViewStub) convertView.findViewById(R.id.conv_stub);
			if (listItem instanceof SkinnyOneToOneConversation || listItem instanceof Contact || listItem instanceof User) {
				stub.setLayoutResource(R.layout.contact_base_row);
			} else {
				stub.setLayoutResource(R.layout.groups_base_row);
			}
			stub.inflate();
		}

		// Bind the data
		if (listItem instanceof SkinnyGroupConversation) {
			// A recycled row is recognised as a group row by the presence of group_name. When the
			// layout does not fit the item, a fresh row is inflated instead of binding into the
			// wrong views.
			if (((View) convertView.findViewById(R.id.group_name)) == null) {
				convertView = inflater.inflate(R.layout.conv_row, null);
				ViewStub stub = (ViewStub) convertView.findViewById(R.id.conv_stub);
				stub.setLayoutResource(R.layout.groups_base_row);
				stub.inflate();
			}
			configureGroupRow((SkinnyGroupConversation) listItem, convertView);

		}

		else if (listItem instanceof SkinnyOneToOneConversation) {
			if (((View) convertView.findViewById(R.id.group_name)) != null) {
				convertView = inflater.inflate(R.layout.conv_row, null);
				ViewStub stub = (ViewStub) convertView.findViewById(R.id.conv_stub);
				stub.setLayoutResource(R.layout.contact_base_row);
				stub.inflate();
			}
			configure1to1Row((SkinnyOneToOneConversation) listItem, convertView);

		}

		else if (listItem instanceof Contact) {

			if (((View) convertView.findViewById(R.id.group_name)) != null) {
				convertView = inflater.inflate(R.layout.conv_row, null);
				ViewStub stub = (ViewStub) convertView.findViewById(R.id.conv_stub);
				stub.setLayoutResource(R.layout.contact_base_row);
				stub.inflate();
			}
			configureContactRow((Contact) listItem, convertView);

			// Listeners are set on every bind, so a recycled row never keeps the previous item's
			// handlers.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Contact c = (Contact) listItem;

					// A contact has no account, so the conversation opens for a placeholder user
					// carrying User.InvalidHalloId and the contact's name, email and phone number.
					User fakeUser = new User();

					fakeUser.setId(User.InvalidHalloId);

					fakeUser.setFirstName(c.getFirstName());
					fakeUser.setLastName(c.getLastName());
					fakeUser.setEmail(c.getEmail());
					fakeUser.setPhoneNumber(c.getPhoneNumber());

					Conversation<User> c2u = new OneToOneConversation();

					c2u.setRecipient(fakeUser);

					Bundle b = new Bundle();
					b.putParcelable("conversation", c2u);

					Intent i = new Intent(context, OneToOneConversationActivity.class);
					i.putExtras(b);
					context.startActivity(i);
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Do you want to hide this conversation?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The key is the upper-cased name, the same form reduceAdapter
							// compares against, so the contact stays excluded on later passes. The
							// whole JSON object is saved to Settings after each change.
							hiddenSuggested.addProperty(((Contact) listItem).getName().toUpperCase(), 0);
							localList.remove(listItem);
							notifyDataSetChanged();

							Settings.getInstance().putString("hiddenSuggested", hiddenSuggested.toString());
						}
					});

					builder.setNegativeButton("No", null);
					builder.show();

					return true;
				}
			});

		} else {

			if (convertView.findViewById(R.id.group_name) != null) {
				convertView = inflater.inflate(R.layout.conv_row, null);
				ViewStub stub = (ViewStub) convertView.findViewById(R.id.conv_stub);
				stub.setLayoutResource(R.layout.contact_base_row);
				stub.inflate();
			}
			configureUserRow((User) listItem, convertView);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Conversation<User> c2u = new OneToOneConversation();

					User u = (User) listItem;

					c2u.setRecipient(u);
					Bundle b = new Bundle();
					b.putParcelable("conversation", c2u);
					Intent i = new Intent(context, OneToOneConversationActivity.class);
					i.putExtras(b);
					context.startActivity(i);

				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Do you want to hide this conversation?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Same hiding path as for contacts, keyed on the user's displayed name
							// and removing the entry from halloList.
							hiddenSuggested.addProperty(((User) listItem).getDisplayedName().toUpperCase(), 0);
							halloList.remove(listItem);
							notifyDataSetChanged();

							Settings.getInstance().putString("hiddenSuggested", hiddenSuggested.toString());
						}
					});

					builder.setNegativeButton("No", null);
					builder.show();

					return true;
				}
			});
		}

		// Conversation rows get their handlers here, after the type-specific binding above. The
		// long-press listener set here replaces any listener a recycled row still carried.
		if (listItem instanceof SkinnyGroupConversation || listItem instanceof SkinnyOneToOneConversation) {

			final SkinnyConversation conversation = (SkinnyConversation) listItem;

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(final View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Do you want to hide this conversation?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The row stays visible until hideConv's callback reports success.
							hideConv(conversation, v);
						}
					});

					builder.setNegativeButton("No", null);
					builder.show();

					return true;
				}

			});

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Bundle b = new Bundle();
					b.setClassLoader(context.getClassLoader());
					Intent i;

					if (conversation instanceof SkinnyGroupConversation) {

						Conversation<Group> c2g = new GroupConversation();
						SkinnyGroupConversation sk = (SkinnyGroupConversation) conversation;
						// The activity receives a Group rebuilt from the skinny recipient, with
						// the member count taken from the size of its member id list.
						c2g.setId(sk.getRecipient().getId());

						Group g = new Group();

						g.setId(sk.getRecipient().getId());
						g.setClosed(sk.getRecipient().getClosed());
						g.setMemberCount(((SkinnyGroup) sk.getRecipient()).getMemberIds().size());
						g.setName(sk.getName());
						c2g.setRecipient(g);
						b.putParcelable("conversation", c2g);
						b.putParcelable("group", g);

						i = new Intent(context, GroupTabsActivity.class);
					} else {

						SkinnyOneToOneConversation sk = (SkinnyOneToOneConversation) conversation;

						Conversation<User> c2u = new OneToOneConversation();
						c2u.setName(sk.getName());
						// The skinny recipient is expanded with fatten so the activity gets a full
						// User.
						c2u.setRecipient(sk.getRecipient().fatten());

						b.putParcelable("conversation", c2u);
						i = new Intent(context, OneToOneConversationActivity.class);

					}
					i.putExtras(b);
					context.startActivity(i);

				}
			});
		}

		return convertView;
	}

	private void configureUserRow(User u, View convertView) {
		ImageView icon = (ImageView) convertView.findViewById(R.id.conv_new_icon);
		// The unread icon and timestamp are cleared explicitly because this view may have been
		// recycled from a conversation row.
		icon.setVisibility(View.GONE);

		TextView timeStamp = (TextView) convertView.findViewById(R.id.conv_timestamp);
		timeStamp.setText("");

		ImageView imageView = (ImageView) convertView.findViewById(R.id.contact_image);
		TextView nameTextView = (TextView) convertView.findViewById(R.id.contact_name);

		// While paused, a picture missing from the worker is replaced with transparent, so a
		// recycled view does not keep the previous row's image.
		if (!paused) {
			iWork.loadImage(ImageUtils.getPathUrl(u), imageView);
		} else {
			if (iWork.hasKey(ImageUtils.getPathUrl(u))) {
				iWork.loadImage(ImageUtils.getPathUrl(u), imageView);
			} else {
				imageView.setImageResource(android.R.color.transparent);
			}

		}

		nameTextView.setText(u.getDisplayedName() + " is on Hallo. Send a message now!");
	}

	private void configureContactRow(Contact c, View convertView) {
		ImageView icon = (ImageView) convertView.findViewById(R.id.conv_new_icon);
		icon.setVisibility(View.GONE);

		TextView timeStamp = (TextView) convertView.findViewById(R.id.conv_timestamp);
		timeStamp.setText("");

		ImageView imageView = (ImageView) convertView.findViewById(R.id.contact_image);
		// A Facebook id takes precedence over a Twitter id; with neither, the placeholder picture
		// is shown.
		if (c.getFacebookId() != null) {
			loadFacebookPhoto(imageView, c);
		} else if (c.getTwitterId() != null) {
			loadTwitterPhoto(imageView, c);
		} else {
			imageView.setImageResource(R.drawable.placeholderpicture);
		}

		TextView nameTextView = (TextView) convertView.findViewById(R.id.contact_name);
		nameTextView.setText("Invite " + c.getName() + " to Hallo!");
	}

	/**
	 * Hide the conversation
	 * 
	 * @param conv
	 *            the conversation to hide
	 */
	private void hideConv(final SkinnyConversation conv, View v) {

		// Asks the conversation source to hide the group or the one-to-one thread by recipient id,
		// passed as a string. The row is removed from viewedList only after the callback reports
		// success; otherwise a toast is shown.
		if (conv instanceof SkinnyGroupConversation) {

			SkinnyGroup g = ((SkinnyGroupConversation) conv).getRecipient();

			source.hideGroupMessage("" + g.getId(), new HalloClientCallback() {

				protected void completed(boolean success, Object data, Throwable error) {

					if (success) {

						viewedList.remove(conv);
						notifyDataSetChanged();
					} else {
						Toast.makeText(context, "Failed to hide conversation", Toast.LENGTH_LONG).show();
					}
				}
			});

		} else {

			String userId = "" + ((SkinnyOneToOneConversation) conv).getRecipient().getId();

			source.hideOneToOneMessage(userId, new HalloClientCallback() {

				protected void completed(boolean success, Object data, Throwable error) {

					if (success) {

						viewedList.remove(conv);
						notifyDataSetChanged();
					} else {
						Toast.makeText(context, "Failed to hide conversation", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	private void configure1to1Row(SkinnyOneToOneConversation conv, View convertView) {
		ImageView icon = (ImageView) convertView.findViewById(R.id.conv_new_icon);

		// A null count and a zero count both hide the icon; only a positive count shows the blue
		// dot.
		if (conv.getNewMessageCount() == null) {
			icon.setVisibility(View.GONE);
		} else {
			if (conv.getNewMessageCount() > 0) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(R.drawable.bluedot);
			} else {
				icon.setVisibility(View.GONE);
			}
		}

		SkinnyUser user = conv.getRecipient();

		// A non-empty error list for this recipient in the activity's static map overrides the
		// unread dot with the try-again icon.
		if (ConversationsListActivity.oneTooneErrors.containsKey(user.getId())) {
			if (ConversationsListActivity.oneTooneErrors.get(user.getId()).size() > 0) {
				icon.setImageResource(R.drawable.icon_tryagain);
				icon.setVisibility(View.VISIBLE);
			}
		}

		TextView timeStamp = (TextView) convertView.findViewById(R.id.conv_timestamp);
		// The most recent activity date is treated as epoch milliseconds and turned into a label
		// by HalloDataUtils.
		timeStamp.setText(HalloDataUtils.labelForDate(new Date(conv.getMostRecentActivityDate())));

		ImageView imageView = (ImageView) convertView.findViewById(R.id.contact_image);
		TextView nameTextView = (TextView) convertView.findViewById(R.id.contact_name);

		if (!paused) {
			iWork.loadImage(ImageUtils.getPathUrl(user.fatten()), imageView);
		} else {
			if (iWork.hasKey(ImageUtils.getPathUrl(user.fatten()))) {
				iWork.loadImage(ImageUtils.getPathUrl(user.fatten()), imageView);
			} else {
				imageView.setImageResource(android.R.color.transparent);
			}

		}

		nameTextView.setText(conv.getName());
	}

	private void configureGroupRow(SkinnyGroupConversation conv, View convertView) {
		ImageView icon = (ImageView) convertView.findViewById(R.id.conv_new_icon);

		if (conv.getNewMessageCount() == null) {
			icon.setVisibility(View.GONE);
		} else {
			if (conv.getNewMessageCount() > 0) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(R.drawable.bluedot);
			} else {
				icon.setVisibility(View.GONE);
			}
		}


		TextView timeStamp = (TextView) convertView.findViewById(R.id.conv_timestamp);
		timeStamp.setText(HalloDataUtils.labelForDate(new Date(conv.getMostRecentActivityDate())));

		SkinnyGroup group = conv.getRecipient();
		TextView nameView = (TextView) convertView.findViewById(R.id.group_name);
		ViewGroup iconsGroup = (ViewGroup) convertView.findViewById(R.id.group_member_icons);

		List<Long> members = group.getMemberIds();
		String name = group.getName();
		int memberCount = members.size();

		nameView.setText(name);
		
		// Same rule as for one-to-one rows: pending errors for this group replace the unread dot
		// with the try-again icon.
		if (ConversationsListActivity.groupErrors.containsKey(group.getId())) {
			if (ConversationsListActivity.groupErrors.get(group.getId()).size() > 0) {
				icon.setImageResource(R.drawable.icon_tryagain);
				icon.setVisibility(View.VISIBLE);
			}
		}

		Resources res = context.getResources();
		Drawable[] drawables = nameView.getCompoundDrawables();

		// Index 2 of getCompoundDrawables is the right-hand drawable. A row bound before already
		// has the member-count TextDrawable there, so only its text changes. Example: a 5-member
		// group shows "(5)".
		if (drawables[2] == null) {
			Drawable groupIcon = res.getDrawable(R.drawable.groupicon);
			TextDrawable numberText = new TextDrawable(nameView);
			numberText.setText(String.format("(%d)", memberCount));
			nameView.setCompoundDrawablesWithIntrinsicBounds(groupIcon, null, numberText, null);
		} else {
			TextDrawable numberText = (TextDrawable) drawables[2];
			numberText.setText(String.format("(%d)", memberCount));
		}

		// Only the first min(memberCount, max_displayed_members) member ids get an icon. Existing
		// child ImageViews are reused, and a new one is appended when i reaches the current child
		// count.
		int maxMembers = res.getInteger(R.integer.max_displayed_members);
		int maxCount = Math.min(memberCount, maxMembers);
		for (int i = 0; i < maxCount; i++) {
			ImageView imageView;

			// If we don't already have an ImageView for this member
			if (i == iconsGroup.getChildCount()) {
				imageView = new ImageView(context);
				imageView.setAdjustViewBounds(true);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.rightMargin = res.getDimensionPixelOffset(R.dimen.conv_group_member_icons_margin);
				iconsGroup.addView(imageView, params);
			} else {
				imageView = (ImageView) iconsGroup.getChildAt(i);
			}

			SkinnyUser user = new SkinnyUser(members.get(i));

			if (!paused) {
				iWork.loadImage(ImageUtils.getPathUrl(user.fatten()), imageView);
			} else {
				if (iWork.hasKey(ImageUtils.getPathUrl(user.fatten()))) {
					iWork.loadImage(ImageUtils.getPathUrl(user.fatten()), imageView);
				} else {
					imageView.setImageResource(android.R.color.transparent);
				}

			}
		}

		// Remove all remaining children we don't need
		int childrenToRemove = iconsGroup.getChildCount() - memberCount;
		// Example: a recycled row with 4 icons bound to a 3-member group removes 1 view starting
		// at index 3. When the members outnumber the icons, the difference is zero or negative and
		// nothing is removed.
		if (childrenToRemove > 0) {
			iconsGroup.removeViews(memberCount, childrenToRemove);
		}
	}

	/**
	 * Builds the profile-picture address from the contact's screen name and loads it under the
	 * same paused rule as the other rows.
	 */
	private void loadTwitterPhoto(ImageView v, Contact c) {
		String address = "https://api.twitter.com/1/users/profile_image?screen_name=" + c.getTwitterScreenName() + "&size=normal";

		if (!paused) {
			iWork.loadImage(address, v);
		} else {
			if (iWork.hasKey(address)) {
				iWork.loadImage(address, v);
			} else {
				v.setImageResource(android.R.color.transparent);
			}

		}
	}

	/**
	 * Builds the picture address from the contact's Facebook id and loads it under the same paused
	 * rule.
	 */
	private void loadFacebookPhoto(ImageView v, Contact c) {
		String address = "http://graph.facebook.com/" + c.getFacebookId() + "/picture?type=square";

		if (!paused) {
			iWork.loadImage(address, v);
		} else {
			if (iWork.hasKey(address)) {
				iWork.loadImage(address, v);
			} else {
				v.setImageResource(android.R.color.transparent);
			}

		}
	}

	private void reduceAdapter() {

		// Every list and the hidden keys are copied on the calling thread, so the worker thread
		// only reads its own snapshots and never the fields the UI changes.
		final ArrayList<SkinnyConversation> fullListCopy = new ArrayList<SkinnyConversation>(viewedList);
		final ArrayList<User> halloListCopy = new ArrayList<User>(halloList);
		final ArrayList<Contact> localListCopy = new ArrayList<Contact>(localList);
		final ArrayList<User> hiddenListCopy = new ArrayList<User>(hiddenList);
		final HashSet<String> hiddenSuggestedKeys = new HashSet<String>();
		for (Map.Entry<String, ?> entry : hiddenSuggested.entrySet()) {
			hiddenSuggestedKeys.add(entry.getKey());
		}
		// Each pass takes a new generation number before starting its worker thread.
		final int generation = reduceGeneration.incrementAndGet();

		new Thread("reduce-adapter-thread") {

			@Override
			public void run() {
				HashSet<String> conversationNameSet = new HashSet<String>();

				// Names of existing one-to-one conversations and of hidden users form the
				// exclusion set. A conversation whose name cannot be read is skipped after
				// printing the exception.
				for (SkinnyConversation conversation : fullListCopy) {
					if (conversation instanceof SkinnyOneToOneConversation) {

						try {
							String fullNameKey = ((SkinnyOneToOneConversation) conversation).getName().toUpperCase();
							conversationNameSet.add(fullNameKey);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				for (User u : hiddenListCopy) {
					conversationNameSet.add(u.getDisplayedName().toUpperCase());
				}

				HashSet<String> halloUsersNameSet = new HashSet<String>();
				final ArrayList<User> filteredHalloList = new ArrayList<User>();

				for (User halloUser : halloListCopy) {
					try {

						String fullNameKey = halloUser.getDisplayedName().toUpperCase();

						// Example: a conversation named "Ann Lee" drops a user shown as "ann lee",
						// since both become "ANN LEE". Names in the persisted hidden list are
						// dropped the same way.
						if (conversationNameSet.contains(fullNameKey) || hiddenSuggestedKeys.contains(fullNameKey)) {
							// Don't add this user to the list
						} else {
							halloUsersNameSet.add(fullNameKey);
							filteredHalloList.add(halloUser);
						}
					} catch (Exception ex) {
						// Skip this user
						ex.printStackTrace();
					}
				}

				HashSet<String> localListNameSet = new HashSet<String>();
				final ArrayList<Contact> filteredLocalList = new ArrayList<Contact>();
				for (Contact contact : localListCopy) {
					try {

						String fullNameKey = contact.getName().toUpperCase();

						// A contact is also dropped when a kept user or an earlier contact has the
						// same upper-cased name, so only the first contact with a given name
						// survives. A contact whose name throws is skipped silently.
						if (conversationNameSet.contains(fullNameKey) || halloUsersNameSet.contains(fullNameKey)
								|| localListNameSet.contains(fullNameKey) || hiddenSuggestedKeys.contains(fullNameKey)) {
							// Don't add this contact to the list
						} else {
							filteredLocalList.add(contact);
							localListNameSet.add(fullNameKey);
						}
					} catch (Exception e) {
						// Skip this contact
					}
				}

				// The kept contacts are ordered by name, ignoring case; users keep their incoming
				// order.
				Collections.sort(filteredLocalList, new Comparator<Contact>() {

					@Override
					public int compare(Contact c1, Contact c2) {
						return c1.getName().compareToIgnoreCase(c2.getName());
					}
				});

				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						// Only the latest pass writes back. If another reduceAdapter started after
						// this one, its generation is higher and this result is discarded.
						// viewedList is never changed by the write-back.
						if (generation != reduceGeneration.get()) {
							return;
						}
						halloList.clear();
						halloList.addAll(filteredHalloList);

						localList.clear();
						localList.addAll(filteredLocalList);
						
						notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	public List<SkinnyConversation> getConversations() {
		return viewedList;
	}

	/**
	 * Set the conversations to show.
	 * 
	 * @param conversations
	 *            List of SkinnyConversations to show in the list.
	 */
	public void setConversations(boolean enable_show, List<SkinnyConversation> conversations) {

		// reduceAdapter snapshots this list immediately. The refresh is posted to the main looper,
		// so it runs on the UI thread.
		viewedList = conversations;
		reduceAdapter();
		enableList = enable_show;

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});

	}

	/**
	 * Set the conversations to show.
	 * 
	 * @param conversations
	 *            List of SkinnyConversations to show in the list.
	 */
	public void setConversations(List<SkinnyConversation> conversations) {

		// Same as the two-argument form, but enableList keeps its current value, so rows stay
		// hidden until a call with true.
		viewedList = conversations;
		reduceAdapter();

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});

	}

	private static class ViewHolder {
		public TextView nameTextView;
		public ImageView imageView;
		public TextView timestampView;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Affects only later binds; rows already on screen keep their pictures until they are bound
	 * again.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
}
