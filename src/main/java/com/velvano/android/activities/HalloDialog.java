/*
 * Chooser dialog whose three buttons each start a message-creation activity (personal, group or
 * world) on the owning Activity, then dismiss at once. Opening and closing play as layout
 * animations on the send_dialog_layout group. onStart staggers a spring-up over its children.
 * cancel plays a reversed spring-down and sets isCancelling. onAnimationEnd, registered in
 * onCreate as the group's layout animation listener, then does the real dismiss.
 */
package com.velvano.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;

import com.velvano.android.R;
import com.velvano.android.activities.group.GroupCreationActivity;
import com.velvano.android.activities.onetoone.OneToOneMessageCreation;
import com.velvano.android.activities.world.WorldMessageCreationActivity;

public class HalloDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener,
		Animation.AnimationListener {
	/**
	 * True from when cancel starts the spring-down until that animation ends. It stops repeated
	 * cancels from restarting the animation and tells onAnimationEnd whether to dismiss.
	 */
	private boolean isCancelling;
	private Button personalButton;
	private Button groupButton;
	private Button worldButton;
	private Activity context;
	private ViewGroup group;
	
	public HalloDialog(final Activity c) {
		super(c, R.style.Theme_Send_Dialog);
		this.context = c;
		isCancelling = false;
		setOnDismissListener(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_dialog);
		group = (ViewGroup) findViewById(R.id.send_dialog_layout);
		personalButton = (Button) findViewById(R.id.send_dialog_personal_button);
		groupButton = (Button) findViewById(R.id.send_dialog_group_button);
		worldButton = (Button) findViewById(R.id.send_dialog_world_button);
		group.setLayoutAnimationListener(this);
		
		personalButton.setOnClickListener(this);
		groupButton.setOnClickListener(this);
		worldButton.setOnClickListener(this);
		
		// Taps on these two views, like any view other than the three buttons, fall to the else
		// branch of onClick and cancel the dialog with the closing animation.
		findViewById(R.id.send_dialog_view1).setOnClickListener(this);
		findViewById(R.id.send_dialog_view2).setOnClickListener(this);
	}
	
	@Override
	public void onStart() {
        ViewGroup group = (ViewGroup) findViewById(R.id.send_dialog_layout);
        
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.spring_up_anim);
        anim.setFillAfter(true);
        // With a delay of 0.2, each child starts a fifth of the animation's duration after the
        // previous one, so the buttons rise one after another. Fill-after keeps them at their end
        // position.
        LayoutAnimationController controller = new LayoutAnimationController(anim, 0.2f);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        group.setLayoutAnimation(controller);
        group.invalidate();
	}

	@Override
	public void onClick(final View v) {
		// Button choices call dismiss directly, so the spring-down animation is skipped for them.
		if (v == personalButton) {
			final Intent intent = new Intent(context, OneToOneMessageCreation.class);
			context.startActivity(intent);
			dismiss();
		} else if (v == groupButton) {
			final Intent intent = new Intent(context, GroupCreationActivity.class);
			context.startActivity(intent);
			dismiss();
		} else if (v == worldButton) {
			final Intent intent = new Intent(context, WorldMessageCreationActivity.class);
			context.startActivity(intent);
			dismiss();
		} else {
			cancel();
		}
	}
	
	@Override
	public void onDismiss(final DialogInterface dialog) {
	}
	
	// Need to override cancel here to trigger the spring down animation
	@Override
	public void cancel() {
		if (!isCancelling) {
			isCancelling = true;
	        Animation anim = AnimationUtils.loadAnimation(context, R.anim.spring_down_anim);
	        anim.setFillAfter(true);
	        LayoutAnimationController controller = new LayoutAnimationController(anim, 0.2f);
	        // Reverse order animates the last child first, so closing runs the opening sequence
	        // backwards.
	        controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
	        group.setLayoutAnimation(controller);
	        group.invalidate();
		}
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		// This listener also fires when the opening spring-up ends. isCancelling is false then, so
		// only the closing animation leads to dismiss, and the flag is reset either way.
		if (isCancelling) {
			dismiss();
		}
		isCancelling = false;
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
	}

	@Override
	public void onAnimationStart(final Animation animation) {
	}

}
