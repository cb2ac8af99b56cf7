package br.com.telrevia.app.offline;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import br.com.telrevia.app.MainActivity;
import br.com.telrevia.app.R;

import java.math.BigInteger;

import org.json.JSONObject;

/**
 * All tray output shares NOTIFICATION_ID, so each post replaces the previous one.
 */
public final class FielderNotificationManager {
    public static final String CHANNEL_ID = "fielder_new_executions";
    public static final int NOTIFICATION_ID = 4100;
    static final int LEGACY_DETAIL_NOTIFICATION_ID = 4101;
    public static final String CHANNEL_NAME = "Novas atribuições";
    public static final String EXTRA_NOTIFICATION_ROUTE = "fielder_notification_route";
    public static final String DEFAULT_TARGET_ROUTE = "/minha-rotina";

    public static final class NotificationSpec {
        public final int notificationId;
        public final String channelId;
        public final String title;
        public final String body;
        public final int count;
        public final boolean exact;
        public final String targetRoute;
        public final boolean grouped;
        public final boolean autoCancel;

        public NotificationSpec(
            int notificationId,
            String channelId,
            String title,
            String body,
            int count,
            boolean exact,
            String targetRoute,
            boolean grouped,
            boolean autoCancel
        ) {
            this.notificationId = notificationId;
            this.channelId = channelId;
            this.title = title;
            this.body = body;
            this.count = count;
            this.exact = exact;
            this.targetRoute = targetRoute;
            this.grouped = grouped;
            this.autoCancel = autoCancel;
        }
    }

    private FielderNotificationManager() {}

    public static String buildPrivacySafeTitle() {
        return "Fielder";
    }

    public static String buildPrivacySafeBody(int count) {
        return buildPrivacySafeBody(count, true);
    }

    public static String buildPrivacySafeBody(int count, boolean exact) {
        // Counts below 1 are shown as 1; for example count 5 with exact false gives "5+ novas
        // execuções atribuídas".
        int safeCount = Math.max(1, count);
        if (!exact) return safeCount + "+ novas execuções atribuídas";
        if (safeCount == 1) return "1 nova execução atribuída";
        return safeCount + " novas execuções atribuídas";
    }

    public static NotificationSpec buildNotificationSpec(int count) {
        return buildNotificationSpec(count, true);
    }

    public static NotificationSpec buildNotificationSpec(int count, boolean exact) {
        // A null spec makes showSpec return false without posting.
        if (count <= 0) return null;
        return new NotificationSpec(
            NOTIFICATION_ID,
            CHANNEL_ID,
            buildPrivacySafeTitle(),
            buildPrivacySafeBody(count, exact),
            count,
            exact,
            DEFAULT_TARGET_ROUTE,
            false,
            true
        );
    }

    public static boolean isPermissionGranted(Context context) {
        // Before Android 13 there is no runtime notification permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    public static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel existing = manager.getNotificationChannel(CHANNEL_ID);
        // Recreating an existing channel only updates its name and description; importance the
        // user has changed stays.
        if (existing != null && CHANNEL_NAME.equals(String.valueOf(existing.getName()))) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Notificações de novas atribuições.");
        manager.createNotificationChannel(channel);
    }

    public static boolean showNewExecutionsNotification(Context context, int count) {
        return showNewExecutionsNotification(context, count, true);
    }

    public static boolean showNewExecutionsNotification(Context context, int count, boolean exact) {
        return showSpec(context, buildNotificationSpec(count, exact));
    }

    public static boolean showAuthoritative(Context context, String authoritativeCount) {
        return showAuthoritative(context, authoritativeCount, null);
    }

    /**
     * Posts the tray notification titled via {@link AuthoritativeNotificationState}
     * from the authoritative count; a count of 0 clears the tray instead.
     */
    public static boolean showAuthoritative(
        Context context,
        String authoritativeCount,
        JSONObject pushContext
    ) {
        BigInteger count = new BigInteger(authoritativeCount);
        // Zero clears instead of posting, and a negative count is still posted.
        if (count.signum() == 0) {
            clearAll(context);
            return false;
        }
        String title = AuthoritativeNotificationState.formatAuthoritativeTitle(
            pushContext,
            authoritativeCount
        );
        NotificationSpec spec = new NotificationSpec(
            NOTIFICATION_ID,
            CHANNEL_ID,
            title,
            "",
            count.bitLength() < Integer.SIZE - 1 ? count.intValue() : 0,
            true,
            DEFAULT_TARGET_ROUTE,
            false,
            true
        );
        return showSpec(context, spec);
    }

    private static boolean showSpec(Context context, NotificationSpec spec) {
        if (spec == null || !isPermissionGranted(context)) return false;
        ensureChannel(context);

        Intent openIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then receives the route
        // through onNewIntent.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra(EXTRA_NOTIFICATION_ROUTE, spec.targetRoute);

        // The request code is the notification id, and FLAG_UPDATE_CURRENT replaces the route
        // extra of an existing PendingIntent. FLAG_IMMUTABLE is required from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(
            context,
            spec.notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, spec.channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(spec.title)
            .setContentText(spec.body.isEmpty() ? null : spec.body)
            .setOnlyAlertOnce(spec.body.isEmpty())
            .setNumber(spec.count)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(spec.autoCancel)
            .setContentIntent(contentIntent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The legacy detail notification is removed so only one Fielder notification remains.
        manager.cancel(LEGACY_DETAIL_NOTIFICATION_ID);
        manager.notify(spec.notificationId, builder.build());
        return true;
    }

    public static void clearAll(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(LEGACY_DETAIL_NOTIFICATION_ID);
        manager.cancel(NOTIFICATION_ID);
    }

    public static void acknowledgeAndClear(Context context) {
        // Stored unread state is cleared before the tray, so nothing left in the store can restore
        // a count that was just cleared.
        FielderPushStateStore.forContext(context).clearUnreadNotifications();
        clearAll(context);
    }
}
