/*
 * Sends notes to a connected SmartExtension accessory as notification events. onStartCommand
 * dispatches on the intent action. START schedules a repeating alarm that fires the ADDTECHO
 * action back at this service every INTERVAL milliseconds, and STOP cancels that same alarm.
 * ADDTECHO inserts one event built from the intent's title, content and tag color, and each of
 * these three actions is followed by stopSelfCheck. When the user acts on an event on the
 * accessory, onViewEvent deletes it or shows a toast, depending on the action. Registration
 * details come from TechoPlusSmartExtensionRegistrationInformation.
 */
package org.fenrinix.techoplus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public class TechoPlusSmartExtensionService extends ExtensionService {

    /**
     * Passed to the base ExtensionService constructor as this extension's key.
     */
    public static final String EXTENSION_KEY = "org.fenrinix.techoplus.smartextension.notification.key";
    public static final String LOG_TAG = "TechoPlusNotificationExtension";
    /**
     * Used to look up this extension's notification source id each time an event is inserted.
     */
    public static final String EXTENSION_SPECIFIC_ID = "EXTENSION_SPECIFIC_ID_TECHO_PLUS_NOTIFICATION";
    
    /**
     * Action carried by the alarm intent and by senders of a note; it is private, while START and
     * STOP are public.
     */
    private static final String INTENT_ACTION_ADDTECHO = "org.fenrinix.techoplus.smartextension.notification.action.addTecho";
    public static final String INTENT_ACTION_START = "org.fenrinix.techoplus.smartextension.notification.action.start";
    public static final String INTENT_ACTION_STOP = "org.fenrinix.techoplus.smartextension.notification.action.stop";

    
    /**
     * Alarm repeat period in milliseconds; 10000 ms gives ten seconds between ADDTECHO deliveries.
     */
    private static final long INTERVAL = 10000;
    
    /**
     * Creates Event extension service.
     */
    public TechoPlusSmartExtensionService() {
        super(EXTENSION_KEY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Only logs; the base class does the setup.
        Log.d(LOG_TAG, ": onCreate");
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // The base class handles its own intents first, and its return value is passed back
        // unchanged, so the restart mode is the base class's.
        int retVal = super.onStartCommand(intent, flags, startId);
        // A null intent carries no action, so no custom handling runs.
        if (intent != null) {
            if (INTENT_ACTION_START.equals(intent.getAction())) {
                startAddData();
            	stopSelfCheck();
            } else if (INTENT_ACTION_STOP.equals(intent.getAction())) {
                stopAddData();
            	stopSelfCheck();
            } else if (INTENT_ACTION_ADDTECHO.equals(intent.getAction())) {
                // Missing extras arrive as a null title or content and a tag color of 0.
                addData(intent.getStringExtra("TECHOTITLE"), intent.getStringExtra("TECHOCONTENT"), intent.getIntExtra("TAGCOLOR", 0));
            	stopSelfCheck();
            }
        }

        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
    }

    /**
     * Start add data.
     */
    private void startAddData() {
        // The first delivery is due immediately and later ones every INTERVAL; the
        // elapsed-realtime wakeup type wakes the device to deliver them.
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, TechoPlusSmartExtensionService.class);
        i.setAction(INTENT_ACTION_ADDTECHO);
        // Request code 0 and flags 0; stopAddData must build an equal PendingIntent to cancel this
        // alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                INTERVAL, pi);
    }

    /**
     * Stop add data.
     */
    private void stopAddData() {
        // Rebuilds an intent with the same component, action and request code, so PendingIntent
        // matching yields the alarm set by startAddData and cancel removes it.
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, TechoPlusSmartExtensionService.class);
        i.setAction(INTENT_ACTION_ADDTECHO);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        am.cancel(pi);
    }
    /**
     * Add notification data to database.
     * 
     * @param techoTitle
     *            TechoPlusTitle
     * @param techoContent
     *            TechoPlusContent
     * @param tagNumber
     *            TechoPlusTagColor
     */
    private void addData(final String techoTitle, final String techoContent, final int tagNumber) {
        // The repeating add that START schedules carries no note; it has nothing to send.
        if (!ExtensionUtils.areAnyAccessoriesConnected(this) || (techoTitle == null && techoContent == null)) {
            return;
        }
        // The event's published time is the moment of insertion, in milliseconds since the epoch.
        long publishedTime = System.currentTimeMillis();

        long sourceId = NotificationUtil.getSourceId(this,
                EXTENSION_SPECIFIC_ID);
        // A source id of -1 is treated as failure: it is logged and no event is inserted.
        if (sourceId == -1L) {
            Log.e(LOG_TAG, "Failed to insert data");
        } else {
        	// Label 000 is the default, so a tag outside 0 to 26 falls back to it; tag 5, for
        	// example, selects smart_extension_label_005.
        	String profileImage =
                ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_000);
        	switch(tagNumber) {
        	case 0:
            profileImage =
                    ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_000);
            break;
        	case 1:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_001);
                break;
        	case 2:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_002);
                break;
        	case 3:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_003);
                break;
        	case 4:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_004);
                break;
        	case 5:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_005);
                break;
        	case 6:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_006);
                break;
        	case 7:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_007);
                break;
        	case 8:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_008);
                break;
        	case 9:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_009);
                break;
        	case 10:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_010);
                break;
        	case 11:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_011);
                break;
        	case 12:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_012);
                break;
        	case 13:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_013);
                break;
        	case 14:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_014);
                break;
        	case 15:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_015);
                break;
        	case 16:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_016);
                break;
        	case 17:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_017);
                break;
        	case 18:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_018);
                break;
        	case 19:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_019);
                break;
        	case 20:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_020);
                break;
        	case 21:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_021);
                break;
        	case 22:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_022);
                break;
        	case 23:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_023);
                break;
        	case 24:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_024);
                break;
        	case 25:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_025);
                break;
        	case 26:
                profileImage =
                        ExtensionUtils.getUriString(this, R.drawable.smart_extension_label_026);
                break;
        	}

            // The event is marked unread and personal, shows the title as its display name and the
            // content as its message, and carries the label image, the time and the source id.
            ContentValues eventValues = new ContentValues();
            
            eventValues.put("readStatus", false);
            eventValues.put("display_name", techoTitle);
            eventValues.put("message", techoContent);
            eventValues.put("personal", 1);
            eventValues.put("profile_image_uri", profileImage);
            eventValues.put("publishedTime", publishedTime);
            eventValues.put("sourceId", sourceId);

            // Insert failures are logged and swallowed, so the success toast appears only after a
            // successful insert.
            try {
                getContentResolver().insert(Notification.Event.URI, eventValues);
                Toast.makeText(this, getResources().getString(R.string.send_success) ,
					Toast.LENGTH_LONG).show();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Failed to insert event", e);
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "Failed to insert event, is Live Ware Manager installed?", e);
            } catch (SQLException e) {
                Log.e(LOG_TAG, "Failed to insert event", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onViewEvent(final Intent intent) {
        String action = intent.getStringExtra("action");
        // The event id defaults to -1 when the extra is missing.
        int eventId = intent.getIntExtra("event_id", -1);

        // action_1 and any unrecognized action delete the event; action_2 and action_3 only show a
        // toast.
        if ("action_1".equals(action)) {
            // Deletes by a selection built from the id, e.g. event 42 gives _id=42.
            NotificationUtil.deleteEvents(this, "_id=" + eventId, null);
        } else if ("action_2".equals(action)) {
            if (action == null) {
                Toast.makeText(this, "Action 2 API level 2",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Action 2",
                        Toast.LENGTH_LONG).show();
            }
        } else if ("action_3".equals(action)) {
            Toast.makeText(this, "Action 3",
                    Toast.LENGTH_LONG).show();
        } else {
            NotificationUtil.deleteEvents(this, "_id=" + eventId, null);
        }
    }

    /**
     * Not used for this extension.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onRefreshRequest() {
        
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public void onRegisterResult(final boolean result) {
        // Defers to the base class and only adds a log line.
        super.onRegisterResult(result);
        Log.d(LOG_TAG, "onRegisterResult");
    }

    /**
     * Returns information about the registration.
     * 
     * @return A registration information object.
     */
    @Override
    protected RegistrationInformation getRegistrationInformation() {
        // A new registration object is built on each call, with this service as its context.
        return new TechoPlusSmartExtensionRegistrationInformation(this);
    }
    
    /**
     * Returns false so the service does not keep running while an accessory is connected.
     * 
     * {@inheritDoc}
     */
    @Override
    protected boolean keepRunningWhenConnected() {
        return false;
    }
}
