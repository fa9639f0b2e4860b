package com.JalleNia.ahkamnew;

final class Audioplayer_1614085008_490f70e1cc$16 implements TrackResultFetcher.ResultListener
{
    final Audioplayer_1614085008_490f70e1cc this$0;
    final AudioItem val$item;

    Audioplayer_1614085008_490f70e1cc$16(Audioplayer_1614085008_490f70e1cc audioplayer_1614085008_490f70e1cc, AudioItem audioitem)
    {
	this$0 = audioplayer_1614085008_490f70e1cc;
	val$item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
	// Passes the result on to the outer activity together with the item captured at creation.
	Audioplayer_1614085008_490f70e1cc.access$2900(this$0, val$item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
	// Only codes -3 and -1 keep the message; all other codes are ignored.
	if(i == -3 || i == -1)
	    this$0.errorMessage = s;
    }

    }
