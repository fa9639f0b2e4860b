package com.JalleNia.ahkamnew;

final class Audioplayer_1614085008_490f70e1cc$17 implements InfoCallback
{
    final Audioplayer_1614085008_490f70e1cc this$0;
    final AudioItem val$item;

    Audioplayer_1614085008_490f70e1cc$17(Audioplayer_1614085008_490f70e1cc audioplayer_1614085008_490f70e1cc, AudioItem audioitem)
    {
	this$0 = audioplayer_1614085008_490f70e1cc;
	val$item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
	// Dialog 3 is closed before dialog 2 is shown with the track info.
	this$0.removeDialog(3);
	Audioplayer_1614085008_490f70e1cc.access$4500(this$0);
	this$0.infoTitle = val$item.title;
	// With null track info, artist, album and genre become empty strings instead of null.
	if(trackinfo != null)
	{
	    this$0.infoArtist = trackinfo.artist;
	    this$0.infoAlbum = trackinfo.album;
	    this$0.infoGenre = trackinfo.genre;
	} else
	{
	    this$0.infoArtist = "";
	    this$0.infoAlbum = "";
	    this$0.infoGenre = "";
	}
	// The comment is always cleared, and title and description always come from the item, not the
	// track info.
	this$0.infoComment = "";
	this$0.infoDescription = val$item.description;
	Audioplayer_1614085008_490f70e1cc.access$4300(this$0);
	this$0.showTrackInfo = true;
	Audioplayer_1614085008_490f70e1cc.access$4700(this$0);
	this$0.showDialog(2);
    }
}
