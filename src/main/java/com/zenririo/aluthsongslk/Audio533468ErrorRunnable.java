/*
 * Closes dialog 3 on the owner, then shows a long toast with the unable_to_get_track_info message.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533468ErrorRunnable implements Runnable
{
	final Audio533468 owner;
	
	Audio533468ErrorRunnable(Audio533468 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
			.show();
	}
}
