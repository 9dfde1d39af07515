/*
 * An Android activity that lists an audio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with a bound AudioCacheService tracking downloaded copies of tracks. The
 * playlist comes from one of two places. It is either built directly from resource arrays, or
 * loaded and expanded by Audio609836_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. Player state, seek position and now-playing text arrive
 * through AudioServiceReceiver and are mirrored into the seek bar, time labels, title and
 * play/pause buttons. onStart binds the player service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so broadcast handling only happens between
 * those two calls. Context-menu actions for ringtone, notification and alarm sounds pass through
 * write-settings and storage-permission checks, keeping the pending request in fields until it can
 * be handed to SetRingtoneService.
 */
package com.mivorio.dev883951.app1030207;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both row listeners of PlaylistAdapter,
 * so taps and long-presses on rows land in onItemClick and onCreateContextMenu below.
 */
public class Audio609836 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
	/**
	 * Set from the palette colour in onToolbarSwatchReady and used only as the background of the
	 * music_controls layout.
	 */
	private int primaryColor;
	private static boolean initialized = true;

	/**
	 * Static, so every instance of this activity asks the same checker object.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		// The reachability answer is delegated to the shared checker, passing this activity and
		// the literal key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the same string resource used for the toolbar title in onCreate.
		return getString(R.string.Audio609836_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// refreshes the cache status of every track in the playlist
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Every step of doInBackground and onPostExecute reads playlist, services and recyclerView
		 * through this reference without a null check on it, so it has to point at the live
		 * activity before execute is called.
		 */
		Audio609836 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {

				// haveInternet decides whether pins can be kept, while haveWifi decides whether
				// QUEUED items may start downloading.
				boolean haveInternet = NetworkChecker.isConnected();
				boolean haveWifi = NetworkChecker.isDownloadAllowed();

				if (activity.audioService != null) {
					// When the service is playing some other playlist, currentItem is
					// AudioItem.empty(), so no row matches as current and leftover PLAYING or
					// STREAMING statuses below are reset to STOPPED.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem =
							playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numUrls = activity.playlist.size();
					// isCancelled is checked on every item so that the cancel(true) issued in
					// onStop ends the pass part way through the list.
					for (int i = 0; (i < numUrls) && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							boolean isCurrentTrack = ai.isSameAs(currentItem);

							if (activity.audioCacheService.isCached(uri)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(uri);
								// Pin rule: a pinned item stays pinned only with internet and with
								// its cached file present on disk. An unpinned DOWNLOADED item is
								// pinned when both hold and reset to NONE when either fails.
								if (ci.pinned) {
									if (!(haveInternet && activity.isCachedFilePresent(ci.filename))) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (ci.status == CacheItem.Status.DOWNLOADED) {
									if (haveInternet && activity.isCachedFilePresent(ci.filename)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.Status.NONE);
									}
									changed = true;
								}

								// Downloads start only for QUEUED items that are downloadable and
								// not live streams, and only while downloads are allowed.
								CacheItem.Status status = ci.status;
								if (haveWifi && (status == CacheItem.Status.QUEUED)) {
									if (ai.isDownloadable() && (!ai.type.isLiveStream())) {
										activity.audioCacheService.download(ai.uri);
									}
								} else if (((status == CacheItem.Status.PLAYING) ||
										(status == CacheItem.Status.STREAMING)) &&
										(!playingThisPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current track of this playlist takes its status from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused. Any other
							// player state leaves the cached status as it was.
							if (playingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { // audio service isn't running
					int numUrls = activity.playlist.size();
					for (int i = 0; (i < numUrls) && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(uri);
								if (ci.pinned) {
									if (haveInternet && activity.isCachedFilePresent(ci.filename)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (ci.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (haveInternet && activity.isCachedFilePresent(ci.filename)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) { // no cache bound
			}

			// Autoboxed to Boolean and unboxed again in onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
			// nothing
		}

		@Override
		protected final void onPostExecute(Object o) {
			// The adapter is redrawn only when the task was not cancelled and the pass reported a
			// change, so an unchanged pass costs no rebind.
			Boolean result = (Boolean) o;
			if (!isCancelled() && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service's playlist is this activity's playlist. Events
	 * about another playlist therefore never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev883951.app1030207.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.STATE");
				intent.getIntExtra("com.mivorio.dev883951.app1030207.extra.PLAYER_TYPE", 0);
				// Enum valueOf needs the STATE extra to name an existing constant. A missing or
				// unknown name throws instead of falling to the default case.
				AudioService.State playerState = AudioService.State.valueOf(state);

				switch (playerState) {
					// Preparing: the title is taken from the service, the pause button is shown,
					// and the seek bar and time label return to zero before the new track starts.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						// updateControls re-reads duration and position from the service and
						// schedules progressUpdater while playing.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							// While paused, the current-time label blinks until a later state
							// calls stopBlink.
							blinker.start();
						}
						break;
					}
					case Stopped: {
						// seekBar is nulled in onStop, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) Audio609836.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// The title is cleared only when it holds real text. The "no track"
						// placeholder is left in place.
						if ((statusText == null) || statusText
								.equals(Audio609836.this.getString(R.string.no_track))) {
							// no change
						} else {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}

				// Redrawn after every state change so the rows' playing and paused indicators
				// follow the player. recyclerView is assigned in onCreate and not rechecked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev883951.app1030207.broadcast.POSITION_CHANGED".equals(action)) {
				// important: do not call updateControls(), because
				// pauses player until we call the seek task
				if (seekBar != null) {
					// Both the seek bar and the label are set from the broadcast value itself
					// instead of asking the service again.
					int newPosition = intent.getIntExtra("com.mivorio.dev883951.app1030207.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormat.format(newPosition));
				}
			} else if ("com.mivorio.dev883951.app1030207.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the "no track" placeholder. When the player is
				// stopped and the title still shows real text, the text is blanked, matching what
				// the Stopped case does.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = Audio609836.this.getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.State.Stopped) &&
						(statusText != null) && !statusText.equals(Audio609836.this.getString(
								R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev883951.app1030207.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing
			} else if ("com.mivorio.dev883951.app1030207.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged. Otherwise the error text replaces the
				// track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev883951.app1030207.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions. Neither action changes
	 * the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev883951.app1030207.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing
			} else if ("com.mivorio.dev883951.app1030207.SetRingtoneService.ERROR".equals(action)) {
				// nothing
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// nothing
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED swaps in the loaded playlist and saves it,
	 * NOT_LOADED starts an expansion, EXPANDED swaps in the result and hides the spinner, and
	 * ERROR hides the spinner only for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is captured before the playlist is swapped, because isSameAs below
				// must compare against the old playlist. A service with no playlist counts as
				// playing this one.
				boolean wasPlayingThis = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist));
				// need to preserve these across loads
				Playlist.RepeatMode originalRepeatMode = getRepeatMode();
				Playlist.PlaylistMode originalShuffleMode = getShuffleMode();

				// The loaded playlist is read back through the manager's static
				// getCurrentPlaylist, the accessor that savePlaylist and expandPlaylist feed
				// through setCurrentPlaylist. A null result leaves the current playlist and screen
				// untouched.
				Playlist loadedPlaylist = Audio609836_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The stored repeat and shuffle modes are copied onto the new instance so a
					// reload never resets the user's choice.
					playlist = loadedPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.playlistMode = originalShuffleMode;

					// Runs before refreshAdapter so the current index is already lined up with the
					// service's track when the rows are drawn.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());

					updateRepeatIndicator(getRepeatMode());

					// Only the LOADED path saves here. The EXPANDED path relies on the expand
					// request's SAVE_AFTER_EXPANDING flag instead.
					savePlaylist();

					// Hands the new playlist to the service again even in cases where
					// syncServicePlaylist returned early without doing so, and clears the retry
					// count.
					if (wasPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateControls();

					// After a reload while paused on this playlist, the time label starts blinking
					// again.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.State.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// do not call hideRefreshAction, because we want to preserve
				// progress until expand is finished
				expandPlaylist();
			} else if ("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as LOADED, except that nothing is saved and updateControls is not
				// called. The spinner is hidden whether or not a playlist was produced.
				boolean wasPlayingThis = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist));
				// need to preserve these across loads
				Playlist.RepeatMode originalRepeatMode = getRepeatMode();
				Playlist.PlaylistMode originalShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio609836_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.playlistMode = originalShuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());

					updateRepeatIndicator(getRepeatMode());

					if (wasPlayingThis) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing
			} else if ("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING hides the
				// spinner, because expansion is what shows it.
				String s =
						intent.getStringExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// hands the loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Needs both the service and a playlist. With no earlier service playlist, the loaded one
		// is handed over as it is.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist originalPlaylist = audioService.getPlaylist();
			if (originalPlaylist != null) {
				// This must run before matches.
				Playlist.verifyState();
				// A playlist that still matches keeps its state. Otherwise the current index is
				// rebuilt, but only when the service's playlist has the same identity as the
				// loaded one; a different playlist returns here without touching the service.
				if (!originalPlaylist.matches(playlist)) {
					if (!originalPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's own index is kept while it still points at the service's
					// current item. Otherwise the item is searched in the loaded list by equality,
					// then by URI. Example: the service is playing the item that now sits at row 2
					// of the loaded list, so the index becomes 2. With no current item the index
					// becomes -1.
					int currentTrackIndex = originalPlaylist.getCurrentIndex();
					if ((currentTrackIndex == -1) ||
							!AudioItem.areEqual(originalPlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = loadedPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex =
										loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					// An index of -1 or out of range is not applied, so the loaded playlist keeps
					// its own current index.
					if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
						loadedPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// it's ok to transfer the status
				loadedPlaylist.playerState = audioService.getState();
			}
			// Reached whenever both are present, except after the identity-mismatch return above;
			// the retry count is cleared with every handover.
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Colour -1 means taking the foreground colour from the toolbar theme. If the theme attribute
	 * resolves to 0, primaryThemeColor keeps its previous value. The secondary colour starts equal
	 * to the primary and is then derived from the theme when possible.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		} else {
			primaryThemeColor = color;
		}
		secondaryThemeColor = primaryThemeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
				secondaryThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme),
						primaryThemeColor);
		}

		// Play, pause, previous and next buttons and both time labels and the title use the
		// primary colour. The shuffle and repeat indicators use the secondary colour until
		// update*Indicator retints them by mode.
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(primaryThemeColor,
					PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(primaryThemeColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryThemeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryThemeColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(primaryThemeColor,
					PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(primaryThemeColor,
					PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(secondaryThemeColor,
					PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(secondaryThemeColor,
					PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryThemeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int paletteColor, int toolbarColor) {
		// A palette colour of -1 leaves the controls' background alone, while the toolbar colour
		// is forwarded in every case; -1 there again means colour from the theme.
		if (paletteColor != -1) {
			primaryColor = paletteColor;
			LinearLayout controlsLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(primaryColor);
			}
		}

		applyToolbarColors(toolbarColor);
	}

	private static String getEventName() {
		// Lower-cases the literal, giving "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false on the next onPause.
	 */
	private boolean retainingInstance;
	private boolean cacheBound;
	/**
	 * When true, the first track is played once both the playlist and the player service are
	 * available. It is cleared after one attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Cancelled and dropped in onStop so no pass outlives the visible activity.
	 */
	private Audio609836.CacheRefreshTask refreshTask;
	/**
	 * True when the playlist goes through the manager's load and expand path instead of being
	 * built directly. It is saved in instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh menu item is kept in onCreateOptionsMenu. It is also saved in
	 * instance state.
	 */
	private boolean needRefreshAction;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	int appNameId = -1;
	String trackInfoAlbum;
	String trackInfoArtist;
	/**
	 * The track URI compared against a live stream's URI to decide whether its stream metadata is
	 * fetched. It is saved under the key "LastBad7Html", which onCreate reads back.
	 */
	volatile String lastBadHtml;

	/**
	 * Holds a pending sound request between dialogs, the permission result and the system settings
	 * screen. The code is 1 for ringtone, 2 for notification and 3 for alarm, with the track's row
	 * index; both are -1 when nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	int trackInfoScrollY;
	MetadataTask trackInfoTask;
	/**
	 * Records that the refresh spinner was requested before the menu item existed.
	 * onCreateOptionsMenu shows it once the item is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Created once and reused so each new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	private int primaryThemeColor = -536870913;
	private int secondaryThemeColor = -536870913;
	/**
	 * serviceBound is set by the connection callback, while bindRequested is set as soon as
	 * bindService is called. Together they stop onStart from binding twice while a connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private Playlist playlist;

	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private boolean blinkVisible = false;
	protected LinearLayoutManager layoutManager;
	private AudioCacheController cacheController;

	private View trackInfoView;

	/**
	 * The track whose details dialog 3 is fetching. It is parcelled into instance state so the
	 * fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;

	private final Handler handler = new Handler();
	/**
	 * True while the track-info dialog is on screen. It makes onCreate load the playlist with a
	 * zero maximum age and enables the scroll-position save.
	 */
	boolean showingTrackInfo;

	private MenuItem refreshMenuItem;

	private int displayRotation = -1;

	/**
	 * Row index from the AutoPlayTrack intent extra, or -1. It is consumed once by refreshAdapter
	 * or the service connection.
	 */
	private int autoPlayTrackIndex = -1;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder<AudioService> binder =
					(ServiceBinder<AudioService>) service;
			// The reference may still yield null, so the later steps each check audioService
			// before using it.
			audioService = binder.serviceReference.get();
			serviceBound = true;

			updateControls();

			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// An empty service playlist is given this activity's playlist. A service already
			// holding the same playlist is adopted instead, so the activity, the adapter and the
			// service all work on one shared instance.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						// make sure no unplayable tracks on load
						audioService.retryCount = 0;
						audioService.setResumePending(false);

						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit autoplay row takes priority over autoPlayPending. Both are cleared
				// so a reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());

			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder<AudioCacheService> binder =
					(ServiceBinder<AudioCacheService>) service;
			// The bound cache service is pointed at the shared cache file, and then the
			// activity-specific file is merged into it.
			audioCacheService = binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio609836_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// serviceBound-style flag and controller are both dropped, so nothing keeps using the
			// disconnected cache.
			cacheController = null;
		}
	};

	/**
	 * Each run shows or hides the current-time label and then flips blinkVisible, so successive
	 * runs alternate visible and invisible. stopBlink leaves the label visible.
	 */
	private Blinker blinker = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so pausing or stopping
	 * ends the loop after the next tick. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater =
			new Runnable() {
				@Override
				public void run() {
					if (audioService != null) {
						if (seekBar != null) {
							int progress = audioService.getCurrentPosition();
							if (progress != -1) {
								seekBar.setProgress(progress);
								setCurrentTime(TimeFormat.format(progress));
							} else {
								seekBar.setProgress(progress);
								setCurrentTime("0:00");
							}

							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressUpdater, 1000L);
							}
						}
					}
				}
			};

	/**
	 * The last text passed to setTrackTitle, even when the view was missing. It is saved in
	 * instance state and compared against the "no track" placeholder to decide when a title may be
	 * replaced.
	 */
	private String statusText;

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout to the base class.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio609836_activity_title);

		// The controls layout is inflated into the stub's place. With NO_ID the inflated root
		// keeps the id from its own layout rather than taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view is assumed to exist: many later methods dereference recyclerView
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppDefaults.getDefaultId(this);
		}

		boolean needGettingTrackInfo = false;
		// Every key read here has to match the key written in onSaveInstanceState, including the
		// spelling "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			needGettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needGettingTrackInfo = true;
			}
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The row to auto-play arrives as the AutoPlayTrack intent extra; -1 means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is requested from the manager, and any
		// other playlist is built directly from the track resource arrays. While the manager is
		// busy, its result arrives later as a broadcast once onStart registers the receiver.
		if (!Audio609836_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio609836_track_types,
						R.array.Audio609836_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While track info is on screen or being fetched, maxAge 0 is passed; otherwise a
				// saved copy up to a day old is allowed.
				long maxAge = ((showingTrackInfo || needGettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio609836/playlist_1";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Audio609836_track_files,
						R.array.Audio609836_track_titles,
						R.array.Audio609836_track_descriptions,
						R.array.Audio609836_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// The id is the activity class name, the same value expandPlaylist sets on its
				// playlist shell.
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the expandable flag and refresh
				// action are recomputed because there is no saved state to restore them from.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio609836_track_types,
						R.array.Audio609836_track_files);
			}
			if (Audio609836_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		Ads.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take its colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already waiting for a connection. The service replies
		// through serviceConnection.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev883951.app1030207.audio.action.START", null,
					Audio609836.this, AudioService.class);
			intent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYER_TYPE", 0);
			this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null. onStop unregisters and nulls all three, so
		// every start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.mivorio.dev883951.app1030207.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev883951.app1030207.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev883951.app1030207.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev883951.app1030207.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev883951.app1030207.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev883951.app1030207.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev883951.app1030207.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Before the service connects this shows the stopped state; serviceConnection calls it
		// again once bound.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only the manager-driven playlist is re-checked on return. A stored EXPANDED status
		// expands again and SAVED reloads with a one-day maximum age; any other status does
		// nothing.
		if (playlistExpandable) {
			Ads.refresh();
			PlaylistStatus status =
					Audio609836_PlaylistManager.readStatus(Audio609836.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the first fully visible row plus the playlist's player state and current track
		// before the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
		// nothing
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		Ads.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is neither saving nor expanding.
		if (playlistExpandable && !Audio609836_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbinds when a bind was only requested as well, so a connection still pending at stop is
		// not left behind.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Both views are dropped so the next title or seek update looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels a metadata fetch still running so its callback does not show a dialog on a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (this.trackInfoView != null) {
				View v =
						trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Publishes an empty playlist shell with this activity's folder, id and modes as the manager's
	 * current playlist, then sends EXPAND with the resource array ids and target filename.
	 * SAVE_AFTER_EXPANDING asks the manager to store the result. The outcome returns as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio609836_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio609836/playlist_1";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio609836_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio609836_track_files);
		intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio609836_track_titles);
		intent.putExtra(
				"com.mivorio.dev883951.app1030207.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio609836_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev883951.app1030207.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio609836_track_types);

		intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME",
				"Audio609836_playlist.json");
		intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio609836));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay happens only when the player is stopped, or paused on a different playlist.
		// Example: the player is paused on this same playlist, so nothing plays, but the autoplay
		// index is still cleared.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean reloading = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (!reloading &&
						audioService.isPaused())) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean reloading = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (!reloading &&
						audioService.isPaused())) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio609836");
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The playlist's current index moves even when the service is not yet available, so
			// the row selection is kept for later.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = (adapter != null) ? (AudioItem) adapter.getItem(position) :
				null;
		if (ai == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		// The service gets the playlist and a clean retry state before the play action with the
		// row index is sent.
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setResumePending(false);

		Intent intent =
				new Intent(audioService.getPlayAction(), null,
						Audio609836.this, audioService.getClass());
		intent.putExtra("com.mivorio.dev883951.app1030207.extra.TRACK_INDEX", position);
		startService(intent);
		// Dropping the cached title view makes updateControls treat the title as unset and refresh
		// it from the service.
		trackTitleView = null;

		// Starting the service does not bind it. Without a binding the same intent is used to
		// bind, and updateControls then runs from the connection callback.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		} else {
			updateControls();
		}
	}

	private SharedPreferences getPrefs() {
		// A named preference file shared by the repeat and shuffle settings. It is separate from
		// the activity's own preferences used for the list position.
		return getSharedPreferences("com.mivorio.dev883951.app1030207.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The service, the local playlist, the indicator and stored preference are all updated. commit
	 * writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Shuffling happens on the local playlist first. The service's playlist is shuffled only when
	 * its order differs from the local one, skipping a second shuffle when the two already agree.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toastText) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				boolean alreadyShuffled =
						(playlist != null) && servicePlaylist.hasSameOrder(playlist);
				if (!alreadyShuffled) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// When getPrefs returns a file, the stored value defaults to OFF, so the playlist and
		// service fallbacks are only reached when getPrefs returns null. A stored string that
		// names no constant makes valueOf throw.
		Playlist.RepeatMode mode = getStoredRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.PlaylistMode getShuffleMode() {
		// Same order as getRepeatMode: stored preference, then playlist, then service, then
		// SEQUENTIAL.
		Playlist.PlaylistMode mode = getStoredShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.PlaylistMode getStoredShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition() {
		// Reads from getPreferences, the activity's own file, with row 0 as the default.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		int index;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible. Row 0 is stored instead so the restore step
			// scrolls to a valid position.
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// playerState must be set on the playlist, since name() is called on it
						// directly.
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is forced into the toolbar with its own icon.
		// Otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh makes sense. A spinner requested earlier is
		// applied now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// SEQUENTIAL checks the off entry and every other mode checks the on entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistMode mode = getShuffleMode();
				menuItem = subMenu.findItem((mode == Playlist.PlaylistMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS select their own entries. Anything else keeps the off
				// entry.
				switch (mode) {
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}

				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list position is saved before the expansion replaces the adapter's playlist.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio609836");
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(),
									null, Audio609836.this,
									audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so the value returned is the base class's.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}
			// Repeat entries act only with a playlist present. Without one the selection goes to
			// the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				Intent intent;
				java.lang.String text = "";
				// With no active track the text comes from the playlist's current item. Otherwise
				// it is the service's title, unless empty or the placeholder, plus the URI for URL
				// items. An empty result falls back to the app name.
				if ((audioService == null) || !audioService.hasTrack()) {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						text = getNowPlayingText(playlist.getCurrentItem());
					}
				} else {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(
							getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppDefaults.getAppName(this, appNameId));
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}
			default: {
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Item group ids encode the action and each item id carries the row position for
		// onContextItemSelected. Group 6 is track info, 1 is ringtone (only on devices with phone
		// service), 2 is notification, 3 is alarm and 4 is share.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					menu.setHeaderTitle(ai.title);
					menu.add(
							6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && (hasPhoneService())) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(
							4, position, 0,
							R.string.audio_context_menu_share);

				}

			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position; -1 is left to the base class.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6) { // track info
			if (playlist != null) {
				AudioItem ai = playlist.getItem(index);
				if (ai != null) {
					pendingTrackItem = ai;
					// Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
					// fetch for pendingTrackItem.
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1: { // ringtone
				if (ringtoneEnabled) {
					// Write-settings access is checked first. handleRingtoneRequest then checks
					// the storage permission before the sound is set.
					if (canWriteSettings()) {
						handleRingtoneRequest(1, index);
					} else {
						handleWriteSettingsRequest(1, index);
					}
				}
				break;
			}
			case 2: { // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, index);
					} else {
						handleWriteSettingsRequest(2, index);
					}
				}
				break;
			}
			case 3: { // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, index);
					} else {
						handleWriteSettingsRequest(3, index);
					}
				}
				break;
			}
			case 4: { // share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							String text = getNowPlayingText(ai);
							if (text.length() == 0) {
								text = getString(
										R.string.listening_to,
										AppDefaults.getAppName(this, appNameId));
							}

							intent =
									new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Builds a play intent wrapped in a PendingIntent and hands it to the cache service so
			// playback starts once the download finishes. The bound service is used when
			// available, otherwise a DOWNLOAD intent with AUTOPLAY is sent. Each PendingIntent
			// gets its own request code from RequestCodes.next.
			case 11: { // download, then play
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if ((ai != null) && ai.isDownloadable() && !ai.type.isLiveStream()) {
						int requestCode = RequestCodes.next();

						String title = ai.title;

						Intent playIntent = new Intent("com.mivorio.dev883951.app1030207.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev883951.app1030207.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev883951.app1030207.extra.PLAYLIST_MANAGER_PREFIX",
								Audio609836_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev883951.app1030207.extra.TITLE", title);
						}
						// The nested load PendingIntent lets the player reload the saved playlist
						// file before playing.
						Intent loadIntent =
								Audio609836_PlaylistManager.createLoadIntent(this,
										"Audio609836_playlist.json");
						playIntent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent
										.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent =
								PendingIntent.getService(this, requestCode,
										playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(ai.uri, false, true,
										pendingIntent);
							} else {
								Intent cacheIntent =
										new Intent("com.mivorio.dev883951.app1030207.AudioCache.action.DOWNLOAD",
												null, this.getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI",
										ai.uri);
								cacheIntent.putExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio609836");
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queues a download without autoplay, either through the bound cache service or a
			// DOWNLOAD intent, with AUTOPLAY false.
			case 12: { // add to cache
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if ((ai != null) && ai.isDownloadable() && (!ai.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(ai.uri);
						} else {
							Intent cacheIntent =
											new Intent("com.mivorio.dev883951.app1030207.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
											AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", ai.uri);
							cacheIntent
									.putExtra("com.mivorio.dev883951.app1030207.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: { // cancel download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				break;
			}
			case 14:
			case 15: { // play
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio609836");
				break;
			}
			case 16: { // pause if current
				if ((audioService != null) && (playlist != null)) {
					boolean samePlaylist =
							playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing; other rows are ignored.
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						Intent intent =
								new Intent(audioService.getPauseAction(),
										null, Audio609836.this,
										audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: { // stop if current
				if ((audioService != null) && (playlist != null)) {
					boolean samePlaylist =
							playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						Intent intent =
								new Intent(audioService.getStopAction(),
										null, Audio609836.this,
										audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Rewinding the current track seeks it to 0. For any row, with the cache service
			// bound, the cached item size is set to 0. The list is redrawn only when something
			// changed.
			case 18: { // rewind
				if ((audioService != null) && (playlist != null)) {
					boolean restart = false;
					boolean samePlaylist =
							playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(index), 0);
						}
						restart = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(index), 0);
						restart = true;
					}
					if (restart) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes through the bound cache service or, without it, through a DELETE intent
			// carrying the track URI.
			case 19: { // delete from cache
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(ai.uri);
						} else {
							Intent deleteIntent =
									new Intent("com.mivorio.dev883951.app1030207.AudioCache.action.DELETE", null, this.getApplicationContext(),
											AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev883951.app1030207.extra.FROM_URI", ai.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private void handleRingtoneRequest(int type, int index) {
		// Type and row are kept in fields because the permission dialog and system result arrive
		// later. The type (1, 2 or 3) doubles as the permission request code matched in
		// onRequestPermissionsResult.
		permissionRequestCode = type;
		permissionTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the platform advises a rationale, a dialog explains it first and only its OK
			// button sends the request. Cancel, other buttons or dismissal clear the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio609836.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else { // no permission request necessary
			// The permission is already held, so the sound is set at once and the pending fields
			// are cleared.
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button constant; back or
		// outside-touch goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty grantResults array, which a cancelled request can produce, sets
				// nothing. The pending fields are cleared after every result, including the
				// default case.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	private void handleWriteSettingsRequest(int type, int index) {
		permissionRequestCode = type;
		permissionTrackIndex = index;
		// OK opens the system write-settings screen for this package with request code 50, which
		// onActivityResult picks up to continue the same request.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev883951.app1030207"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Runtime write-settings access exists only from Android M on, so earlier versions always
		// report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio609836.this);
		}
		return true;
	}

	private void loadTrackInfo(final AudioItem item, final ShoutcastInfo stats) {
		// Runs as the metadata task's result callback. The dialog swap is posted to the
		// main-thread handler so it runs on the UI thread even when the callback does not.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (Audio609836.this.handler != null) {
			Audio609836.this.handler.post(new Runnable() {
				public void run() {
					// The progress dialog 3 is removed before dialog 2 is shown, and the scroll
					// offset resets to the top for a new track.
					removeDialog(3);
					applyTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void applyTrackInfo(AudioItem item, ShoutcastInfo stats) {
		// Stats are compared with ShoutcastInfo.empty() by reference. Example: title "Track" with
		// song title "Song" becomes "Track", two line breaks, then "Song". A non-zero serverStatus
		// selects the online text.
		if ((stats != null) &&
				(stats != ShoutcastInfo.empty())) {
			String nl = System.getProperty("line.separator");
			if (stats.getSongTitle().length() > 0) {
				trackInfoTitle = item.title
						+ nl + nl + stats.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = getString((stats.serverStatus != 0) ?
					R.string.metadata_status_online : R.string.metadata_status_offline)
					+ nl
					+ getString(R.string.metadata_current_listeners,
					stats.currentListeners, stats.uniqueListeners)
					+ nl
					+ getString(R.string.metadata_peak_listeners, stats.peakListeners)
					+ nl
					+ getString(R.string.metadata_max_listeners, stats.maxListeners)
					+ nl
					+ getString(R.string.metadata_bitrate, stats.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those sections and
		// shows title, stats and description only.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoYear;

	private boolean isDifferentFromLastHtml(String uri) {
		// A null URI counts as not different, and a URI equal to lastBadHtml counts as the same.
		return ((uri != null)
				&& !uri.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: { // track info
				// The info view is inflated each time the dialog is created and kept in
				// trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
				trackInfoView =
						LayoutInflater.from(Audio609836.this)
								.inflate(R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// Both OK and cancel clear showingTrackInfo so the dialog
										// is not restored after recreation.
										showingTrackInfo = false;
									}
								}).create();
				break;
			}
			case 3: { // getting track info
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog stops a running fetch and forgets
								// the pending track. Without a running task nothing else happens
								// here.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each section's heading, divider line and text are shown together when its value
				// is non-empty and hidden with GONE otherwise.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView tv;
					View vs[];

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					vs = new View[2];
					vs[0] = trackInfoView.findViewById(R.id.artist_heading);
					vs[1] = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						for (View view : vs) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						for (View view : vs) {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vs = new View[2];
					vs[0] = trackInfoView.findViewById(R.id.album_heading);
					vs[1] = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						for (View view : vs) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						for (View view : vs) {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vs = new View[2];
					vs[0] = trackInfoView.findViewById(R.id.year_heading);
					vs[1] = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						for (View view : vs) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						for (View view : vs) {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vs = new View[2];
					vs[0] = trackInfoView.findViewById(R.id.shoutcast_heading);
					vs[1] = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						for (View view : vs) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						for (View view : vs) {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vs = new View[2];
					vs[0] = trackInfoView.findViewById(R.id.description_heading);
					vs[1] = trackInfoView.findViewById(R.id.description_line);

					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) &&
							(trackInfoDescription.length() > 0)) {
						for (View view : vs) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll makes it run after layout, so the restored
								// offset applies to the text just set.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						for (View view : vs) {
							if (view != null) {
								view.setVisibility(View.GONE);
							}
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// A live stream whose URI differs from lastBadHtml gets its stream metadata
					// fetched. Otherwise the info is shown at once with empty stats.
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(
								item.uri)) {
							pendingTrackItem = item;

							MetadataTask.Listener callback =
									new MetadataTask.Listener() {
										public void onResults(ShoutcastInfo stats) {
											loadTrackInfo(item, stats);
										}
									};
							ShoutcastMetadataTask task =
									new ShoutcastMetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							loadTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackItem = item;

						MetadataTask.Listener callback =
								new MetadataTask.Listener() {
									public void onResults(ShoutcastInfo stats) {
										loadTrackInfo(item, stats);
									}
								};

						// Assets are opened relative to the playlist folder. Example: folder
						// "Audio609836/playlist_1" and URI "a.mp3" open
						// "Audio609836/playlist_1/a.mp3". An IOException shows the info without
						// stats instead of leaving the progress dialog up.
						if (item.isAsset()) {
							AssetMetadataTask task =
									new AssetMetadataTask(callback);
							trackInfoTask = task;
							try {
								String baseFolder = playlist.folder;
								String file = item.uri;
								if ((baseFolder != null) && !("".equals(
										baseFolder))) {
									file = baseFolder + "/" + file;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											applyTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							// Any other track has its metadata read from its URI by
							// StreamMetadataTask.
							StreamMetadataTask streamTask =
									new StreamMetadataTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				} else { // no pending track item
					// With no pending track the progress dialog is removed in a posted runnable,
					// so the removal runs after the current showDialog call has finished.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes from the write-settings screen. If access is now granted and a request
		// is pending, it continues into handleRingtoneRequest, which checks storage next.
		// Otherwise the pending request is dropped.
		switch (requestCode) {
			case 50: // write settings screen
				if (canWriteSettings()) {
					if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
						handleRingtoneRequest(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		TelephonyManager teleMgr =
				(TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE
		// counts as none.
		return (teleMgr == null) || (teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setAsSound(int position, int type) {
		String error;

		// Checks in order: external storage mounted, playlist present, valid row, not a live
		// stream, and phone service for ringtones. The first failure shows a toast and nothing is
		// sent.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem ai = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						error = getString(R.string.unable_to_set_live_stream, getTypeLabel(
								type));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
						// SetRingtoneService receives the track, the playlist folder and the
						// RingtoneManager type, and reports back through the RINGTONE_SET or ERROR
						// broadcasts.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev883951.app1030207.SetRingtoneService.AUDIO_ITEM", ai);
						i.putExtra("com.mivorio.dev883951.app1030207.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev883951.app1030207.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			error = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeLabel(int ringtoneType) {
		// Only the three RingtoneManager types have labels. Any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
			default:
				break;
		}
		throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isCachedFilePresent(String fileName) {
		// Needs the cache service for the path. Null or empty names report false without touching
		// the disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private String getNowPlayingText(AudioItem ai) {
		String text = "";
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". URL
		// items append a space and the URI. Without a title the URI alone is used. The result is
		// always wrapped in the listening_to format.
		if ((ai != null) && (ai.title != null) && ai.title.length() > 0) {
			text = ai.title;
			String artist = ai.artist;
			String album = ai.album;
			String year = ai.year;
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));

			if (hasArtist || hasAlbum || hasYear) {
				text += " (";
				if (hasArtist) {
					text += artist;
					if (hasAlbum) {
						text += ", " + album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += ", " + year;
					}
				} else if (hasAlbum) {
					text += album;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					text += year;
				}
				text += ")";
			}

			if (ai.isUrl()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += ai.uri;
			}
		} else if ((ai != null) && (ai.uri != null) && (ai.uri.length() > 0)) {
			text = ai.uri;
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		if (v.getId() == R.id.play) {
			// Play sends the playlist's current index, or 0 without a playlist, after handing the
			// playlist to the service.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent =
						new Intent(audioService.getPlayAction(), null,
								Audio609836.this, audioService.getClass());
				int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev883951.app1030207.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev883951.app1030207.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio609836");
			}
		} else if (v.getId() == R.id.pause) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getPauseAction(), null,
								Audio609836.this, audioService.getClass());
				startService(intent);
			}
		} else if (v.getId() == R.id.stop) {
			if (audioService != null) {
				Intent intent =
						new Intent(audioService.getStopAction(), null,
								Audio609836.this, audioService.getClass());
				startService(intent);
			}
		} else if (v.getId() == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service.
			// Otherwise only the local current index moves and the rows are redrawn, without
			// starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent =
						new Intent(audioService.getPreviousAction(), null,
								Audio609836.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (v.getId() == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent =
						new Intent(audioService.getNextAction(), null,
								Audio609836.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (v.getId() == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode
			// counts as on.
			Playlist.PlaylistMode mode = getShuffleMode();
			if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (v.getId() == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			switch (getRepeatMode()) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	private void showRefreshAction() {
		// With the menu item present the spinner replaces its action view. Otherwise the request
		// is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private void updateControls() {
		// The seek bar is looked up again on every call because onStop nulls it.
		seekBar = (SeekBar) Audio609836.this
				.findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Active controls need a service playing this playlist. Any other case resets the seek
			// bar, times and title to the stopped "no track" state and stops the blink.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only when the view has not been
					// bound yet or the title is still the placeholder, so an error or custom text
					// is not overwritten.
					if ((trackTitleView == null) || (statusText == null) || statusText
							.equals(Audio609836.this.getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// The progress loop is started only while playing; progressUpdater keeps it
					// going from there.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Only user drags seek, and only while
				// this playlist is the one playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// nothing
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void loadPlaylist(long maxCacheAgeMilliSecs) {
		// The manager loads the named file if its saved copy is no older than the given age, and
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent =
				new Intent("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.action.LOAD", null,
						this, Audio609836_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME", "Audio609836_playlist.json");
		intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxCacheAgeMilliSecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent =
				new Intent("com.mivorio.dev883951.app1030207.Audio609836.PlaylistManager.action.SAVE", null,
						this, Audio609836_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev883951.app1030207.PlaylistManager.extra.FILENAME", "Audio609836_playlist.json");
		// The playlist is published to the manager before SAVE is sent, because the manager saves
		// its current playlist.
		Audio609836_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) { // refreshes play/pause state of controls
		// The pause button shows only when playing and the service's playlist is this one. Exactly
		// one of the two buttons is visible.
		int displayState = ((playing && isPlayingThisPlaylist())
				? View.GONE :
				View.VISIBLE);
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(displayState);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(
					(displayState == View.GONE) ? View.VISIBLE
							: View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE keeps the current drawable and takes the primary tint. Every other mode
			// resets the drawable and uses the secondary tint.
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryThemeColor,
							PorterDuff.Mode.SRC_IN);

					break;
				}
				case SHUFFLE: {
					shuffleButton.setColorFilter(primaryThemeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryThemeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the primary
			// tint, while OFF and any other mode end with the secondary tint.
			switch (mode) {
				case OFF: {
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryThemeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryThemeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryThemeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryThemeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// The toast is created empty once and then only has its text replaced, so quick
			// successive messages reuse one toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		// The view is looked up once and cached. A missing view just skips the update.
		if (totalTimeView == null) {
			totalTimeView = (TextView) Audio609836.this.findViewById(
					R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) Audio609836.this.findViewById(
					R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded before the view check, so the text survives into instance state
		// even while the view cannot be found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) Audio609836.this.findViewById(
					R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void stopBlink() {
		// Nothing happens until the current-time view has been looked up. After stopping, the
		// label is forced visible in case the blink left it hidden.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

}
