package com.JalleNia.ahkamnew;

import android.widget.Toast;

final class Audioplayer_1614085008_490f70e1cc$19
    implements Runnable
{

    Audioplayer_1614085008_490f70e1cc$19(Audioplayer_1614085008_490f70e1cc audioplayer_1614085008_490f70e1cc)
    {
	this$0 = audioplayer_1614085008_490f70e1cc;
    }

    @Override
    public final void run()
    {
	this$0.removeDialog(3);
	// Flag 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so the message is not shown behind it.
	Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1614085008_490f70e1cc this$0;
}
