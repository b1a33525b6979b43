/*
 * Shows a translucent, title-less network-failure dialog that the user closes by tapping the
 * ivError image.
 */
package com.solvalio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.solvalio.app.R;

// 네트워크 연결실패 다이얼로그
public class NetworkErrorDialog extends Dialog
{
	public NetworkErrorDialog(Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.dialog_network_error);

		ImageView closeBtn = (ImageView) findViewById(R.id.ivError);
		// Tapping ivError only dismisses the dialog; back-press cancelling still follows the
		// Dialog defaults.
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

	}

}
