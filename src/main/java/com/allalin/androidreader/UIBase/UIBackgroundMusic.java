/*
 * Plays per-article background music through one static MediaPlayer and mirrors its state in the
 * topbar's media button. setup must run first, since it stores the context that file playback
 * needs. pageChanged then picks the article's playlist and starts it only when its name differs
 * from the current one. Magazine apps read songs from bundled assets and other app types from
 * files found through FileLocator; both play in name order and loop on completion. Activity pause
 * and resume, and other audio starting or stopping, pause the music and restore it only if it had
 * been playing.
 */
package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.topbar.UITopbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class UIBackgroundMusic {

    /**
     * Names what the topbar button offers: PAUSE is set while music plays, PLAY while it is
     * paused, and STOPPED sets an empty button name.
     */
    private enum BUTTON_STATE {
        PAUSE, STOPPED, PLAY
    }

    private static Context currentContext;
    /**
     * Starts empty and becomes NO_PLAYLIST once a page has no playlist, so a playlist reached
     * after such a page always restarts. pageChanged compares names ignoring case.
     */
    private static String currentPlaylistName               = "";
    private static File[] currentPlaylist;
    private static String[] currentPlaylistAssets;
    /**
     * Shared by file and asset playback; the completion listener adds one to it to pick the next
     * song.
     */
    private static int currentSongIndex;
    private static MediaPlayer mediaPlayer;
    private static BUTTON_STATE currentButtonState          = BUTTON_STATE.STOPPED;
    /**
     * These two fields are snapshots of currentButtonState, taken when the activity pauses and
     * when other audio starts, and later used to decide whether to resume.
     */
    private static BUTTON_STATE resumeButtonState           = BUTTON_STATE.STOPPED;
    private static BUTTON_STATE otherMediaButtonState       = BUTTON_STATE.STOPPED;

    /**
     * Set true in checkForBackgroundMusic when any article has a non-empty playlist name, and set
     * false there only when the article list is null.
     */
    public static boolean hasBackgroundMusic                = false;

    private static final String NO_PLAYLIST                 = "NO_PLAYLIST";

    private static final String MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH =
                                                              "MediaResources/BackgroundMusic/";

    /**
     * The index passed on to pageChanged is used in getPlaylist as an index into the article list.
     */
    public static void setup(Context context, int currentArticle) {
        TMLog.ed(UIBackgroundMusic.class, "setup");
        currentContext = context;
        checkForBackgroundMusic();
        pageChanged(currentArticle);
    }

    private static void checkForBackgroundMusic() {
        TMLog.ed(UIBackgroundMusic.class, "checkForBackgroundMusic");
        if (TwixlReaderAndroidActivity.articles == null) {
            hasBackgroundMusic              = false;
            return;
        }

        for (Article article : TwixlReaderAndroidActivity.articles) {
            final String playlist           = article.getBackgroundMusicPlaylist();
            if ( playlist != null && !playlist.isEmpty()) {
                hasBackgroundMusic          = true;
                return;
            }
        }

    }

    public static void onActivityPause() {
        TMLog.ed(UIBackgroundMusic.class, "onActivityPause");
        // Saved before pauseMusic turns PAUSE into PLAY; otherwise the resume check could never
        // see that music was playing.
        resumeButtonState                   = currentButtonState;
        pauseMusic();
    }

    public static void onActivityResume() {
        TMLog.ed(UIBackgroundMusic.class, "onActivityResume");
        // Only music that was playing at pause time (state PAUSE) is restarted; paused or stopped
        // music stays as it was.
        if (mediaPlayer != null && resumeButtonState == BUTTON_STATE.PAUSE) {
            resumeMusic();
        }
    }

    /**
     * Creates the player lazily, once, and attaches the completion listener at that moment, so
     * later calls return the same player with the listener set.
     */
    private static MediaPlayer getMediaPlayer() {
        TMLog.ed(UIBackgroundMusic.class, "getMediaPlayer");
        if (mediaPlayer == null) {
            mediaPlayer                     = new MediaPlayer();
            setNextSongListener();
        }
        return mediaPlayer;
    }

    private static void setNextSongListener() {
        TMLog.ed(UIBackgroundMusic.class, "setNextSongListener");

        final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Advance in the same kind of playlist that startPlaylist set up
                if (ReaderApplication.appType == Publication.Type.magazine) {
                    // Past the last song, playSongAssets or playSong wraps the index to 0, so the
                    // playlist loops: with three songs, index 2 is followed by index 0.
                    playSongAssets(currentSongIndex + 1);
                } else {
                    playSong(currentSongIndex + 1);
                }
            }
        };

        mediaPlayer.setOnCompletionListener(completionListener);
    }

    public static void pageChanged(int pageIndex) {
        TMLog.ed(UIBackgroundMusic.class, "pageChanged");
        final String newPlaylist            = getPlaylist(pageIndex);
        // Example: articles with playlists "x", none and "x" start x, stop it, then start x again
        // from its first song, while two consecutive "x" pages leave it playing.
        if (newPlaylist == null || newPlaylist.isEmpty()) {
            unknownPlaylist();
        } else if (!currentPlaylistName.equalsIgnoreCase(newPlaylist)) {
            startPlaylist(newPlaylist);
        }
    }

    private static void unknownPlaylist() {
        TMLog.ed(UIBackgroundMusic.class, "unknownPlaylist");

        currentPlaylist                     = null;
        currentPlaylistAssets               = null;
        currentPlaylistName                 = NO_PLAYLIST;
        stopMusic();
    }

    private static void startPlaylist(String playlist) {
        TMLog.ed(UIBackgroundMusic.class, "startPlaylist");

        // The completion listener makes the same appType test, so it advances in the same kind of
        // playlist set up here.
        if (ReaderApplication.appType == Publication.Type.magazine) {

            // getFileFromAssets returns null when listing throws. An empty listing passes this
            // check, and playSongAssets then stops the music.
            final String songFiles[]    = getFileFromAssets(playlist);
            if (songFiles == null) {
                unknownPlaylist();
            } else {
                // Sorting by name sets the play order, e.g. 01.mp3 before 02.mp3. The name is
                // stored before playback because playSongAssets builds the asset path from it.
                Arrays.sort(songFiles);
                currentPlaylistAssets = songFiles;
                currentPlaylistName = playlist;
                playSongAssets(0);
            }

        } else{
            final File songFiles[]      = getFile(playlist);
            if (songFiles == null) {
                unknownPlaylist();
            } else {
                Arrays.sort(songFiles);
                currentPlaylist         = songFiles;
                currentPlaylistName     = playlist;
                playSong(0);
            }
        }
    }

    private static void playSong(int index) {
        TMLog.ed(UIBackgroundMusic.class, "playSong");
        if (currentPlaylist == null || currentPlaylist.length == 0) {
            stopMusic();
            return;
        }

        // An index at or beyond the end becomes 0; callers pass only 0 or the previous index plus
        // one.
        currentSongIndex                    = (index < currentPlaylist.length) ? index : 0;

        final File songToPlay               = currentPlaylist[currentSongIndex];

        try {
            final MediaPlayer player        = getMediaPlayer();
            // reset returns the reused player to its idle state, which MediaPlayer requires before
            // a new setDataSource.
            player.reset();
            player.setDataSource(currentContext, Uri.fromFile(songToPlay));
            // prepare runs synchronously. On IOException the error is logged and the button keeps
            // its previous state.
            player.prepare();
            player.start();

            setMediaButton(BUTTON_STATE.PAUSE);

        } catch (IOException e) {
            TMLog.e(UIBackgroundMusic.class, e);
        }
    }

    private static void playSongAssets(int index) {
        TMLog.ed(UIBackgroundMusic.class, "playSongAssets");
        if (currentPlaylistAssets == null || currentPlaylistAssets.length == 0) {
            stopMusic();
            return;
        }

        currentSongIndex                    = (index < currentPlaylistAssets.length) ? index : 0;

        final String songToPlay               = currentPlaylistAssets[currentSongIndex];

        try {
            final MediaPlayer player        = getMediaPlayer();
            player.reset();

            // The asset path is magazine/MediaResources/BackgroundMusic/<playlist>/<song>, built
            // from currentPlaylistName.
            AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/"+ MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH + currentPlaylistName + "/" + songToPlay);

            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            player.prepare();
            player.start();

            setMediaButton(BUTTON_STATE.PAUSE);

        } catch (IOException e) {
            TMLog.e(UIBackgroundMusic.class, e);
        }
    }


    private static void stopMusic() {
        TMLog.ed(UIBackgroundMusic.class, "stopMusic");
        setMediaButton(BUTTON_STATE.STOPPED);
        // getMediaPlayer creates a player when none exists, so this works even before any song has
        // played; the button is cleared first either way.
        if (getMediaPlayer().isPlaying()) {
            getMediaPlayer().stop();
        }
    }

    public static void pauseMusic() {
        TMLog.ed(UIBackgroundMusic.class, "pauseMusic");
        // Without music (none loaded, or stopped) the button stays hidden.
        if (currentButtonState != BUTTON_STATE.STOPPED) {
            setMediaButton(BUTTON_STATE.PLAY);
        }
        if (getMediaPlayer().isPlaying()) {
            getMediaPlayer().pause();
        }
    }

    public static void resumeMusic() {
        TMLog.ed(UIBackgroundMusic.class, "resumeMusic");
        // Sets the button to PAUSE and starts the player with whatever data source it already
        // holds.
        setMediaButton(BUTTON_STATE.PAUSE);
        getMediaPlayer().start();
    }

    private static String getPlaylist(int pageIndex) {
        TMLog.ed(UIBackgroundMusic.class, "getPlaylist");
        final ArrayList<Article> articles   = TwixlReaderAndroidActivity.articles;
        // A missing article list, or an index at or past its end, yields null, which pageChanged
        // treats as no playlist.
        if (articles != null && articles.size() > pageIndex) {
            final Article article           = articles.get(pageIndex);
            return article.getBackgroundMusicPlaylist();
        }
        return null;
    }

    private static File[] getFile(String playlist) {
        TMLog.ed(UIBackgroundMusic.class, "getFile");
        final String musicPath              = MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH + playlist;
        // listFiles returns null when the located path is not a directory or cannot be listed, and
        // startPlaylist then treats the playlist as unknown.
        final File musicFolder              = FileLocator.getPathForUrl(musicPath, ReaderApplication.readeractivity, 0, 0,0,false);
        return musicFolder.listFiles();
    }

    private static String[] getFileFromAssets(String playlist) {
        String[] files = null;
        TMLog.ed(UIBackgroundMusic.class, "getFileFromAssets");
        try {
            files = ReaderApplication.getAppContext().getAssets().list("magazine/"+ MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH + playlist);

        } catch (IOException e) {
        }

        return files;
    }

    private static void setMediaButton(BUTTON_STATE state) {
        TMLog.ed(UIBackgroundMusic.class, "setMediaButton");

        // The state is stored even when no topbar exists, so the other methods keep seeing the
        // current state.
        currentButtonState                  = state;

        final UITopbar topbar               = TwixlReaderAndroidActivity.topbar;
        if (topbar != null) {
            switch (currentButtonState) {
                case PLAY:
                    topbar.setBackgroundMediaButton("bg_music_play");
                    break;
                case PAUSE:
                    topbar.setBackgroundMediaButton("bg_music_pause");
                    break;
                case STOPPED:
                    topbar.setBackgroundMediaButton("");
                    break;
            }
        }
    }

    public static void mediaButtonClicked() {
        TMLog.ed(UIBackgroundMusic.class, "mediaButtonClicked");
        // PAUSE means music is playing, so a click pauses it. From PLAY or STOPPED, a click starts
        // the player and silences other media.
        if (currentButtonState == BUTTON_STATE.PAUSE) {
            pauseMusic();
        } else {
            resumeMusic();
            pauseOtherMedia();
        }
    }

    private static void pauseOtherMedia() {
        TMLog.ed(UIBackgroundMusic.class, "pauseOtherMedia");
        if (UISound.audiostream != null) {
            // A UISound stream is stopped rather than paused, while the movie is paused through
            // UIMovie.
            UISound.audiostream.stop();
        }

        UIMovie.pauseMovie(true);
    }

    public static void otherAudioStopped() {
        TMLog.ed(UIBackgroundMusic.class, "otherAudioStopped");
        // Resumes only when music was playing (state PAUSE) at the time otherAudioStarted ran.
        if (otherMediaButtonState == BUTTON_STATE.PAUSE) {
            resumeMusic();
        }
    }

    public static void otherAudioStarted() {
        TMLog.ed(UIBackgroundMusic.class, "otherAudioStarted");
        // Taken before pauseMusic changes a playing state to PLAY.
        otherMediaButtonState               = currentButtonState;
        pauseMusic();
    }

}
