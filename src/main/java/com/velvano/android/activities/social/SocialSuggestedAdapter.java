/*
 * Adapter for suggested social connections. Each row shows an avatar, a name and either an
 * add-friend or a pending button chosen by connection status. RoboGuice injects its collaborators,
 * including the initial list; the mutators change the list and notify the view. Clicks open
 * dialogs that send, explain or approve friend requests, and approval opens a conversation. An
 * optional ViewSwitcher is advanced when a loaded batch leaves the list empty.
 */
package com.velvano.android.activities.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.activities.fragment.ConnectPendingDialog;
import com.velvano.android.activities.fragment.ConnectRequestDialog;
import com.velvano.android.activities.onetoone.OneToOneConversationActivity;
import com.velvano.android.cache.HalloImagePeon;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUserConnectionsSource;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.ConnectionRequestMode;
import com.velvano.entity.Conversation;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.SocialConnection;
import com.velvano.entity.User;

import java.util.List;

public class SocialSuggestedAdapter extends BaseAdapter {

	@Inject
	private LayoutInflater inflater;

	@Inject
	private HalloImagePeon iWork;

	@Inject
	private FragmentManager fragmentManager;
	
	@Inject
	private Context context;
	
	/**
	 * The injected list instance is kept for the adapter's life; setConnections appends to it
	 * rather than replacing it.
	 */
	@Inject
	private List<SocialConnection> connections;
	
	/**
	 * Not injected; set through setSwitcher and may stay null, which setConnections tolerates.
	 */
	private ViewSwitcher switcher;
	
	@Inject
	public SocialSuggestedAdapter() {
	}
	
	/**
	 * The emptiness check runs after appending, so showNext fires only when both the old and new
	 * lists are empty; two empty calls on a two-child switcher flip to the second child and back,
	 * since showNext wraps around.
	 */
	public void setConnections(List<SocialConnection> connections) {
		this.connections.addAll(connections);
		if(this.connections.isEmpty() && switcher!=null ) {
			switcher.showNext();
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Removes the first element equal to the argument by SocialConnection.equals, and leaves the
	 * switcher as it is even if the list becomes empty.
	 */
	public void removeConnection(SocialConnection connection) {
		this.connections.remove(connection);
		notifyDataSetChanged();
	}
	
	public void addConnection(SocialConnection connection) {
		this.connections.add(connection);
		notifyDataSetChanged();
	}
	
	/**
	 * Clears the rows but leaves the switcher on whichever child it shows.
	 */
	public void reset() {  
		this.connections.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEmpty() {
		return connections.isEmpty();
	}

	@Override
	public int getCount() {
		return connections.size();
	}

	@Override
	public SocialConnection getItem(int position) {
		return connections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	public ViewSwitcher getSwitcher() {
		return switcher;
	}

	public void setSwitcher(ViewSwitcher switcher) {
		this.switcher = switcher;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Fetched before binding and captured as final, so every listener below acts on this row's
		// connection.
		final SocialConnection connection = getItem(position);
		ViewHolder holder;
		if(convertView ==null) {
			convertView = inflater.inflate(R.layout.invite_suggested_row, null);
			holder = new ViewHolder();
            holder.userImage = (ImageView)convertView.findViewById(R.id.invite_user_image);
            holder.userName = (TextView)convertView.findViewById(R.id.invite_user_name);
            holder.pendingButton = (Button)convertView.findViewById(R.id.invite_suggested_pending_button);
            holder.addFriendButton= (Button)convertView.findViewById(R.id.invite_suggested_add_button);
            convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		// The image loader is given the target view and fills it itself, so a recycled row is
		// rebound on each call.
		iWork.loadImage(ImageUtils.getPathUrl(connection.getContact()), holder.userImage);
		holder.userName.setText(connection.getContact().getDisplayedName());
		
		// The status must be non-null, because switching on a null enum throws
		// NullPointerException.
		switch(connection.getContact().getConnectionStatus()) {
		
		case NOT_CONNECTED:
			// Each case sets both buttons' visibility and both listeners, clearing the unused one,
			// because recycled rows carry the previous connection's state.
			holder.pendingButton.setVisibility(View.INVISIBLE);
			holder.addFriendButton.setVisibility(View.VISIBLE);
			holder.pendingButton.setOnClickListener(null);
			holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConnectionRequestMode mode = connection.getContact().getConnectionRequestMode();
					// PUBLIC users get a plain confirm alert that sends straight away; any other
					// mode opens ConnectRequestDialog for the contact.
					if(mode == ConnectionRequestMode.PUBLIC) {
						new AlertDialog.Builder(context)
						.setMessage("Send this user a friend request?")
						.setPositiveButton("Send", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
						    	makeCall(connection.getContact()); 
						    }
						}).setNegativeButton("Cancel", null).show();
					}
					else {
						ConnectRequestDialog.createInstance(connection.getContact())
						.show(fragmentManager, "dialog");
					}
				}
			});
			break;
		case WAITING_FOR_APPROVAL:
			holder.pendingButton.setVisibility(View.VISIBLE);
			holder.addFriendButton.setVisibility(View.INVISIBLE);
			// An outgoing request is pending, so the only action is a dialog about the pending
			// request.
			holder.pendingButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new ConnectPendingDialog().show(fragmentManager, "dialog");
				}
			});
			holder.addFriendButton.setOnClickListener(null);
			break;
		case WAITING_FOR_YOUR_APPROVAL:
			holder.pendingButton.setVisibility(View.VISIBLE);
			holder.addFriendButton.setVisibility(View.INVISIBLE);
			holder.pendingButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(context)
					.setTitle("Friend request exists")
					.setMessage("This user has already sent you a friend request. Do you want to approve?")
					.setPositiveButton("Approve", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	// On success a conversation is opened with the contact as recipient; a
					    	// failed approval shows nothing, and Ignore only closes the alert.
					    	HalloUserConnectionsSource source = new HalloUserConnectionsSource(
									HalloClientSession.currentSession(),
									context);
					    	source.approveConnectionRequest(connection.getContact(), new HalloClientCallback() {
								
								@Override
								protected void completed(boolean success, Object data, Throwable ex) {
									if(success) {
										Conversation<User> c = new OneToOneConversation(); 
										c.setRecipient(connection.getContact());
										Bundle b = new Bundle();
										b.putParcelable("conversation",  c);
										
										Intent intent = new Intent(context, OneToOneConversationActivity.class);
										intent.putExtras(b);
										context.startActivity(intent);
									}
								}
							});
					    	
					    }
					}).setNegativeButton("Ignore", null).show();
				}
			});
			holder.addFriendButton.setOnClickListener(null);
			break;
		default:
			break;
		}

		return convertView;
	}
	
	/**
	 * Sends the request with null number and null message. Results are shown as AlertDialogs built
	 * on the injected context, which therefore must be an Activity for the dialog window to show.
	 */
	private void makeCall(User user) {
		HalloUserConnectionsSource source = new HalloUserConnectionsSource(HalloClientSession.currentSession(), context);
		source.makeConnectionRequest(user, null, null, new HalloClientCallback() {
			
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if(success) {
					new AlertDialog.Builder(context)
							.setTitle("Friend Request - Sent")
							.setMessage("Your friend request has been sent for approval.")
							.setPositiveButton("OK", null).show();
				}
				else {
					new AlertDialog.Builder(context)
							.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Friend Request - Error")
							.setMessage("There was an error sending your request. Please try again.")
							.setNegativeButton("Ok", null).show();
				}
				
			}
		});
	}
	
	/**
	 * Row view cache attached as the row's tag so getView skips repeated findViewById calls.
	 */
	public static class ViewHolder {
        ImageView userImage;
        TextView userName;
        Button pendingButton;
        Button addFriendButton;
    }
}
