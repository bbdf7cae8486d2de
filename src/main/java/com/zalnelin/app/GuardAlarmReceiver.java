/*
 * Turns the guard settings and the pending states in GuardStore into AlarmManager alarms, and
 * handles those alarms when they fire. scheduleAll is the one place that reschedules: it cancels
 * every guard alarm, then re-arms the daily check-in slots and any pending deadline. onReceive
 * calls scheduleAll again after a slot fires, which moves that slot to its next day and arms the
 * new check-in deadline. Alarms are told apart by action plus request code. A deadline alarm
 * escalates to SOS only if the state it was armed for is still pending when it fires.
 */
package com.zalnelin.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 守护闹钟：每日签到时段、签到截止、跌倒/无活动确认截止。
 * scheduleAll 按守护配置重排全部闹钟（开机后由 BootReceiver 调用）；守护关时全部取消。
 */
public class GuardAlarmReceiver extends BroadcastReceiver {

    /**
     * PendingIntent matching ignores extras such as the slot string or eventId. That lets cancel
     * find an alarm with a bare intent built from the same action and request code.
     */
    static final String ACTION_SLOT = "com.zalnelin.app.guard.CHECKIN_SLOT";
    static final String ACTION_CHECKIN_DEADLINE = "com.zalnelin.app.guard.CHECKIN_DEADLINE";
    static final String ACTION_CONFIRM_DEADLINE = "com.zalnelin.app.guard.CONFIRM_DEADLINE";
    /**
     * Codes 1 and 2 sit below RC_SLOT, so they never collide with slot codes, which start at 100.
     */
    private static final int RC_CHECKIN_DEADLINE = 1;
    private static final int RC_CONFIRM_DEADLINE = 2;
    // Slot alarms use RC_SLOT + 0, 1, 2 ... with no gaps, so cancelling can stop at the first missing one.
    private static final int RC_SLOT = 100;

    /**
     * 先取消全部守护闹钟；守护开时再排：checkIn 开则每个时段（"HH:mm"）的下一次与待签到的截止
     * （签到时刻 + graceMinutes），以及待确认的截止。
     */
    public static void scheduleAll(Context ctx) {
        try {
            // The cancels run before the config is read. A disabled guard, a disabled check-in
            // section or a failed config read therefore leaves no alarm from an earlier schedule.
            cancel(ctx, ACTION_CHECKIN_DEADLINE, RC_CHECKIN_DEADLINE);
            cancel(ctx, ACTION_CONFIRM_DEADLINE, RC_CONFIRM_DEADLINE);
            // The loop stops at the first code with no alarm. With slots armed at 100, 101 and
            // 102, it cancels three and stops at 103.
            for (int i = 0; cancel(ctx, ACTION_SLOT, RC_SLOT + i); i++) {}
            JSONObject cfg = GuardService.guardConfig(ctx);
            if (!cfg.optBoolean("enabled", false)) return;
            JSONObject ci = GuardService.section(cfg, "checkIn");
            if (ci.optBoolean("enabled", false)) {
                JSONArray slots = ci.optJSONArray("slots");
                // A missing slots array falls back to the same two times as the plugin's default
                // config.
                if (slots == null) slots = new JSONArray("[\"09:00\",\"21:00\"]");
                long now = System.currentTimeMillis();
                // n advances only for parsed slots, which keeps codes contiguous for the cancel
                // loop above.
                int n = 0;
                for (int i = 0; i < slots.length(); i++) {
                    String slot = slots.optString(i, "");
                    // A malformed slot is skipped without taking a request code.
                    try {
                        long at = nextAt(slot, now);
                        arm(ctx, intent(ctx, ACTION_SLOT).putExtra("slot", slot), RC_SLOT + n, at);
                        n++;
                    } catch (Exception ignored) {}
                }
                // The check-in deadline is re-armed only while check-in is enabled. Turning
                // check-in off keeps the pending flag but arms no deadline. Example: pending at
                // 09:00 with graceMinutes 30 gives 09:30. The 60_000L keeps the product in long.
                if (GuardStore.isCheckInPending(ctx)) {
                    arm(ctx, intent(ctx, ACTION_CHECKIN_DEADLINE), RC_CHECKIN_DEADLINE,
                        GuardStore.getCheckInPendingAt(ctx) + ci.optInt("graceMinutes", 30) * 60_000L);
                }
            }
            // Confirmation deadlines are armed whenever the guard is on, whether or not check-in
            // is enabled.
            if (GuardStore.isConfirmPending(ctx)) {
                arm(ctx, intent(ctx, ACTION_CONFIRM_DEADLINE).putExtra("eventId", GuardStore.getConfirmPendingEventId(ctx)),
                    RC_CONFIRM_DEADLINE, GuardStore.getConfirmPendingDeadline(ctx));
            }
        } catch (Exception ignored) {}
    }

    /**
     * 时段到：置待签到、记 checkinDue、播报并通知，重排（本时段排到明天，并排上这次签到的截止）。
     * 签到截止仍待签到：记 checkinMissed、清除并 SOS。确认截止仍是同一待确认：清除并按其类型 SOS。
     */
    @Override public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        try {
            String action = intent.getAction();
            if (ACTION_SLOT.equals(action)) {
                String slot = intent.getStringExtra("slot");
                // The time stored here is the base that scheduleAll adds graceMinutes to when it
                // arms the deadline.
                GuardStore.setCheckInPending(context, System.currentTimeMillis(), slot);
                GuardStore.appendEvent(context, "checkinDue", slot);
                try { GuardSpeaker.speak(context, "签到时间到了，请在手机上签到"); } catch (Exception ignored) {}
                GuardService.notifyAlert(context, "该签到了", "请打开应用点签到（" + slot + "）");
                // This must come after setCheckInPending. Otherwise isCheckInPending would still
                // be false and no deadline would be armed.
                scheduleAll(context);
            } else if (ACTION_CHECKIN_DEADLINE.equals(action)) {
                // A check-in made before the deadline has already cleared the pending state, so
                // this alarm ends here.
                if (!GuardStore.isCheckInPending(context)) return;
                GuardStore.appendEvent(context, "checkinMissed", GuardStore.getCheckInPendingSlot(context));
                // Clearing before performSos means a repeated delivery of this alarm finds nothing
                // pending.
                GuardStore.clearCheckInPending(context);
                GuardService.performSos(context, "checkin_missed");
            } else if (ACTION_CONFIRM_DEADLINE.equals(action)) {
                // A confirmation cleared by "I am fine", or replaced by a newer one, sends nothing.
                String id = intent.getStringExtra("eventId");
                if (id == null || !id.equals(GuardStore.getConfirmPendingEventId(context))) return;
                String kind = GuardStore.getConfirmPendingKind(context);
                GuardStore.clearConfirmPending(context);
                GuardService.performSos(context, kind);
            }
        } catch (Exception ignored) {}
    }

    private static Intent intent(Context ctx, String action) {
        return new Intent(ctx, GuardAlarmReceiver.class).setAction(action);
    }

    /** 时段 "HH:mm" 在 now 之后的下一次（今天已过则明天）。 */
    private static long nextAt(String hhmm, long now) {
        // A slot without a colon or with non-numeric parts throws, and scheduleAll catches that to
        // skip the slot. Example: at 10:15, "09:00" resolves to today 09:00, which is not after
        // now, so it becomes 09:00 tomorrow. "21:00" stays today.
        String[] p = hhmm.trim().split(":");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0].trim()));
        c.set(Calendar.MINUTE, Integer.parseInt(p[1].trim()));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The test uses <= rather than <, so a slot firing at exactly now is pushed to tomorrow
        // instead of being armed again for the same instant.
        if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** 精确闹钟（S 起无精确闹钟权限时退为 setAndAllowWhileIdle）。 */
    private static void arm(Context ctx, Intent i, int code, long at) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT swaps the extras of an existing matching PendingIntent. Re-arming a
        // slot code for a different slot string therefore updates the slot it carries.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, code, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Below API 23 there is no allow-while-idle variant, so setExact is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    /** 取消一个闹钟；它不存在时返回 false。 */
    private static boolean cancel(Context ctx, String action, int code) {
        PendingIntent pi = PendingIntent.getBroadcast(ctx, code, intent(ctx, action),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent. That
        // null is how an absent alarm is detected.
        if (pi == null) return false;
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        // Cancelling the PendingIntent too makes FLAG_NO_CREATE find nothing next time.
        pi.cancel();
        return true;
    }
}
