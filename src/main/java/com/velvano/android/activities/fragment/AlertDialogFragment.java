/*
 * Builds an AlertDialog from settings kept in fields, given either as resource ids or as literal
 * strings, plus click listeners for up to three buttons. The static factories fill those fields
 * through the setters, and onCreateDialog reads them when the dialog is built, so setters must be
 * called before the dialog is shown. An id of 0 or a null string means that part is left out of
 * the dialog.
 */
package com.velvano.android.activities.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import roboguice.fragment.RoboDialogFragment;

public class AlertDialogFragment extends RoboDialogFragment {
	
	/**
	 * Resource-id form with positive and negative buttons; the neutral button stays off because
	 * its id keeps its default 0.
	 */
	public static AlertDialogFragment newInstance(int titleId, int messageId, int positiveButtonMessageId, int negativeButtonMessageId, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener)
	{
		AlertDialogFragment frag = new AlertDialogFragment();
		frag.setTitleId(titleId);
		frag.setMessageId(messageId);
		frag.setPositiveButtonMessageId(positiveButtonMessageId);
		frag.setPositiveButtonListener(positiveButtonListener);
		frag.setNegativeButtonMessageId(negativeButtonMessageId);
		frag.setNegativeButtonListener(negativeButtonListener);
		
		return frag;
	}
	
	/**
	 * Single-button form: only the neutral button is set, so the dialog shows one button with the
	 * given listener.
	 */
	public static AlertDialogFragment newInstance(int titleId, int messageId, int neutralButtonMessageId, DialogInterface.OnClickListener neutralButtonListener)
	{
		AlertDialogFragment frag = new AlertDialogFragment();
		frag.setTitleId(titleId);
		frag.setMessageId(messageId);
		frag.setNeutralButtonMessageId(neutralButtonMessageId);
		frag.setNeutralButtonListener(neutralButtonListener);
		
		return frag;
	}
	
	/**
	 * String form; a null argument leaves that part out of the dialog. There is no neutral button
	 * in this form.
	 */
	public static AlertDialogFragment newInstance(String title, String message, String positiveButtonLabel, String negativeButtonLabel, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener)
	{
		AlertDialogFragment frag = new AlertDialogFragment();
		frag.setTitle(title);
		frag.setMessage(message);
		frag.setPositiveButtonLabel(positiveButtonLabel);
		frag.setNegativeButtonLabel(negativeButtonLabel);
		frag.setPositiveButtonListener(positiveButtonListener);
		frag.setNegativeButtonListener(negativeButtonListener);
		
		return frag;
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Climbs the parent chain while the activity is embedded as a child, so the builder gets
		// the top-level activity as its context. Example: a child activity hosted in a parent
		// activity yields the parent, and a plain activity yields itself.
		Activity context = getActivity();
		boolean done = false;
		while(!done)
		{
			if (context.isChild())
				context = context.getParent();
			else
				done = true;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// Ids are applied only when positive, so the default 0 skips that part.
		if (titleId > 0)
		{
			alertDialogBuilder.setTitle(titleId);
		}
		if (messageId > 0)
		{
			alertDialogBuilder.setMessage(messageId);
		}
		if (positiveButtonMessageId > 0)
		{
			alertDialogBuilder.setPositiveButton(positiveButtonMessageId, positiveButtonListener);
		}
		if (neutralButtonMessageId > 0)
		{
			alertDialogBuilder.setNeutralButton(neutralButtonMessageId, neutralButtonListener);
		}
		if (negativeButtonMessageId > 0)
		{
			alertDialogBuilder.setNegativeButton(negativeButtonMessageId, negativeButtonListener);
		}
		// Strings are applied after the ids, so when both forms are set the later builder call
		// wins: a titleId plus a non-null title shows the title string. The same holds for the
		// message and for the positive and negative buttons.
		if (title != null)
		{
			alertDialogBuilder.setTitle(title);
		}
		if (message != null)
		{
			alertDialogBuilder.setMessage(message);
		}
		if (positiveButtonLabel != null)
		{
			alertDialogBuilder.setPositiveButton(positiveButtonLabel, positiveButtonListener);
		}
		if (negativeButtonLabel != null)
		{
			alertDialogBuilder.setNegativeButton(negativeButtonLabel, negativeButtonListener);
		}
		
		
		return alertDialogBuilder.create();
	}

	public int getTitleId() {
		return titleId;
	}

	public void setTitleId(int titleId) {
		this.titleId = titleId;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public int getPositiveButtonMessageId() {
		return positiveButtonMessageId;
	}

	public void setPositiveButtonMessageId(int positiveButtonMessageId) {
		this.positiveButtonMessageId = positiveButtonMessageId;
	}

	public int getNegativeButtonMessageId() {
		return negativeButtonMessageId;
	}

	public void setNegativeButtonMessageId(int negativeButtonMessageId) {
		this.negativeButtonMessageId = negativeButtonMessageId;
	}

	public DialogInterface.OnClickListener getPositiveButtonListener() {
		return positiveButtonListener;
	}

	public void setPositiveButtonListener(
			DialogInterface.OnClickListener positiveButtonListener) {
		this.positiveButtonListener = positiveButtonListener;
	}

	public DialogInterface.OnClickListener getNegativeButtonListener() {
		return negativeButtonListener;
	}

	public void setNegativeButtonListener(
			DialogInterface.OnClickListener negativeButtonListener) {
		this.negativeButtonListener = negativeButtonListener;
	}

	public int getNeutralButtonMessageId() {
		return neutralButtonMessageId;
	}

	public void setNeutralButtonMessageId(int neutralButtonMessageId) {
		this.neutralButtonMessageId = neutralButtonMessageId;
	}
	
	public DialogInterface.OnClickListener getNeutralButtonListener() {
		return neutralButtonListener;
	}

	public void setNeutralButtonListener(
			DialogInterface.OnClickListener neutralButtonListener) {
		this.neutralButtonListener = neutralButtonListener;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPositiveButtonLabel() {
		return positiveButtonLabel;
	}

	public void setPositiveButtonLabel(String positiveButtonLabel) {
		this.positiveButtonLabel = positiveButtonLabel;
	}

	public String getNegativeButtonLabel() {
		return negativeButtonLabel;
	}

	public void setNegativeButtonLabel(String negativeButtonLabel) {
		this.negativeButtonLabel = negativeButtonLabel;
	}

	/**
	 * State read by onCreateDialog; zero ids and null strings are the "not set" markers it checks.
	 */
	protected int titleId = 0;
	protected int messageId	= 0;
	protected int positiveButtonMessageId = 0;
	protected int negativeButtonMessageId = 0;
	protected int neutralButtonMessageId = 0;
	/**
	 * A null listener still shows its button; pressing it only closes the dialog.
	 */
	protected DialogInterface.OnClickListener positiveButtonListener = null;
	protected DialogInterface.OnClickListener negativeButtonListener = null;
	protected DialogInterface.OnClickListener neutralButtonListener = null;

	protected String title = null;
	protected String message = null;
	protected String positiveButtonLabel = null;
	protected String negativeButtonLabel = null;
	
}
