/*
 * Robolectric tests that drive UnitedPlayer through the EXO_PLAYER, MEDIA_PLAYER and
 * MEDIA_PLAYER_ORI back ends and check the states, error codes and release callbacks it reports. A
 * Recorder listener collects those callbacks in arrival order. waitFor polls that list while
 * moving the main looper and clock forward. The sources are a WAV file written on the fly, paths
 * that the player cannot load, and ShadowMediaPlayer media info that is registered before the
 * player creates its MediaPlayer. Every test calls PlaySDKConfig.init before it constructs a
 * player.
 */
package com.vivo.playersdk.player;

import android.content.Context;
import android.media.MediaPlayer;

import com.evmerel.updater.testing.Wait;
import com.vivo.playersdk.common.Constants;
import com.vivo.playersdk.common.Constants.PlayerState;
import com.vivo.playersdk.common.PlaySDKConfig;
import com.vivo.playersdk.model.PlayerParams;
import com.vivo.playersdk.player.base.IPlayerListener;
import com.vivo.playersdk.ui.VivoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job: the Ocean wallpaper player, driven in the order UpdateFragment13 drives it (local file, ExoPlayer). */
@RunWith(RobolectricTestRunner.class)
public class UnitedPlayerTest {

    /**
     * Puts states, error codes and the "released" marker into one mixed list, so a test can check
     * their relative order, such as the code that follows ERROR. The copy-on-write list lets the
     * test call contains and toString while callbacks are still appending.
     */
    private static class Recorder implements IPlayerListener {
        final List<Object> events = new CopyOnWriteArrayList<>();
        @Override public void onCmd(Constants.PlayCMD cmd) { }
        @Override public void onStateChanged(PlayerState state) { events.add(state); }
        @Override public void onTrackChanged(int trackType) { }
        @Override public void onBufferingUpdate(int percent) { }
        @Override public void onBufferingSpeedUpdate(long speed) { }
        /**
         * The code is boxed to an Integer, so it compares equal to the boxed int literal used in
         * missingFileReportsError.
         */
        @Override public void onError(int errorCode, String errorMsg, Map<String, Object> extras) { events.add(errorCode); }
        @Override public void onVideoSizeChanged(int width, int height) { }
        @Override public void onReleased() { events.add("released"); }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Sets the player up with a view attached. The listener is added before openPlay so that
     * states raised while opening are recorded. Looping is turned off because
     * localFilePlaysToTheEnd waits for PLAYBACK_COMPLETED.
     */
    private Recorder open(String path, boolean start) {
        PlaySDKConfig.getInstance().init(ctx);
        UnitedPlayer player = new UnitedPlayer(ctx, Constants.PlayerType.EXO_PLAYER);
        new VivoPlayerView(ctx).setPlayer(player);
        Recorder recorder = new Recorder();
        player.addPlayListener(recorder);
        player.openPlay(new PlayerParams(path));
        player.setLooping(false);
        if (start) {
            player.start();
        }
        return recorder;
    }

    /** ExoPlayer's playback thread waits on the (paused) system clock, so the clock is moved on too. */
    private static boolean waitFor(Recorder r, Object event) {
        // Each poll moves the main looper and its clock on by 10 ms and runs the tasks that are
        // then due.
        return Wait.until(() -> {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Stopping on ERROR too ends a failed load early. Callers ignore the result and assert
            // afterwards, with the event list as the failure message.
            return r.events.contains(event) || r.events.contains(PlayerState.ERROR);
        }, 10000);
    }

    @Test
    public void localFilePlaysToTheEnd() throws Exception {
        // Half a second of 8 kHz mono PCM: raw audio needs no decoder.
        File file = File.createTempFile("ocean", ".wav");
        // At 8000 samples per second, 4000 samples last 0.5 s. At 2 bytes each they make 8000 data
        // bytes after the 44-byte header.
        int samples = 4000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36 + 8000 = 8036 is the file length minus 8. The fmt chunk gives format 1
        // (PCM), 1 channel, 8000 Hz, byte rate 8000 × 2 = 16000, block align 2 and 16 bits. The
        // sample bytes stay zero from allocate, which gives silence.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        Recorder r = open(file.getPath(), true);
        waitFor(r, PlayerState.PLAYBACK_COMPLETED);
        // This wait returns at once when BEGIN_PLAY was recorded before completion.
        waitFor(r, PlayerState.BEGIN_PLAY);
        // ERROR is checked first, so a failed load shows up with the whole event list.
        assertFalse(r.events.toString(), r.events.contains(PlayerState.ERROR));
        assertTrue(r.events.toString(), r.events.contains(PlayerState.PREPARED));
        assertTrue(r.events.toString(), r.events.contains(PlayerState.BEGIN_PLAY));
        assertTrue(r.events.toString(), r.events.contains(PlayerState.PLAYBACK_COMPLETED));
    }

    @Test
    public void nullDisplayDetachesTheSurface() {
        PlaySDKConfig.getInstance().init(ctx);
        UnitedPlayer player = new UnitedPlayer(ctx, Constants.PlayerType.EXO_PLAYER);
        // The test has no assertions. It passes when detaching with null and releasing throw
        // nothing.
        player.setDisplay(null);
        player.release();
    }

    @Test
    public void mediaPlayerReleasedBeforeAnySurface() {
        PlaySDKConfig.getInstance().init(ctx);
        UnitedPlayer player = new UnitedPlayer(ctx, Constants.PlayerType.MEDIA_PLAYER);
        Recorder r = new Recorder();
        player.addPlayListener(r);
        // Release comes right after openPlay, with no view or surface ever set, and must still end
        // in onReleased.
        player.openPlay(new PlayerParams(new File("ocean.mp4").getAbsolutePath()));
        player.release();
        waitFor(r, "released");
        assertTrue(r.events.toString(), r.events.contains("released"));
    }

    @Test
    public void missingFileReportsError() {
        // With start false, any ERROR comes from opening the path and not from playback.
        Recorder r = open(new File("nowhere/ocean.mp4").getAbsolutePath(), false);
        waitFor(r, PlayerState.ERROR);
        // indexOf finds the first ERROR. The get below throws if no event followed it.
        assertTrue(r.events.toString(), r.events.contains(PlayerState.ERROR));
        // 201200: source error, file not found (the listener's onError comes right after the ERROR state)
        assertEquals(r.events.toString(), 201200, r.events.get(r.events.indexOf(PlayerState.ERROR) + 1));
    }

    /**
     * Filled in by the create listener when the player constructs its MediaPlayer, so it is usable
     * only after startMediaPlayerOri.
     */
    private ShadowMediaPlayer shadow;

    /** The platform MediaPlayer (MEDIA_PLAYER_ORI) on Robolectric's stand-in, prepared and started. */
    private UnitedPlayer startMediaPlayerOri(Recorder r) {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay. It must be
        // registered before setDataSource, because the shadow needs media info for a source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ocean.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, s) -> shadow = s);
        UnitedPlayer player = new UnitedPlayer(ctx, Constants.PlayerType.MEDIA_PLAYER_ORI);
        player.addPlayListener(r);
        player.setDataSource("ocean.mp4");
        player.prepareAsync();
        // Runs the posted prepared callback, so start is called in the prepared state.
        ShadowLooper.idleMainLooper();
        player.start();
        return player;
    }

    @Test
    public void mediaPlayerOriStaysPaused() {
        UnitedPlayer player = startMediaPlayerOri(new Recorder());
        player.pause();
        assertEquals(PlayerState.PAUSED, player.getCurrentPlayState());
        player.seekTo(500);
        // Runs the seek-complete callback. The state must still be PAUSED after it.
        ShadowLooper.idleMainLooper();
        assertEquals(PlayerState.PAUSED, player.getCurrentPlayState());
    }

    @Test
    public void mediaPlayerOriStopReportsStopped() {
        Recorder r = new Recorder();
        UnitedPlayer player = startMediaPlayerOri(r);
        player.stop();
        ShadowLooper.idleMainLooper();
        assertEquals(PlayerState.STOPPED, player.getCurrentPlayState());
        // The STOPPED state must come both from the getter and through the listener once the
        // looper has run.
        assertTrue(r.events.toString(), r.events.contains(PlayerState.STOPPED));
    }

    @Test
    public void mediaPlayerOriBufferingEndIsNotEnd() {
        Recorder r = new Recorder();
        UnitedPlayer player = startMediaPlayerOri(r);
        // Buffering starts while playing, and the pause falls between start and end. Ending the
        // buffering must neither report END nor bring the state back from PAUSED.
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        player.pause();
        shadow.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(r.events.toString(), r.events.contains(PlayerState.END));
        assertEquals(PlayerState.PAUSED, player.getCurrentPlayState());
    }
}
