/*
 * Runs one of several playback jobs on the main handler, chosen by the action byte, and keeps all
 * its state in fields of the host MainActivity. Case 0 resets that state and releases the player.
 * Case 3 reposts itself every 1500 ms to push position and duration to the page's JavaScript. Case
 * 4 reposts itself every 2000 ms as a watchdog that compares byte and frame counts between polls
 * and escalates recovery. The default case queues a ReconnectTask with a growing delay.
 */
package unnamed;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import com.naviplusplayer.app.MainActivity;

/**
 * Runnable posted to the main handler; action picks the job. 0 tears down playback, 1 and 2 call
 * setPlayWhenReady with false and true, 3 reports time, 4 is the live watchdog, any other value schedules a
 * reconnect.
 */
public final class PlayerTask implements Runnable {

  /**
   * Fixed at construction, so an instance that reposts itself always repeats the same job.
   */
  public final byte action;
  public final MainActivity activity;

  public PlayerTask(MainActivity activity, byte action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (this.action) {
      case 0:
      {
        MainActivity host = this.activity;
        // Clearing isLive and timeUpdatesActive makes any queued watchdog (case 4) or time-update
        // (case 3) instance end without reposting the next time it runs.
        host.cancelPendingTasks();
        this.activity.isLive = false;
        this.activity.hasRenderedFrame = false;
        host.retryCount = 0;
        host.timeUpdatesActive = false;
        host.mainHandler.removeCallbacks(host.startupCheckTask);
        StyledPlayerView view = this.activity.playerView;
        if (view != null) {
          // With this off, the view does not keep showing the last frame once the player is
          // released.
          view.setKeepContentOnPlayerReset(false);
        }

        this.activity.releasePlayer();
        view = this.activity.playerView;
        if (view != null) {
          view.setVisibility(View.GONE);
        }

        WebView webView = this.activity.webView;
        if (webView != null) {
          webView.setBackgroundColor(Color.BLACK);
        }
        break;
      }
      case 1:
      {
        // Cases 1 and 2 do nothing while no player exists.
        ExoPlayer localPlayer = this.activity.player;
        if (localPlayer != null) {
          localPlayer.setPlayWhenReady(false);
        }

        return;
      }
      case 2:
      {
        ExoPlayer localPlayer = this.activity.player;
        if (localPlayer != null) {
          localPlayer.setPlayWhenReady(true);
        }

        return;
      }
      case 3:
      {
        MainActivity host = this.activity;
        ExoPlayer player = host.player;
        if (player != null && player.isPlaying()) {
          // Milliseconds become seconds: a position of 12345 ms is sent as 12.345. A non-positive
          // duration, such as an unknown one, is sent as 0.0.
          long position = Math.max(0L, player.getCurrentPosition());
          long duration = player.getDuration();
          host.runJsOnUi("window.onNativePlayerTimeUpdate && window.onNativePlayerTimeUpdate(" + position / 1000.0 + ", " + (duration > 0L ? duration / 1000.0 : 0.0) + ");");
        }

        if (host.timeUpdatesActive) {
          // Reposts itself only while timeUpdatesActive stays true.
          host.mainHandler.postDelayed(this, 1500L);
        }

        return;
      }
      case 4: {
        // Live stream watchdog: compares received bytes and rendered frames between polls
        MainActivity current = this.activity;
        ExoPlayer player = current.player;
        // Without a player, or once isLive is false or stopped is true, the task returns without
        // reposting, which ends this watchdog.
        if (player != null && current.isLive) {
          if (!current.stopped) {
            int playbackState = player.getPlaybackState();
            // Counters are sampled only while playWhenReady is set and the player is READY,
            // BUFFERING or has already rendered a frame. Other polls skip the checks but still
            // repost.
            if (player.getPlayWhenReady() && (playbackState == ExoPlayer.STATE_READY || playbackState == ExoPlayer.STATE_BUFFERING || current.hasRenderedFrame)) {
              long currentStreamRx = current.rxBytes.get();
              DecoderCounters counters = player.getVideoDecoderCounters();
              int currentRenderedFrames;
              int currentDroppedFrames;
              // Without decoder counters, both frame counts read as zero.
              if (counters != null) {
                // Taking the lock makes the latest counter values visible
                synchronized (counters) {
                }
                currentRenderedFrames = counters.renderedOutputBufferCount;
                currentDroppedFrames = counters.droppedBufferCount;
              } else {
                currentRenderedFrames = 0;
                currentDroppedFrames = 0;
              }

              current.renderedFrames = currentRenderedFrames;
              current.droppedFrames = currentDroppedFrames;
              if (player.getVideoSize() != null) {
                current.videoWidth = player.getVideoSize().width;
                current.videoHeight = player.getVideoSize().height;
              }

              // lastRxBytes holds the previous rx byte count and lastRenderedFrames the
              // previous rendered-frame count, so both deltas cover one 2000 ms poll.
              long rxDelta = currentStreamRx - current.lastRxBytes;
              int frameDelta = currentRenderedFrames - current.lastRenderedFrames;
              current.lastRxBytes = currentStreamRx;
              current.lastRenderedFrames = currentRenderedFrames;
              boolean trafficActive = player.isLoading();
              // stallEvents counts consecutive polls in which the player is READY, playing and
              // loading, has received more than 262144 bytes (256 KiB), and has shown no new
              // frames. Any other poll resets it to zero. For example, three polls each receiving
              // 400000 bytes with frameDelta 0 bring it to 3.
              if (playbackState == ExoPlayer.STATE_READY && player.isPlaying() && trafficActive && rxDelta > 262144L && frameDelta <= 0) {
                current.stallEvents++;
              } else {
                current.stallEvents = 0;
              }

              // bufferingPolls counts consecutive BUFFERING polls in which bytes still arrive but
              // no frames are rendered.
              if (playbackState == ExoPlayer.STATE_BUFFERING && frameDelta <= 0 && rxDelta > 0L) {
                current.bufferingPolls++;
              } else {
                current.bufferingPolls = 0;
              }

              // A poll counts as frozen in three cases. The first is loading in READY after a
              // first frame, with no new frames and at most 256 KiB received. The second is
              // BUFFERING with no bytes received. The third is not loading after a first frame,
              // with no bytes received.
              if ((trafficActive && current.hasRenderedFrame && playbackState == ExoPlayer.STATE_READY && frameDelta <= 0 && rxDelta <= 262144L) || (playbackState == ExoPlayer.STATE_BUFFERING && rxDelta <= 0L) || (!trafficActive && current.hasRenderedFrame && rxDelta <= 0L)) {
                current.frozenPolls++;
              } else {
                current.frozenPolls = 0;
              }

              // At one poll per 2000 ms, 3 frozen polls is about 6 s and 5 buffering polls is
              // about 10 s. Either limit resets both counters and reports STREAM_STALLED. The
              // return skips the repost, so this watchdog stops.
              if (current.frozenPolls >= 3 || current.bufferingPolls >= 5) {
                boolean isCritical = current.bufferingPolls >= 5;
                current.frozenPolls = 0;
                current.bufferingPolls = 0;
                Log.w("ExoPlayer", isCritical ? "Stream ao vivo preso em buffering por 10s; notificando JS para reconexão." : "Stream ao vivo congelado/sem frames por 6s; notificando JS para diagnóstico.");
                current.runJsOnUi("window.onNativePlayerError && window.onNativePlayerError('STREAM_STALLED');");
                return;
              }

              // Reached only when neither limit above fired in this poll.
              if (current.stallEvents >= 3) {
                current.stallEvents = 0;
                // Escalation order: first one clean reconnect, then software decoding for this
                // channel, then up to two calls to prepare and setPlayWhenReady(true).
                boolean triedSwBefore = current.activeSoftwareDecoder;
                // The first step needs retryScheduled to be unset. It sets the flag and restarts
                // from the stored source fields, then returns without reposting.
                if (!triedSwBefore && !this.activity.retryScheduled && this.activity.sourceUrl != null) {
                  this.activity.retryScheduled = true;
                  Log.w("ExoPlayer", "Vídeo congelado com tráfego ativo em STATE_READY (6s); tentando reconexão limpa em Hardware.");
                  current.startPlayback(current.sourceUrl, current.sourceHost, current.sourceConnectHost, true, current.sourceTier, 0L);
                  return;
                }

                // Reached once retryScheduled is already true. It turns on software decoding
                // through the activity's flags. After activeSoftwareDecoder becomes true, both
                // earlier branches are skipped.
                if (!triedSwBefore && !current.recoveryPending && current.sourceUrl != null) {
                  current.recoveryPending = true;
                  current.channelSwFallback = true;
                  current.activeSoftwareDecoder = true;
                  Log.w("ExoPlayer", "Vídeo voltou a congelar em Hardware; ativando Software Decoder apenas para este canal.");
                  current.startPlayback(current.sourceUrl, current.sourceHost, current.sourceConnectHost, true, current.sourceTier, 0L);
                  return;
                }

                // Only retryCount values 0 and 1 get this in-place restart. Exceptions from
                // prepare or setPlayWhenReady are swallowed, and the watchdog keeps polling.
                if (current.retryCount < 2) {
                  ++current.retryCount;
                  current.hasRenderedFrame = false;
                  StyledPlayerView view = this.activity.playerView;
                  if (view != null) {
                    view.setKeepContentOnPlayerReset(false);
                  }

                  try {
                    Log.w("ExoPlayer", "Reiniciando canal ao vivo após travamento de frames.");
                    player.prepare();
                    player.setPlayWhenReady(true);
                  } catch (Exception ignored) {
                  }
                }
              }
            }

            // A task that is no longer liveWatchdogTask stops, so at most one watchdog keeps
            // polling.
            if (current.liveWatchdogTask == this) {
              current.mainHandler.postDelayed(this, 2000L);
            }
          }
        }

        return;
      }
      default:
        {
          // Schedules a reconnect with a growing delay, up to three attempts
          MainActivity host = this.activity;
          // A reconnect is scheduled only for a live stream that has rendered a frame, still has a
          // player and has retryCount below 3. Otherwise the page gets RECONNECT_UNAVAILABLE.
          if (host.isLive && host.hasRenderedFrame && host.player != null && host.retryCount < 3) {
            int attempt = host.retryCount;
            ++host.retryCount;
            // Any ReconnectTask still pending is removed before the new one is stored, so at most
            // one reconnect stays queued.
            ReconnectTask pending = host.retryTask;
            if (pending != null) {
              host.mainHandler.removeCallbacks(pending);
              host.retryTask = null;
            }

            long delay;
            // attempt holds retryCount from before the increment: 0 waits 150 ms, 1 waits 450 ms,
            // 2 waits 900 ms.
            if (attempt == 0) {
              delay = 150L;
            } else if (attempt == 1) {
              delay = 450L;
            } else {
              delay = 900L;
            }

            // The ReconnectTask receives the zero-based attempt number.
            ReconnectTask task = new ReconnectTask(host, attempt);
            host.retryTask = task;
            host.mainHandler.postDelayed(task, delay);
            return;
          }

          host.runJsOnUi("window.onNativePlayerError && window.onNativePlayerError('RECONNECT_UNAVAILABLE');");
        }
    }
  }
}
