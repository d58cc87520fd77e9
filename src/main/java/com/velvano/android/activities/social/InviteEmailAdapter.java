/*
 * Renders one mixed list in which Contact items become rows with a name, an email address and an
 * invite button, and every other item becomes an alphabet header. addContacts and addContact
 * append items and refresh the list. Tapping invite first records an "invite_friends" event in
 * Mixpanel and flushes it. It then opens a chooser with an email already filled in with the
 * contact's address, a subject and a body.
 */
package com.velvano.android.activities.social;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.Contact;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteEmailAdapter extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Holds contacts and header entries in one list, in display order; the element type is Object
     * because both kinds share it.
     */
    protected List<Object> contacts;
    protected MPMetrics mpMetrics;

    public InviteEmailAdapter(Context c) {
        context = c;
        inflater = LayoutInflater.from(context);
        contacts = new ArrayList<Object>();
        // The metrics instance is created with the token from Settings, and every invite click
        // sends its event through it.
        mpMetrics = MPMetrics.getInstance(c, Settings.getMixpanelApiToken());
    }

    public void addContacts(List<Object> data) {
        contacts.addAll(data);
        notifyDataSetChanged();
    }

    public void addContact(Object data) {
        contacts.add(data);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts, so the ListView only hands getView a recycled view of the same type as
        // the item.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Contact is treated as a header, type 1, and is later cast to
        // AlphabetizedHeader.
        Object curr = getItem(position);
        if (curr instanceof Contact) {
            return 0;
        } else { // instanceof AlphabetizedHeader
            return 1;
        }
    }

    @Override
    public boolean isEmpty() {
        return contacts.isEmpty();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final View retval;

        // A new row inflates the layout for its type and caches its child views in a ViewHolder
        // stored as the tag. A recycled row reuses that holder, which is only correct because the
        // type methods keep contact rows and header rows apart.
        if (convertView == null) {
            holder = new ViewHolder();
            if (getItemViewType(position) == 0) {
                convertView = inflater.inflate(R.layout.sms_invite_row, null);

                holder.inviteButton = (Button) convertView.findViewById(R.id.sms_invite_button);
                holder.invitedButton = (Button) convertView.findViewById(R.id.sms_invited_button);
                holder.name = (TextView) convertView.findViewById(R.id.sms_name);
                holder.email = (TextView) convertView.findViewById(R.id.sms_number);
            } else {
                convertView = inflater.inflate(R.layout.contacts_row_header, null);
                holder.name = (TextView) convertView.findViewById(R.id.contacts_header_text);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        retval = convertView;

        if (getItemViewType(position) == 0) {
            holder.name.setText(((Contact) getItem(position)).getName());
            holder.email.setText(((Contact) getItem(position)).getEmail().getAddress());

            // A fresh listener is set on every bind and replaces the previous item's listener on a
            // recycled row. The final position makes a click act on the item bound now.
            holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject props = new JSONObject();
                        props.put("invite_type", "email");
                        mpMetrics.track("invite_friends", props);
                        // flushAll sends the queued event right away, before the chooser is
                        // started.
                        mpMetrics.flushAll();

                        final Intent emailIntent = new Intent(
                                android.content.Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_EMAIL,
                                new String[]{((Contact) getItem(position)).getEmail().getAddress()});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                "Check Out Hallo");
                        emailIntent.putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                "Hallo,\n\n " +
                                        "I'm using hallo to send voice messages to friends and to post voice messages to Facebook and Twitter. " +
                                        "It's an awesome and easy way to keep in touch and is available for free on iPhone and Android.\n\n" +
                                        "Download hallo here: http://invite.example/join");
                        // If no app can handle the intent, ActivityNotFoundException is caught and
                        // ignored, so the tap does nothing visible.
                        context.startActivity(Intent.createChooser(emailIntent,
                                "Send mail..."));
                    } catch (ActivityNotFoundException e) {
                        // i.e the device does not have any email client
                    } catch (JSONException e) {
                    }

                }

            });
        } else {
            // Header rows show only the header's letter; they have no buttons.
            holder.name.setText(((HalloAddressBookContactsSource.AlphabetizedHeader) getItem(position)).letter);
        }

        return retval;
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the list position as the id, so ids are stable only while the list is appended to.
        return position;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    static class ViewHolder {
        Button inviteButton;
        Button invitedButton;
        TextView name;
        TextView email;

    }
}
