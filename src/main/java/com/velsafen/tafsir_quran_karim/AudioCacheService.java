/*
 * Keeps an in-memory audio cache map for the selected cache file inside an Android service, and
 * hands the slow work to separate loader, saver, updater and downloader services that it starts
 * with intents. Their results come back as local broadcasts; four inner receivers turn them into
 * item status changes and matching AudioCache broadcasts for the rest of the app. The shared state
 * is currentMap with currentFilename, plus a static registry of maps keyed by cache filename that
 * outlives any one service instance. Each started download adds to activeDownloads and puts the
 * service in the foreground; each finish, cancel or error takes one away, and at zero the map is
 * saved if it changed and the notification is removed. onCreate must run before any other method,
 * because it sets broadcastManager and registers the receivers.
 */
package com.velsafen.tafsir_quran_karim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance and call its public methods directly;
 * started clients send action intents that onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements CacheCallback {
   /**
    * Static, so a map stays registered after the service is destroyed; created lazily by
    * registerMap. A ConcurrentHashMap, so reads from other threads need no locking.
    */
   private static Map<String, AudioCacheMap> cacheMap;
   private AudioCacheLoaderReceiver loaderReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   LocalBroadcastManager broadcastManager;
   /**
    * Name of the cache file that currentMap belongs to, empty until switchCurrentFile sets it. It
    * is the default target of SAVE_CACHE and LOAD_CACHE, and the downloader receiver compares it
    * with each broadcast's cache filename.
    */
   String currentFilename = "";
   /**
    * Name whose load is in flight, or empty. loadFile skips a request for the same name, and only
    * loader results carrying this name are acted on.
    */
   private String loaderFilename;
   /**
    * A load to start once the running save finishes; the saver receiver loads it after SAVED,
    * CANCELLED or ERROR and then clears it.
    */
   private String pendingFilename = "";
   /**
    * Name whose save is in flight, or empty; startSaver skips a second save of the same name until
    * the saver receiver clears it.
    */
   private String saverFilename;
   /**
    * Set on every status change and on each accepted load; saveIfChanged saves only while this is
    * later than lastSaveTime.
    */
   private long lastChangeTime;
   /**
    * Set only when the saver reports SAVED for the name in saverFilename.
    */
   private long lastSaveTime;
   /**
    * Number of downloads started and not yet finished, cancelled or failed. It is clamped back to
    * 0 whenever it drops to or below 0, and reaching 0 triggers a save and leaves the foreground.
    */
   private int activeDownloads;
   /**
    * Optional extra listener; when non-null it gets each status change after the STATUS_CHANGE
    * broadcast.
    */
   private CacheCallback.StatusListener listener;
   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;
   /**
    * Keys of downloads in progress. Set to null, not left empty, once the last key is removed,
    * which is why isPending and the receivers check for null first.
    */
   private Set<String> pendingDownloads;

   /**
    * Turns delete results reported by a map into a DELETED broadcast, or an ERROR broadcast with
    * the unable_to_delete_file text naming the path.
    */
   private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
      @Override
      public void onDeleteResult(String filename, String path, boolean success) {
         if (success) {
            AudioCacheService.this.broadcastDeleted(filename, path);
         } else {
            AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
         }
      }
   };

   /**
    * Field initializers run in source order, so mapListener above is already set here; moving this
    * line above it would hand the map a null listener.
    */
   AudioCacheMap currentMap = new AudioCacheMap(this.mapListener);

   /**
    * Records each item status change: it stamps lastChangeTime so the change counts as unsaved,
    * then broadcasts STATUS_CHANGE with the state's enum name and the item key.
    */
   private CacheCallback.StatusListener statusListener = new CacheCallback.StatusListener() {
      @Override
      public void onStatusChanged(String key, CacheItem.CacheState status) {
         AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

         Intent intent = new Intent();
         intent.setAction("com.velsafen.tafsir_quran_karim.AudioCache.broadcast.STATUS_CHANGE");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("com.velsafen.tafsir_quran_karim.extra.STATUS", status.name());
         intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FILE", key);
         AudioCacheService.this.broadcastManager.sendBroadcast(intent);
         if (AudioCacheService.this.listener != null) {
            AudioCacheService.this.listener.onStatusChanged(key, status);
         }
      }
   };

   /**
    * Each bind returns a new binder that holds this service, so clients call its methods on the
    * same instance.
    */
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<>(this);
   }

   /**
    * Sets up the broadcast manager, network helper, notification channel and current map, then
    * registers each receiver once. The null checks keep a receiver from being registered twice.
    */
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      NetworkUtil.init(this);
      this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Notification channels exist only from Android O; the "audio_cache" id must match the one
      // getNotificationBuilder uses. Low importance, hidden on the lock screen, no badge, light or
      // vibration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         this.notificationManager.createNotificationChannel(channel);
      }
      // The field initializer already made a map; it is replaced only when it is null or the
      // shared EMPTY instance, so status changes are never attached to EMPTY.
      if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
         this.currentMap = new AudioCacheMap(this.mapListener);
      }
      // Without this, the map's status changes would not update lastChangeTime or reach other
      // components.
      this.currentMap.statusListener = this.statusListener;
      if (this.downloaderReceiver == null) {
         // Downloader broadcasts: started, progress, finished, cancelled and failed.
         IntentFilter filter = new IntentFilter("com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.downloaderReceiver = new FileDownloaderReceiver();
         if (this.downloaderReceiver != null) {
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
         }
      }
      if (this.saverReceiver == null) {
         // Saver results; only those whose filename matches saverFilename are acted on.
         IntentFilter filter = new IntentFilter("com.velsafen.tafsir_quran_karim.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.velsafen.tafsir_quran_karim.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.velsafen.tafsir_quran_karim.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.saverReceiver = new AudioCacheSaverReceiver();
         if (this.saverReceiver != null) {
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // Empty means no save is in flight, so the first startSaver call is not skipped.
            this.saverFilename = "";
         }
      }
      if (this.loaderReceiver == null) {
         // Loader results, including FILE_NOT_FOUND for a cache file that does not exist.
         IntentFilter filter = new IntentFilter("com.velsafen.tafsir_quran_karim.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.velsafen.tafsir_quran_karim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.velsafen.tafsir_quran_karim.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.velsafen.tafsir_quran_karim.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.loaderReceiver = new AudioCacheLoaderReceiver();
         if (this.loaderReceiver != null) {
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loaderFilename = "";
         }
      }
      if (this.updaterReceiver == null) {
         // Results from the updater service, which records downloads that belong to a cache file
         // other than the current one.
         IntentFilter filter = new IntentFilter("com.velsafen.tafsir_quran_karim.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.velsafen.tafsir_quran_karim.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.velsafen.tafsir_quran_karim.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.updaterReceiver = new AudioCacheUpdaterReceiver();
         if (this.updaterReceiver != null) {
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
         }
      }
   }

   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * Receivers are unregistered first so no result arrives while the map is being torn down.
    * saveIfChanged must run before currentMap is cleared, because startSaver needs the map.
    */
   public void onDestroy() {
      if (this.downloaderReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }
      if (this.saverReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.saverFilename = "";
      }
      if (this.loaderReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loaderFilename = "";
      }
      if (this.updaterReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
      }
      saveIfChanged();
      // The map may stay in the static registry after the service is gone; clearing its listeners
      // drops its references to this destroyed service.
      if (this.currentMap != null) {
         this.currentMap.statusListener = null;
         this.currentMap.deleteListener = null;
      }
      this.currentMap = null;
      super.onDestroy();
   }

   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
   }

   /**
    * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
    * later.
    */
   public boolean onUnbind(Intent intent) {
      return true;
   }

   /**
    * Every branch returns START_NOT_STICKY, so the system does not restart the service with a
    * null intent after killing it. The action is read without a null check, so a started intent
    * must carry an action.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      // START only brings the service up; the work happens in onCreate.
      if (action.equals("com.velsafen.tafsir_quran_karim.AudioCache.action.START")) {
         return START_NOT_STICKY;
      }
      String filename;
      // With no FILENAME extra, the save goes to currentFilename. With ONLY_IF_CHANGED set and
      // nothing changed, for example lastChangeTime 1000 and lastSaveTime 1200, no save starts.
      if (action.equals("com.velsafen.tafsir_quran_karim.AudioCache.action.SAVE_CACHE")) {
         filename = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME");
         if (filename == null || filename.length() == 0) {
            if (this.currentFilename != null && this.currentFilename.length() > 0) {
               filename = this.currentFilename;
            }
         }
         if (intent.getBooleanExtra("com.velsafen.tafsir_quran_karim.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()) {
            return START_NOT_STICKY;
         }
         // startSaver ignores a null or empty name, so with no extra and no current file nothing
         // happens.
         saveFile(filename);
      } else if (action.equals("com.velsafen.tafsir_quran_karim.AudioCache.action.LOAD_CACHE")) {
         filename = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME");
         if (filename == null || filename.length() == 0) {
            if (this.currentFilename != null && this.currentFilename.length() > 0) {
               filename = this.currentFilename;
            }
         }
         // loadFile ignores an empty name and a name already loading.
         loadFile(filename);
      } else if (action.equals("com.velsafen.tafsir_quran_karim.AudioCache.action.SET_ITEM")) {
         // SET_ITEM is accepted and ignored.
         return START_NOT_STICKY;
      } else {
         if (action.equals("com.velsafen.tafsir_quran_karim.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the cache key; the boolean result is not reported to the sender.
            downloadFile(
                  intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI"),
                  intent.getBooleanExtra("com.velsafen.tafsir_quran_karim.extra.OVERWRITE", false),
                  intent.getBooleanExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY", false),
                  intent.getParcelableExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY_INTENT")
            );
         } else if (action.equals("com.velsafen.tafsir_quran_karim.AudioCache.action.DELETE")) {
            // FROM_URI names the cache key whose downloaded file is removed.
            deleteCachedFile(intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI"));
         }
      }
      return START_NOT_STICKY;
   }

   /**
    * When no map is registered under the name, a fresh map is created, registered and filled by a
    * new load. Otherwise the registered map is reused, its listeners are reattached, and when
    * saveCurrent is true the current map's entries are merged into it first. With an empty name
    * getMap returns null, and registerMap and loadFile both ignore it, so the new map stays
    * unregistered.
    */
   void switchCurrentFile(String filename, boolean saveCurrent) {
      AudioCacheMap map = getMap(filename);
      if (map == null) {
         this.currentMap = new AudioCacheMap(this.mapListener);
         this.currentMap.statusListener = this.statusListener;
         registerMap(filename, this.currentMap);
         loadFile(filename);
      } else {
         map.deleteListener = this.mapListener;
         map.statusListener = this.statusListener;
         if (saveCurrent && this.currentMap != null && map != this.currentMap) {
            map.mergeFrom(this.currentMap);
         }
         this.currentMap = map;
      }
      // Set last in both branches; the loader receiver accepts LOADED only for this name, and the
      // load started above finishes later, after this line has run.
      this.currentFilename = filename;
   }

   /**
    * A null or empty name is ignored. A null map removes the entry, which also keeps null from
    * being stored, since ConcurrentHashMap rejects null values.
    */
   public static void registerMap(String filename, AudioCacheMap map) {
      if (filename != null && filename.length() > 0) {
         if (cacheMap == null) {
            cacheMap = new ConcurrentHashMap<>();
         }
         if (cacheMap != null) {
            if (map != null) {
               cacheMap.put(filename, map);
            } else {
               cacheMap.remove(filename);
            }
         }
      }
   }

   /**
    * Returns null for a null or empty name, before any map was registered, or when the name is not
    * registered.
    */
   public static AudioCacheMap getMap(String filename) {
      if (filename != null && filename.length() > 0 && cacheMap != null) {
         return cacheMap.get(filename);
      }
      return null;
   }

   /**
    * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences;
    * for "a.cache" the key is "notfound_a.cache". apply writes to disk in the background.
    */
   private static void markNotFound(Context context, String filename) {
      if (filename != null) {
         if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs == null) {
               return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putBoolean("notfound_" + filename, true);
               editor.apply();
            }
         }
      }
   }

   /**
    * Reads the flag set by markNotFound, false when absent. Unlike markNotFound it calls length()
    * without a null check, so callers must pass a non-null name.
    */
   static boolean isNotFound(Context context, String filename) {
      if (filename.length() > 0) {
         SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (prefs != null) {
            return prefs.getBoolean("notfound_" + filename, false);
         }
      }
      return false;
   }

   /**
    * Saves the current map under currentFilename. startSaver still skips an empty name or a save
    * of that name already in flight.
    */
   private void saveIfChanged() {
      if (hasUnsavedChanges()) {
         startSaver(currentFilename, this.currentMap);
      }
   }

   /**
    * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
    */
   private boolean hasUnsavedChanges() {
      return this.lastChangeTime > this.lastSaveTime;
   }

   /**
    * When the updater reports SAVED, an autoplay intent is fired if requested. DOWNLOADED is
    * always broadcast, but only a pending key also updates the pending set and the active count.
    * CANCELLED and ERROR act only on pending keys and broadcast nothing.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velsafen.tafsir_quran_karim.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.KEY");
            if (key != null && key.length() > 0) {
               String path = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.PATH");
               if (intent.getBooleanExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY", false)) {
                  PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY_INTENT");
                  if (autoplayIntent != null) {
                     try {
                        // A cancelled PendingIntent throws; the exception is ignored so the
                        // bookkeeping below still runs.
                        autoplayIntent.send();
                     } catch (PendingIntent.CanceledException e) {
                     }
                  }
               }
               // isPending has already shown pendingDownloads to be non-null, so it can be used
               // directly here.
               if (isPending(key)) {
                  AudioCacheService.this.pendingDownloads.remove(key);
                  if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                     AudioCacheService.this.pendingDownloads = null;
                  }
                  AudioCacheService.this.broadcastDownloaded(key, path);
                  AudioCacheService.this.activeDownloads--;
                  // When the last active download ends: clamp the count, save pending changes, and
                  // leave the foreground, where true also removes the notification.
                  if (AudioCacheService.this.activeDownloads <= 0) {
                     AudioCacheService.this.activeDownloads = 0;
                     saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                     return;
                  }
                  return;
               }
               AudioCacheService.this.broadcastDownloaded(key, path);
            }
         } else if ("com.velsafen.tafsir_quran_karim.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.KEY");
            if (key != null && key.length() > 0 && isPending(key)) {
               if (AudioCacheService.this.pendingDownloads != null) {
                  AudioCacheService.this.pendingDownloads.remove(key);
                  if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                     AudioCacheService.this.pendingDownloads = null;
                  }
               }
               AudioCacheService.this.activeDownloads--;
               if (AudioCacheService.this.activeDownloads <= 0) {
                  AudioCacheService.this.activeDownloads = 0;
                  saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
               }
            }
         } else if ("com.velsafen.tafsir_quran_karim.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.KEY");
            if (key != null && key.length() > 0 && isPending(key)) {
               if (AudioCacheService.this.pendingDownloads != null) {
                  AudioCacheService.this.pendingDownloads.remove(key);
                  if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                     AudioCacheService.this.pendingDownloads = null;
                  }
               }
               AudioCacheService.this.activeDownloads--;
               if (AudioCacheService.this.activeDownloads <= 0) {
                  AudioCacheService.this.activeDownloads = 0;
                  saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
               }
            }
         }
      }
   }

   /**
    * Results for any name other than saverFilename belong to an earlier save and are ignored.
    * Every accepted outcome clears saverFilename so the next save can start, then starts any load
    * queued in pendingFilename.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velsafen.tafsir_quran_karim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME");
            if (filename != null && filename.equals(AudioCacheService.this.saverFilename)) {
               // Only SAVED updates lastSaveTime; after CANCELLED or ERROR the changes still count
               // as unsaved and the next saveIfChanged retries.
               AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
               AudioCacheService.this.broadcastSaved(filename);
               AudioCacheService.this.saverFilename = "";
               if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                  // loadFile leaves pendingFilename set when it skips a name already loading; the
                  // reset below clears it in every case.
                  AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                  AudioCacheService.this.pendingFilename = "";
               }
            }
         } else if ("com.velsafen.tafsir_quran_karim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME");
            if (filename != null && filename.equals(AudioCacheService.this.saverFilename)) {
               AudioCacheService.this.broadcastCancelled(filename);
               AudioCacheService.this.saverFilename = "";
               if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                  AudioCacheService.this.pendingFilename = "";
               }
            }
         } else if ("com.velsafen.tafsir_quran_karim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME");
            if (filename != null && filename.equals(AudioCacheService.this.saverFilename)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.saverFilename = "";
               if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                  AudioCacheService.this.pendingFilename = "";
               }
            }
         }
      }
   }

   /**
    * Plain loads are accepted only for the current file. MERGE_AND_DELETE loads instead fold
    * another cache file into the current one and then remove that file.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velsafen.tafsir_quran_karim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
               return;
            }
            // Merge case, only for a different file that has a registered map. Example: current
            // "b", loaded "a": b's entries are merged into a's map, that map becomes current and
            // is registered as "b", then file "a" is deleted, flagged not found and removed from
            // the registry.
            if (intent.getBooleanExtra("com.velsafen.tafsir_quran_karim.extra.MERGE_AND_DELETE", false)) {
               boolean deleteOldFile = false;
               if (filename != null) {
                  if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                     AudioCacheMap map = AudioCacheService.getMap(filename);
                     if (map != null) {
                        if (map != null) {
                           map.deleteListener = AudioCacheService.this.mapListener;
                           map.statusListener = AudioCacheService.this.statusListener;
                           if (map != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null) {
                              map.mergeFrom(AudioCacheService.this.currentMap);
                           }
                           AudioCacheService.this.currentMap = map;
                           // Registered under the current name, so the merged data is found and
                           // saved as the current file from now on.
                           AudioCacheService.registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.currentMap);
                        }
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory; the delete runs in the background and its result is ignored.
                        File file = AudioCacheService.this.getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if (file.exists()) {
                           new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                              @Override
                              public void onResult(boolean success) {
                              }
                           }).execute(path);
                        }
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMap != null) {
                           AudioCacheService.cacheMap.remove(filename);
                        }
                        deleteOldFile = true;
                     }
                  }
               }
               // Stamping lastChangeTime makes the merged map count as unsaved, so the next
               // saveIfChanged writes it under the current name.
               if (deleteOldFile) {
                  AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                  AudioCacheService.this.broadcastLoaded(filename);
               }
            } else if (filename.equals(AudioCacheService.this.currentFilename)) {
               // switchCurrentFile takes the map registered under this name and merges the current
               // entries into it. loaderFilename is cleared only afterwards, so if
               // switchCurrentFile has to call loadFile it sees the same name still loading and
               // does not start a second load.
               AudioCacheService.this.switchCurrentFile(filename, true);
               if (filename.equals(AudioCacheService.this.pendingFilename)) {
                  AudioCacheService.this.pendingFilename = "";
               }
               // Loaded data counts as a change, so it is written back on the next saveIfChanged.
               AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
               AudioCacheService.this.broadcastLoaded(filename);
               AudioCacheService.this.loaderFilename = "";
            }
         } else if ("com.velsafen.tafsir_quran_karim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME");
            if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
               AudioCacheService.this.broadcastCancelled(filename);
               AudioCacheService.this.loaderFilename = "";
            }
         } else if ("com.velsafen.tafsir_quran_karim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            // In merge mode a missing file is only recorded as not found, with no broadcast.
            // Otherwise a generic error goes out for the load in flight.
            String filename = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME");
            if (intent.getBooleanExtra("com.velsafen.tafsir_quran_karim.extra.MERGE_AND_DELETE", false)) {
               AudioCacheService.markNotFound(AudioCacheService.this, filename);
            } else if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loaderFilename = "";
            }
         } else if ("com.velsafen.tafsir_quran_karim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME");
            // Errors while merging are dropped without a broadcast, and loaderFilename is not
            // touched.
            if (intent.getBooleanExtra("com.velsafen.tafsir_quran_karim.extra.MERGE_AND_DELETE", false)) {
               return;
            }
            if (filename != null && filename.equals(AudioCacheService.this.loaderFilename)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loaderFilename = "";
            }
         }
      }
   }

   /**
    * AUDIO_CACHE_FILENAME is the cache file that was current when the download began. Broadcasts
    * for another file are still applied to the current map when its isAvailable accepts the key.
    * The action matches at most one branch below, so the first plain if and the later chain never
    * both run.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String filename = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.AUDIO_CACHE_FILENAME");
         boolean isCurrentFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);
         if ("com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String key = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI");
            // The key is added to pendingDownloads even if it was started elsewhere, so the
            // matching end event will also decrement the active count.
            if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.currentMap.isAvailable(key))) {
               String path = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.TO_PATH");
               AudioCacheService.this.currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
               AudioCacheService.this.addPendingDownload(key);
               AudioCacheService.this.broadcastDownloading(key, path);
            }
         }
         if ("com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String key = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI");
            if (key != null && key.length() > 0) {
               if (isCurrentFile || AudioCacheService.this.currentMap.isAvailable(key)) {
                  String path = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.TO_PATH");
                  AudioCacheService.this.currentMap.setSaved(key, true);
                  AudioCacheService.this.currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                  if (intent.getBooleanExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY", false)) {
                     PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY_INTENT");
                     if (autoplayIntent != null) {
                        try {
                           autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                     }
                  }
                  // Read before the key is removed below, because removal makes isPending false. A
                  // download for the current file counts as pending even if its key was never
                  // added.
                  boolean wasPending = isCurrentFile || AudioCacheService.this.isPending(key);
                  if (AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(key);
                     if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }
                  // Sent whether or not the key was pending; only the active count depends on
                  // wasPending.
                  AudioCacheService.this.broadcastDownloaded(key, path);
                  if (wasPending) {
                     AudioCacheService.this.activeDownloads--;
                     if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }
               // Runs even after the block above has updated the current map. A download for file
               // "a" whose key the current map of "b" also accepts updates both.
               if (!isCurrentFile) {
                  // The download belongs to another cache file: let the updater record it there
                  String path = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.TO_PATH");
                  if (filename != null) {
                     if (filename.length() > 0) {
                        if (key != null) {
                           if (key.length() > 0 && path != null && path.length() > 0) {
                              // Explicit intent for AudioCacheUpdater with an action and no data
                              // URI. All extras from the downloader broadcast are copied,
                              // including any autoplay flag and PendingIntent, then the file name,
                              // key and path are set explicitly.
                              Intent intentAudioCacheUpdater = new Intent(
                                    "com.velsafen.tafsir_quran_karim.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                              );

                              if (intent != null) {
                                 intentAudioCacheUpdater.putExtras(intent.getExtras());
                              }
                              intentAudioCacheUpdater.putExtra("com.velsafen.tafsir_quran_karim.extra.AUDIO_CACHE_FILENAME", filename);
                              intentAudioCacheUpdater.putExtra("com.velsafen.tafsir_quran_karim.extra.KEY", key);
                              intentAudioCacheUpdater.putExtra("com.velsafen.tafsir_quran_karim.extra.PATH", path);
                              // Starts the updater as a foreground service; on Android O and later
                              // a service started this way must call startForeground soon after it
                              // starts.
                              ContextCompat.startForegroundService(AudioCacheService.this, intentAudioCacheUpdater);
                           }
                        }
                     }
                  }

               }
            }
         } else if ("com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.PROGRESS".equals(action)) {
            // Only updates the progress notification; no status change or broadcast is sent for
            // progress.
            String key = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI");
            if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.currentMap.isAvailable(key))) {
               long progress = intent.getLongExtra("com.velsafen.tafsir_quran_karim.extra.PROGRESS_BYTES", 0);
               long total = intent.getLongExtra("com.velsafen.tafsir_quran_karim.extra.TOTAL_BYTES", 0);
               String toPath = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.TO_PATH");
               // Shows only the last path segment, trying '/' and then '\\'; for example
               // "/data/files/audio/abc.mp3" becomes "abc.mp3". A null path leaves the text empty.
               String fileName = "";
               if (toPath != null) {
                  fileName = toPath;
                  int index = fileName.lastIndexOf('/');
                  if (index < 0) {
                     index = fileName.lastIndexOf('\\');
                  }
                  if (index >= 0) {
                     fileName = fileName.substring(index + 1);
                  }
               }
               // The builder is shared, so this replaces the text and progress of earlier calls.
               // Byte counts are cast to int for setProgress.
               Notification notification = AudioCacheService.this.getNotificationBuilder()
                                                .setContentText(fileName)
                                                .setProgress((int) total, (int) progress, false)
                                                .build();
               // Same id as the startForeground call in downloadFile, so this updates the
               // foreground notification rather than adding another.
               AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }
         } else if ("com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String key = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI");
            if (key == null || key.length() <= 0 || (!isCurrentFile && !AudioCacheService.this.currentMap.isAvailable(key))) {
               return;
            }
            // Every accepted key is marked CANCELLED, but the pending set and the count change
            // only for the current file or a pending key.
            AudioCacheService.this.currentMap.setStatus(key, CacheItem.CacheState.CANCELLED);
            if (!isCurrentFile && !AudioCacheService.this.isPending(key)) {
               return;
            }
            if (AudioCacheService.this.pendingDownloads != null) {
               AudioCacheService.this.pendingDownloads.remove(key);
               if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                  AudioCacheService.this.pendingDownloads = null;
               }
            }
            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
               AudioCacheService.this.activeDownloads = 0;
               saveIfChanged();
               AudioCacheService.this.stopForeground(true);
            }
         } else if ("com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI");
            if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.currentMap.isAvailable(key))) {
               AudioCacheService.this.currentMap.setStatus(key, CacheItem.CacheState.ERROR);
               String errorMessage = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.ERROR_MESSAGE");
               // With no message, a generic error with an empty FILE extra is sent. Otherwise the
               // message goes out through broadcastErrorMessage, with the key in FILE.
               if (errorMessage == null || errorMessage.length() <= 0) {
                  AudioCacheService.this.broadcastError();
               } else {
                  AudioCacheService.this.broadcastErrorMessage(key, errorMessage);
               }
               // Bookkeeping mirrors CANCELLED: only the current file or a pending key affects the
               // pending set and the active count.
               if (isCurrentFile || AudioCacheService.this.isPending(key)) {
                  if (AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(key);
                     if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }
                  AudioCacheService.this.activeDownloads--;
                  if (AudioCacheService.this.activeDownloads <= 0) {
                     AudioCacheService.this.activeDownloads = 0;
                     saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               }
            }
         }
      }

   }


   /**
    * These accessors forward to the current map. With no map they return false, false,
    * CacheItem.empty() or "", and the setters below do nothing.
    */
   public boolean isAvailable(String key) {
      if (this.currentMap != null) {
         return this.currentMap.isAvailable(key);
      }
      return false;
   }

   public boolean isCached(String key) {
      if (this.currentMap != null) {
         return this.currentMap.contains(key);
      }
      return false;
   }

   public CacheItem getItem(String key) {
      if (this.currentMap != null) {
         return this.currentMap.getItem(key);
      }
      return CacheItem.empty();
   }

   public String getPath(String key) {
      if (this.currentMap != null) {
         return this.currentMap.getPath(key);
      }
      return "";
   }

   public void setItemStatus(String key, CacheItem.CacheState status) {
      if (this.currentMap != null) {
         this.currentMap.setStatus(key, status);
      }
   }

   /**
    * Each AudioCache broadcast goes through LocalBroadcastManager, so it stays inside this app's
    * process. CATEGORY_DEFAULT is added to each outgoing intent.
    */
   void broadcastLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.velsafen.tafsir_quran_karim.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   void broadcastCancelled(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.velsafen.tafsir_quran_karim.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.velsafen.tafsir_quran_karim.AudioCache.broadcast.SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   void broadcastDownloading(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.velsafen.tafsir_quran_karim.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI", key);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.TO_PATH", path);
      this.broadcastManager.sendBroadcast(intent);
   }

   void broadcastDownloaded(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.velsafen.tafsir_quran_karim.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI", key);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.TO_PATH", path);
      this.broadcastManager.sendBroadcast(intent);
   }

   void broadcastDeleted(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.velsafen.tafsir_quran_karim.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI", key);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.TO_PATH", path);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Sends no ERROR_MESSAGE extra; receivers cannot tell which file or key failed.
    */
   void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.velsafen.tafsir_quran_karim.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FILE", "");
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * The FILE extra carries whatever name the caller passes, a cache key for download and delete
    * errors.
    */
   void broadcastErrorMessage(String filename, String message) {
      Intent intent = new Intent();
      intent.setAction("com.velsafen.tafsir_quran_karim.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FILE", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Always saves currentMap; passing another name registers the current map under that name and
    * writes it there.
    */
   void saveFile(String filename) {
      startSaver(filename, this.currentMap);
   }

   /**
    * A null or empty name, or the name already loading, is ignored. loaderFilename is set before
    * the loader starts, so loader results for this name are accepted and a repeat request is
    * skipped. A load queued in pendingFilename for the same name is dropped as now started.
    */
   void loadFile(String filename) {
      if (filename != null && filename.length() > 0 && !filename.equals(this.loaderFilename)) {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME", filename);
         this.loaderFilename = filename;
         startService(intent);
         if (filename.equals(this.pendingFilename)) {
            this.pendingFilename = "";
         }
      }
   }

   /**
    * The map is registered before the saver starts, so getMap(filename) returns it once the saver
    * runs. saverFilename marks the save as in flight, and a second save of the same name is
    * skipped until the saver reports back.
    */
   private void startSaver(String filename, AudioCacheMap map) {
      if (filename != null && filename.length() > 0 && map != null && !filename.equals(saverFilename)) {
         Intent intent = new Intent(this, AudioCacheSaver.class);
         registerMap(filename, map);
         intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME", filename);
         this.saverFilename = filename;
         // Started as a foreground service, which on Android O and later lets it start while the
         // app is in the background.
         ContextCompat.startForegroundService(this, intent);
      }
   }

   /**
    * False for a null key or while no downloads are pending.
    */
   boolean isPending(String key) {
      return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
   }

   /**
    * Built once and reused by every download notification. It uses the "audio_cache" channel made
    * in onCreate, is ongoing, alerts only once and shows no timestamp.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if (this.notificationBuilder == null) {
         this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
      }
      return this.notificationBuilder;
   }

   /**
    * ArraySet keeps the usually small set of pending keys compact; a repeated key is stored once.
    */
   private void addPendingDownload(String key) {
      if (this.pendingDownloads == null) {
         this.pendingDownloads = new ArraySet<>();
      }
      this.pendingDownloads.add(key);
   }

   /**
    * Download with no overwrite and no autoplay; the result is the same boolean as downloadFile.
    */
   public boolean queueDownload(String address) {
      return downloadFile(address, false, false, null);
   }

   /**
    * Returns true when the download is already pending, already cached, or has just been started.
    * Returns false when there is no current map, no address, or no network. The active count and
    * the foreground notification are updated only when the download starts.
    */
   public boolean downloadFile(String address, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      // Checked before the map and address checks, so a repeat request for a running download
      // returns true with no side effects.
      if (isPending(address)) {
         return true;
      }
      if (this.currentMap == null || address == null || address.length() <= 0) {
         return false;
      }
      // Reads as: not overwriting and the key already cached. If its file exists the item becomes
      // READY and ALREADY_IN_CACHE is broadcast with the existing path. If the entry exists but
      // its file is gone, the download goes ahead.
      if (!(overwrite || !this.currentMap.contains(address))) {
         String existingPath = this.currentMap.getPath(address);
         if (new File(existingPath).exists()) {
            this.currentMap.setStatus(address, CacheItem.CacheState.READY);
            Intent intent = new Intent();
            intent.setAction("com.velsafen.tafsir_quran_karim.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI", address);
            intent.putExtra("com.velsafen.tafsir_quran_karim.extra.TO_PATH", existingPath);
            this.broadcastManager.sendBroadcast(intent);
            return true;
         }
      }
      // Offline requests return false before any item state is changed.
      if (!NetworkUtil.isOnline()) {
         return false;
      }
      // The item is QUEUED and its temporary path recorded before the downloader starts, so the
      // TO_PATH sent below is the path stored in the map.
      this.currentMap.setStatus(address, CacheItem.CacheState.QUEUED);
      // The mkdirs result is ignored; a directory that already exists is fine.
      new File(this.currentMap.directory()).mkdirs();
      String tempPath = this.currentMap.tempPath(address);
      this.currentMap.setPath(address, tempPath);

      Intent downloadIntent = new Intent(this, FileDownloader.class);

      downloadIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI", address);
      downloadIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.TO_PATH", this.currentMap.getPath(address));
      downloadIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.ACCEPT_HEADER", "audio/*");
      downloadIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY", autoplay);
      // Tags the download with the cache file current now, which lets the receiver route the
      // result to the updater if the current file has changed by then.
      downloadIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
      downloadIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) {
         downloadIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      // The downloader always gets OVERWRITE false; the overwrite parameter only decides whether
      // an existing cached file is reused above.
      downloadIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.OVERWRITE", false);
      ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
      // A text/html response is listed as unacceptable for this audio download.
      unacceptableMimeTypes.add("text/html");
      downloadIntent.putStringArrayListExtra("com.velsafen.tafsir_quran_karim.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
      Notification downloadNotification = getNotificationBuilder().setContentText("").setProgress(0, 0, false).build();
      // Each started download adds one to activeDownloads and its key to pendingDownloads; the
      // downloader and updater receivers undo both on DOWNLOADED, CANCELLED or ERROR.
      // startForeground shows the shared notification with empty text and no progress yet.
      this.activeDownloads++;
      startForeground(R.id.audio_download_notification, downloadNotification);
      startService(downloadIntent);
      addPendingDownload(address);
      return true;
   }

   /**
    * Returns false if there is no map, the key is empty, or the key is not
    * cached. An entry with an empty path counts as success and nothing is changed.
    */
   public boolean deleteCachedFile(String filename) {
      if (this.currentMap == null || filename == null || filename.length() <= 0 || !this.currentMap.contains(filename)) {
         return false;
      }
      String path = this.currentMap.getPath(filename);
      if (path == null || path.length() <= 0) {
         return true;
      }
      // An existing file is deleted in the background. On success the entry is marked unsaved and
      // READY and DELETED is broadcast; on failure an error naming the path is sent. The callback
      // reads currentMap when it runs, not when the delete started.
      if (new File(path).exists()) {
         new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
               if (success) {
                  AudioCacheService.this.currentMap.setSaved(filename, false);
                  AudioCacheService.this.currentMap.setStatus(filename, CacheItem.CacheState.READY);
                  AudioCacheService.this.broadcastDeleted(filename, path);
                  return;
               }
               AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
         }).execute(path);
      } else {
         // With no file on disk, the entry is only reset to unsaved and READY, and no broadcast is
         // sent.
         this.currentMap.setSaved(filename, false);
         this.currentMap.setStatus(filename, CacheItem.CacheState.READY);
      }
      return true;
   }

   /**
    * These setters write straight to the current map and do nothing when there is none.
    */
   public void setItemProgress(String key, int progress) {
      if (this.currentMap != null) {
         this.currentMap.setProgress(key, progress);
      }
   }

   public void setSavedFlag(String key, boolean flag) {
      if (this.currentMap != null) {
         this.currentMap.setSaved(key, flag);
      }
   }

   public void setPlaybackPosition(String key, int position) {
      if (this.currentMap != null) {
         this.currentMap.setPosition(key, position);
      }
   }
}
