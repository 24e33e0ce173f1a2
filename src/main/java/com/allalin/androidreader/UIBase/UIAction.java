/*
 * Carries out one reader action inside the constructor by branching on the action's widget type. A
 * tp link in the action's URL is tested first and, when detected, ends the dispatch. Movie and
 * sound actions look up their target by id in the media of the page, scrollable or state passed as
 * object; for the latter two, the current page is searched as well. They then drive the shared
 * static players in UIMovie and UISound. Slideshow actions look for a MultistateViewFlipper among
 * the interactive container's children, while page links, web links and web overlays go to the
 * activity or to a new overlay view.
 */
package com.allalin.androidreader.UIBase;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.webview.UIWeboverlay;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

import java.util.ArrayList;

public class UIAction {

    /** Performs the specified action */
    public UIAction( TwixlReaderAndroidActivity activity, Action action, Object object, int identifier ){
        TMLog.ed( UIAction.class , "doAction");

        // tpLinkDetect is called with the action's URL for every action, whatever its widget,
        // before any other branch is tried.
        if (TpLinkUtil.tpLinkDetect(activity, action.getUrl())) {
            TMLog.w(getClass(), "Special tp link detected : " + action.getUrl());
        }
        else if (action.getActionWidget().equals(Action.MOVIE) && object != null){

            // Runs for every movie option, pause and stop included, before the target movie is
            // looked up. An object of none of the three handled types still gets this call but
            // nothing else.
            activity.stopCurrentMedia();

            if(object instanceof Page){
                Page p  = (Page) object;
                ArrayList<Movie> movies = p.getMovies();
                if( movies.size() > 0 ){
                    checkForMovies(activity, action, movies, UIMovie.MovieLayoutType.VANILLA, identifier);
                }

            }else if(object instanceof Scrollable){
                Scrollable s    = (Scrollable) object;

                ArrayList<Movie> movies   = s.getMovies();
                if( movies.size() > 0 ){
                    this.checkForMovies(activity, action, movies, UIMovie.MovieLayoutType.SCROLLABLE, identifier);
                }

                // The current page's movies are also searched, still with the SCROLLABLE layout
                // type. Each non-empty list is passed to checkForMovies separately.
                Page p          = activity.getCurrentPageObject();
                movies          = p.getMovies();
                if( movies.size() > 0 ){
                    this.checkForMovies(activity, action, movies, UIMovie.MovieLayoutType.SCROLLABLE, identifier);
                }
            }else if(object instanceof State){
                State state   = (State) object;
                ArrayList<Movie> movies   = state.getMovies();
                if( movies.size() > 0 ){
                    this.checkForMovies(activity, action, movies, UIMovie.MovieLayoutType.MULTISTATE, identifier);
                }

                // As with scrollables, the current page is searched after the state, here keeping
                // the MULTISTATE layout type.
                Page p = activity.getCurrentPageObject();
                movies = p.getMovies();
                if( movies.size() > 0 ){
                    this.checkForMovies(activity, action, movies, UIMovie.MovieLayoutType.MULTISTATE, identifier);
                }

            }

        }else if(action.getActionWidget().equals(Action.SOUND)  && object != null){

            // Only a new sound stops what plays; pause, resume and stop act on the playing sound.
            if (action.getOption().equals(Sound.PLAY)) {
                activity.stopCurrentMedia();
            }

            // Sounds take no layout type, so the three object kinds differ only in which lists are
            // searched.
            if(object instanceof Page){
                Page p                  = (Page) object;
                ArrayList<Sound> sounds = p.getSounds();
                if( sounds.size() > 0 ){
                    this.checkForSounds(activity, action, sounds);
                }
            }else if(object instanceof Scrollable){
                Scrollable s            = (Scrollable) object;

                ArrayList<Sound> sounds = s.getSounds();
                if( sounds.size() > 0 ){
                    this.checkForSounds(activity, action, sounds);
                }

                Page p                  = activity.getCurrentPageObject();
                sounds                  = p.getSounds();
                if( sounds.size() > 0 ){
                    this.checkForSounds(activity, action, sounds);
                }
            }else if(object instanceof State){
                State state                  = (State) object;

                ArrayList<Sound> sounds = state.getSounds();
                if( sounds.size() > 0 ){
                    this.checkForSounds(activity, action, sounds);
                }

                Page p = activity.getCurrentPageObject();
                sounds = p.getSounds();
                if( sounds.size() > 0 ){
                    this.checkForSounds(activity, action, sounds);
                }

            }


        }else if(action.getActionWidget().equals(Action.SLIDESHOW)){

            // The object plays no part for slideshows and is not null-checked here; the target
            // comes from the slideshow id stored in the action.
            this.checkForSlideshows(activity, action);

        }else if(action.getActionWidget().equals(Action.PAGELINK)){
            activity.stopCurrentMedia();

            activity.checkForTpPagelink("tp-pagelink://" + action.getArticle() + "/" + action.getPage());

        }else if(action.getActionWidget().equals(Action.WEBLINK)){

            activity.doWeblink(action.getUrl());

        }else if(action.getActionWidget().equals(Action.WEBOVERLAY)){

            // The suffix test is case-sensitive, so a URL ending in ".PDF" takes the web overlay
            // branch. Only the PDF path has its spaces replaced by %20.
            if(action.getUrl().endsWith(".pdf")){
                PdfUtil.handlePdf(activity, action.getUrl().replace(" ", "%20"));
            }else{
                String newUrl = TMFile.getWebviewUrl(action.getUrl());

                // The dialog appears only when the rewritten URL needs a connection and none
                // exists; otherwise the overlay opens offline.
                if (activity.connectionNeededUrl(newUrl) && !Util.hasNetworkConnection(activity)) {
                    activity.showNoConnectionDialog();
                } else {
                    // The overlay is added to the first child of the current article's scroll
                    // view, which is cast to RelativeLayout, and is given that view's current
                    // scrollY.
                    ScrollView scrollview       = activity.getScrollView(ReaderApplication.currentArticle);
                    RelativeLayout layout       = (RelativeLayout) scrollview.getChildAt(0);
                    UIWeboverlay overlay     = new UIWeboverlay(activity, action, false, scrollview.getScrollY());
                    layout.addView(overlay);
                    Util.lockRotation(activity);
                }
            }

            // Sent for PDF and web overlays alike, including when the no-connection dialog was
            // shown, with the URL exactly as stored in the action.
            activity.sendMessageBack("assetLoad", action.getUrl());

        }
    }

    /**
     * There are two paths. When UIMovie's shared video view shows the action's movie (its tag
     * equals the id), pause, stop, resume and play act on UIMovie's static player. Otherwise only
     * PLAY does anything, creating the movie inline or fullscreen, and START is handled only for
     * the movie being shown.
     */
    private void checkForMovies(TwixlReaderAndroidActivity activity, Action action, ArrayList<Movie> movies, UIMovie.MovieLayoutType layoutType, int identifier) {

        TMLog.ed( UIAction.class , "checkForMovies");

        // The id is cast to int before becoming a string, so it compares with the video view's tag
        // in a form like "12".
        String movieid          = ""+(int)action.getMovie();

        // With no video view, or with a different movie shown, control falls to the else branch,
        // where PAUSE, STOP and RESUME are ignored.
        if( UIMovie.videoview != null && movieid.equals(UIMovie.videoview.getTag().toString()) ) {
            /* The action is for the movie currently shown */
            if (action.getOption().equals(Movie.PAUSE)) {
                UIMovie.mMediaPlayer.pause();
            }

            if(action.getOption().equals(Movie.STOP)) {

                /* Not returning to the poster frame: simply stop and rewind the video */
                if (!UIMovie.currentMovie.isReturnToPosterFrame()) {
                    UIMovie.mMediaPlayer.pause();
                    UIMovie.mMediaPlayer.seekTo(0);
                }

                /* Returning to the poster frame: remove the moviecontainer */
                else {

                    // After currentMovie is replaced by an empty Movie and videoview is cleared, a
                    // later action for this id takes the not-shown branch.
                    UIMovie.currentMovie = new Movie();
                    // The container is removed through the video view's grandparent. Any exception
                    // there is only logged, and videoview is still cleared below.
                    try {

                        ((RelativeLayout)UIMovie.videoview.getParent().getParent()).removeView(UIMovie.globalmoviecontainer);

                    }catch (Exception e){
                        TMLog.e(getClass(),e);
                    }

                    UIMovie.videoview   = null;

                }

            }
            if (action.getOption().equals(Movie.RESUME)) {
                UIMovie.mMediaPlayer.start();
            }

            // The movie is recreated in the layout with createMovie; isPlayFullscreen is not
            // consulted on this path.
            if (action.getOption().equals(Movie.PLAY) || action.getOption().equals(Movie.START)) {
                // currentMovie is reset once, before the movie of the action is created.
                UIMovie.currentMovie    = new Movie();
                for(int i=0;i<movies.size();i++){
                    Movie mcheck = movies.get(i);

                    // Ids are compared with ==, and every movie in the list with a matching id is
                    // created, not only the first.
                    if(mcheck.getId() == action.getMovie()){

                        RelativeLayout interactiveContainter = activity.getInteractiveContainer();
                        UIMovie uimovie = new UIMovie();
                        uimovie.createMovie(activity, mcheck, layoutType, -1, -1, interactiveContainter, 0, identifier);
                    }
                }
            }

        }else if(action.getOption().equals(Movie.PLAY)){
            for(int i=0;i<movies.size();i++){
                Movie mcheck = movies.get(i);

                if(mcheck.getId() == action.getMovie()){

                    // On this path the movie's own fullscreen flag chooses between
                    // createFullscreenMovie and an inline movie in the interactive container.
                    if(mcheck.isPlayFullscreen()){
                        UIMovie uimovie = new UIMovie();
                        uimovie.createFullscreenMovie(activity, mcheck);
                    }else{
                        RelativeLayout interactiveContainter = activity.getInteractiveContainer();
                        UIMovie uimovie = new UIMovie();
                        uimovie.createMovie(activity, mcheck, layoutType, -1, -1, interactiveContainter, 0, identifier);
                    }
                }
            }
        }
    }


    /**
     * Scans the interactive container's children in order and stops at the first
     * MultistateViewFlipper whose view id, as a string, equals the action's slideshow id. The
     * go-to, next or previous option is then applied to that flipper. When nothing matches, vf
     * stays null and the action has no effect.
     */
    private void checkForSlideshows(TwixlReaderAndroidActivity activity, Action action) {

        TMLog.ed( UIAction.class , "checkForSlideshows");

        RelativeLayout interactiveContainter = activity.getInteractiveContainer();
        MultistateViewFlipper vf         = null;

        /* Find the slideshow we are referring to with this action */


        for(int j=0;j<interactiveContainter.getChildCount();j++) {
            String childId          = "-1";
            String targetId         = "-2";

            // childId stays "-1" for children that are not slideshows, so they never match a real
            // slideshow id.
            if (interactiveContainter != null && interactiveContainter.getChildAt(j).getClass().equals(MultistateViewFlipper.class)) {
                childId             = String.valueOf(interactiveContainter.getChildAt(j).getId());
            }

            if (action.getSlideshow() != null) {
                // With no slideshow id the target is "-2", which no childId can be, so nothing is
                // found.
                targetId            = action.getSlideshow();
            }

            if (interactiveContainter != null && childId.equals(targetId)) {
                vf                  = (MultistateViewFlipper) interactiveContainter.getChildAt(j);
                break;
            }
        }

        // At most one of these three option branches runs; any other option is ignored.
        if (vf != null) {

            if (action.getOption().equals(Multistate.GO_TO_STATE)) {
                vf.gotoMultistateState(action);
            }

            if (action.getOption().equals(Multistate.GO_TO_NEXT_STATE)) {
                vf.nextMultistateState(action, true, false, true);
            }

            if (action.getOption().equals(Multistate.GO_TO_PREVIOUS_STATE)) {
                vf.previousMultistateState(action, false);
            }
        }
    }


    /**
     * Acts on every sound in the list whose id equals the action's sound id. PLAY creates a new
     * stream through UISound.createAudio. Every other option works on the single static
     * UISound.audiostream, whichever sound it holds, and is skipped while that stream is null.
     */
    private void checkForSounds(TwixlReaderAndroidActivity activity, Action action, ArrayList<Sound> sounds){
        TMLog.ed( UIAction.class , "checkForSounds");

        for(int i=0;i<sounds.size();i++){
            Sound s = sounds.get(i);
            if(s.getId() == action.getSound()){

                if (action.getOption().equals(Sound.PLAY)) {
                    UISound.createAudio(activity, s, 0);
                }

                if (action.getOption().equals(Sound.PAUSE) && UISound.audiostream != null) {
                    UISound.audiostream.pause();
                }

                // RESUME leaves a playing stream playing; PLAY_RESUME toggles, pausing a playing
                // stream.
                if (action.getOption().equals(Sound.RESUME) && UISound.audiostream != null) {
                    if (!UISound.audiostream.isPlaying())
                        UISound.audiostream.start();
                }

                if (action.getOption().equals(Sound.STOP) && UISound.audiostream != null) {
                    // Unlike PAUSE, this stops the stream, so RESUME and PLAY_RESUME later call
                    // start on a stopped stream.
                    UISound.audiostream.stop();
                }

                if (action.getOption().equals(Sound.PLAY_RESUME) && UISound.audiostream != null) {
                    if (UISound.audiostream.isPlaying())
                        UISound.audiostream.pause();
                    else
                        UISound.audiostream.start();
                }

            }
        }

    }

}
