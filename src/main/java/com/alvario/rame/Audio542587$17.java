package com.alvario.rame;

final class Audio542587$17 implements TrackDetailsCallback {
    final Audio542587 this$0;
    final AudioItem val$item;

    Audio542587$17(Audio542587 audio542587, AudioItem audioitem) {
        this$0 = audio542587;
        val$item = audioitem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackdetails) {
        this$0.removeDialog(3);
        Audio542587.access$5300(this$0);
        this$0.trackInfoTitleText = val$item.title;
        if(trackdetails != null) {
            this$0.trackInfoArtistText = trackdetails.artist;
            this$0.trackInfoAlbumText = trackdetails.album;
            this$0.trackInfoYearText = trackdetails.year;
        } else {
            this$0.trackInfoArtistText = "";
            this$0.trackInfoAlbumText = "";
            this$0.trackInfoYearText = "";
        }
        this$0.trackInfoShoutcastText = "";
        this$0.trackInfoDescriptionText = val$item.description;
        Audio542587.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio542587.access$5500(this$0);
        this$0.showDialog(2);
    }
}
