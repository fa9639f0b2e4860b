package com.JalleNia.ahkamnew;

final class Audioplayer_1614085008_490f70e1cc$18
    implements Runnable
{

    Audioplayer_1614085008_490f70e1cc$18(Audioplayer_1614085008_490f70e1cc audioplayer_1614085008_490f70e1cc, AudioItem audioitem)
    {
	this$0 = audioplayer_1614085008_490f70e1cc;
	val$item = audioitem;
    }

    @Override
    public final void run()
    {
	// Same as the track-info callback but with no track info, so all fields except title and
	// description are emptied. Here access$4700 runs before the fields are set.
	this$0.removeDialog(3);
	Audioplayer_1614085008_490f70e1cc.access$4500(this$0);
	Audioplayer_1614085008_490f70e1cc.access$4700(this$0);
	this$0.infoTitle = val$item.title;
	this$0.infoArtist = "";
	this$0.infoAlbum = "";
	this$0.infoGenre = "";
	this$0.infoComment = "";
	this$0.infoDescription = val$item.description;
	Audioplayer_1614085008_490f70e1cc.access$4300(this$0);
	this$0.showTrackInfo = true;
	this$0.showDialog(2);
    }

    final Audioplayer_1614085008_490f70e1cc this$0;
    final AudioItem val$item;
}
