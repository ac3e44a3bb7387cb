/*
 * A foreground service that shows an ongoing notification for a play in progress, with one button
 * that starts, pauses or continues the play's timer. Clients bind through RunServiceBinder to
 * reach the instance, call start to build the notification and go foreground, call update to
 * rebuild and repost it as the play changes, and call stop to remove it. The timer button sends a
 * broadcast to the nested Receiver, which reaches the toggler through static fields. Those fields
 * are set on every notification build and cleared when this service is destroyed. onCreate creates
 * the notification channel on Android O and later, before any notification needs it.
 */
package nl.pelnotia.boardgamestats.main;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Play;

public class NowPlayingService extends Service {

    private static final String notificationChannelId = "nowPlayingNotification";
    /**
     * start and update share this id, so update replaces the foreground notification in place
     * instead of adding a second one.
     */
    private static final int notificationId = 1;

    private final IBinder serviceBinder = new RunServiceBinder();

    public NowPlayingService() {}

    /**
     * Builds the notification from the play's current timer state. As a side effect, it points the
     * receiver's static fields at this service and the given toggler, so the most recent build
     * decides what the button toggles.
     */
    private Notification createNotification(Play play, TimerToggler timerToggler) {

        Receiver.service = this;
        Receiver.timerToggler = timerToggler;

        Notification notification;

        // If the play has no game, the title is formatted with an empty name.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, notificationChannelId)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                        .setOngoing(true)
                        .setSilent(true)
                        .setSmallIcon(R.drawable.icon_outline_simple)
                        .setContentTitle(
                                String.format(
                                        getString(R.string.status_playing_x),
                                        (play.getPlayedGame() == null ? "" : play.getPlayedGame().getName())
                                )
                        )
                ;

        String  buttonTitle;

        // There are three states. With no timer, the button offers to start one. When paused, the
        // text shows the elapsed time and the button offers to continue. When running, a live
        // chronometer is shown and the button offers to pause.
        if (play.isHasPlayTimer()) {

            if (play.isPlayTimerPaused()) {

                String status = getString(R.string.status_paused);
                // The seconds counter takes priority. Otherwise, the stored duration is multiplied
                // by 60 as minutes: for example, a duration of 90 becomes 5400 seconds and is
                // shown as " – 1:30:00".
                if (play.getPlayTimeCounter() > 0) {

                    status += durationText(play.getPlayTimeCounter(), " – ");
                } else if (play.getDuration() != null && play.getDuration().intValue() > 0) {

                    status += durationText(play.getDuration().intValue() * 60, " – ");
                }

                builder.setContentText(status);

                buttonTitle = getString(R.string.button_continue_timer);
            } else {

                // setWhen is back-dated by the counter, so the system chronometer starts at the
                // elapsed time and keeps ticking without further updates. For example, a counter
                // of 125 makes it show 2:05 at once.
                builder
                        .setWhen(System.currentTimeMillis() - (play.getPlayTimeCounter() * 1000L))
                        .setUsesChronometer(true)
                        .setContentText(getString(R.string.status_playing));

                buttonTitle = getString(R.string.button_pause_timer);
            }
        } else {

            builder.setContentText(getString(R.string.status_no_timer));

            buttonTitle = getString(R.string.button_start_timer);
        }

        Intent intent = new Intent(this, Receiver.class);
        intent.setAction("toggle_timer");
        // The broadcast carries no extras, because the receiver acts on the action string alone.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(R.drawable.stopwatch_thin, buttonTitle, pendingIntent);

        Intent notificationIntent = new Intent(this, EditActivity.class);
        // REORDER_TO_FRONT brings an existing EditActivity forward instead of stacking a new
        // instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingNotificationIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingNotificationIntent);

        notification = builder.build();

        return notification;
    }

    /**
     * Formats seconds as H:MM:SS after startPart. For example, 3725 gives 1 hour, 2 minutes and 5
     * seconds, shown as "1:02:05". Hours are neither padded nor capped, and zero returns an empty
     * string without the prefix.
     */
    private String durationText(int durationInSeconds, String startPart) {

        if (durationInSeconds == 0) return "";

        int seconds = durationInSeconds % 60;
        durationInSeconds /= 60;
        int minutes = durationInSeconds % 60;
        durationInSeconds /= 60;

        return startPart + durationInSeconds + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return serviceBinder;

    }

    @Override
    public void onCreate() {

        // Create the notification channel for the foreground service
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {

            // The notification itself is marked silent, so default importance does not make it
            // sound.
            NotificationChannel channel =
                    new NotificationChannel(
                            notificationChannelId,
                            "NowPlayingChannel",
                            NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("BG Stats channel for Now Playing timer.");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {

        // Removes the foreground notification first. The receiver's statics are cleared only if
        // they still point at this instance, so a newer service's fields survive.
        stop();
        if (Receiver.service == this) {

            Receiver.service = null;
            Receiver.timerToggler = null;
        }
    }

    /**
     * Builds the notification and promotes the service to the foreground. Android 14 and later
     * need an explicit type, so special use is passed there and 0 below that. Any failure is
     * logged and swallowed, so the caller gets no signal that the notification is absent.
     */
    public void start(Play play, TimerToggler timerToggler) {

        try {

            Notification notification = createNotification(play, timerToggler);

            // Creating the FOREGROUND Service with notification
            ServiceCompat.startForeground(
                    this,
                    notificationId,
                    notification,
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ?
                            0 : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE));
        } catch (Exception e) {

            // Only a refused foreground start on Android 12 and later gets the extra debug log
            // line. Every failure prints its stack trace.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException) {

                Log.d("NowPlaying", "Could not start service: " + e);
            }

            e.printStackTrace();
        }
    }

    public void stop() {

        try {

            // STOP_FOREGROUND_REMOVE also takes the notification down. This leaves the foreground
            // state but does not stop the service itself.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Reposts a rebuilt notification under the same id. If posting throws SecurityException, the
     * service falls back to a full stop and start, which posts it again through startForeground.
     */
    public void update(Play play, TimerToggler timerToggler ) {

        Notification notification = createNotification(play, timerToggler);

        NotificationManagerCompat compat = NotificationManagerCompat.from(this);
        try {

            compat.notify(notificationId, notification);
        } catch (SecurityException e) {

            stop();
            start(play, timerToggler);
        }
    }

    /**
     * Implemented by the caller that owns the play; called when the notification's timer button is
     * tapped.
     */
    public interface TimerToggler {

        void toggleTimer();
    }

    /**
     * A broadcast receiver for the notification button. It has no state of its own, only the
     * statics set by createNotification.
     */
    public static class Receiver extends BroadcastReceiver {

        static NowPlayingService    service;
        static TimerToggler         timerToggler;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only "toggle_timer" does anything. If no notification has been built in this
            // process, or the service has been destroyed, the toggler is null and the tap is
            // ignored.
            switch (intent.getAction()) {

                case "toggle_timer":

                    if (timerToggler != null) {

                        timerToggler.toggleTimer();
                    }
                    break;
            }
        }
    }

    /**
     * Lets bound clients call start, update and stop directly on the service instance.
     */
    public class RunServiceBinder extends Binder {

        public NowPlayingService getService() {

            return NowPlayingService.this;
        }
    }
}
