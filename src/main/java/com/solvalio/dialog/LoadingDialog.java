/*
 * Shows a translucent, title-less dialog whose ivLoading background frame animation starts once
 * the view has been laid out.
 */
package com.solvalio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.solvalio.app.R;

public class LoadingDialog extends Dialog
{
	AnimationDrawable frameAnimation;

	public LoadingDialog(Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.dialog_loading);

		ImageView ivLoading = (ImageView) findViewById(R.id.ivLoading);
		frameAnimation = (AnimationDrawable) ivLoading.getBackground();

		// Posting defers start until the view is attached; the cast above requires the layout to
		// give ivLoading an AnimationDrawable background.
		ivLoading.post(new Runnable()
		{
			@Override
			public void run()
			{
				frameAnimation.start();
			}
		});

	}

}
