/*
 * Runs a repeating Bluetooth LE cycle on its own handler thread: tick advertises a freshly built
 * payload for 4 s, beginScan then scans for 6 s, stops the scan, runs evaluate and posts the next
 * tick 45 s later. Scan results carrying the same two code bytes update a shared synchronized map
 * of Peer objects keyed by device address. evaluate reads a snapshot of that map and, after the
 * check-end minute, notifies the listener at most once per date and address, recording each alert
 * in OfflineStore. start needs the Bluetooth permissions and starts the cycle only once, and stop
 * cancels every pending step and quits the thread.
 */
package com.zalnelin.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Status advertisement for family watching: alternately broadcasts a
 * recognizer code plus per-day usage info and scans for peers carrying the
 * same recognizer code.
 *
 * Payload (8 bytes inside the manufacturer specific data):
 *   [0]    magic 0xC8
 *   [1]    version 0x01
 *   [2..3] recognizer code low byte + high byte (so peers filter locally)
 *   [4..5] first-active minute of day, little endian, NONE if not yet
 *   [6]    battery percent (0..100)
 *   [7]    day of year modulo 256
 */
public final class BleStatusHub {

    /**
     * Invoked from evaluate on the BLE handler thread; any exception it throws is swallowed so the
     * cycle keeps going.
     */
    public interface Listener {
        /**
         * Called once per day for a nearby peer from the same day that has
         * reported no activity yet after the check-end time has passed.
         */
        void onPeerInactive(String address, int batteryPercent);
    }

    /**
     * Last state decoded from one peer's payload; fields are volatile so values written when a
     * scan result arrives are visible to readers on other threads.
     */
    public static final class Peer {
        public final String address;
        /**
         * Milliseconds since boot, used for freshness and ordering because it is not affected by
         * wall-clock changes.
         */
        public volatile long lastSeenElapsed;
        public volatile long lastSeenWall;
        /**
         * Decoded from payload bytes 4..5; NONE (0xFFFF) means the peer has reported no activity
         * yet.
         */
        public volatile int firstActiveMin;     // 0..1439 or NONE
        public volatile int batteryPercent;
        public volatile int rssi;
        public volatile int dayOfYear;          // day of year modulo 256, as broadcast

        Peer(String address) {
            // A null address is stored as an empty string.
            this.address = address == null ? "" : address;
        }
    }

    /**
     * Added to every advertisement and used as the scan filter, so scans report only devices
     * carrying it.
     */
    private static final UUID SERVICE_UUID =
        UUID.fromString("0000fd10-0000-1000-8000-00805f9b34fb");

    /**
     * Key under which the payload is added to manufacturer data and looked up in handleResult.
     */
    private static final int COMPANY_ID = 0x0CB0;

    private static final byte MAGIC = (byte) 0xC8;

    private static final byte VERSION = 0x01;

    /**
     * Minimum accepted length; longer payloads are accepted and their extra bytes are ignored.
     */
    private static final int PAYLOAD_LEN = 8;

    /**
     * Fits the two payload bytes; buildPayload maps a negative minute to it and toJson maps it
     * back to -1.
     */
    private static final int NONE = 0xFFFF;

    private static final long SCAN_MS = 6_000;

    private static final long ADVERTISE_MS = 4_000;

    /**
     * One cycle is 4 s advertising, 6 s scanning and a 45 s pause, about 55 s in total.
     */
    private static final long TICK_INTERVAL_MS = 45_000;

    /**
     * A peer counts as nearby when it was seen within the last 180 s, about three cycles.
     */
    private static final long PEER_FRESH_MS = 180_000;

    private final Context app;

    private HandlerThread bleThread;

    private Handler bleHandler;

    private BluetoothLeAdvertiser advertiser;

    private AdvertiseCallback advCb;

    private BluetoothLeScanner scanner;

    private ScanCallback scanCb;

    private Listener listener;

    /**
     * Checked at the start of each step, so stop ends the cycle at the next step even if a post
     * was already running.
     */
    private volatile boolean running = false;

    /**
     * The two code bytes are written in start and compared with bytes 2..3 of every received
     * payload.
     */
    private int codeLo = 0;

    private int codeHi = 0;

    /**
     * 510 is 08:30; evaluate does nothing before this minute of the day.
     */
    private int checkEndMin = 510;

    private long cooldownMs = 12 * 3_600_000L;

    /**
     * Insertion-ordered map guarded by its own lock; iteration must synchronize on it, as
     * snapshotPeers does.
     */
    private final Map<String, Peer> peers = Collections.synchronizedMap(new LinkedHashMap<>());

    private static volatile BleStatusHub instance;

    private BleStatusHub(Context context) {
        this.app = context.getApplicationContext();
    }

    /**
     * Double-checked locking on a volatile field; only the first caller's context is used, as its
     * application context.
     */
    public static BleStatusHub getInstance(Context ctx) {
        BleStatusHub local = instance;
        if (local == null) {
            synchronized (BleStatusHub.class) {
                local = instance;
                if (local == null) {
                    local = new BleStatusHub(ctx);
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * Checks only that an adapter exists and supports multiple advertisement, not that Bluetooth
     * is on; any exception gives false.
     */
    public static boolean isSupported(Context context) {
        try {
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
            if (adapter == null) return false;
            return adapter.isMultipleAdvertisementSupported();
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Listener, settings and code bytes are updated even when already running, so the next payload
     * and the next scan results use them; a missing permission returns without any error.
     */
    public void start(String recognizer, int checkEndMin, long cooldownMs, Listener listener) {
        this.listener = listener;
        // Clamped to 0..1439, so 1500 becomes 1439 and -5 becomes 0.
        this.checkEndMin = Math.max(0, Math.min(23 * 60 + 59, checkEndMin));
        // At least one hour, so 0 becomes 3 600 000.
        this.cooldownMs = Math.max(60 * 60_000L, cooldownMs);

        int[] code = codeOf(recognizer);
        codeLo = code[0];
        codeHi = code[1];

        if (running) {
            return;
        }
        if (!hasPermissions()) {
            return;
        }
        // Set before posting so tick's check passes; reset if creating the thread or posting
        // throws.
        running = true;
        try {
            ensureThread();
            bleHandler.post(tick);
        } catch (Exception ignored) {
            running = false;
        }
    }

    public void stop() {
        // Cleared first so any step already running returns early; removing all messages drops the
        // pending tick, beginScan and scan-end posts.
        running = false;
        try {
            if (bleHandler != null) bleHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {}
        stopAdvertise();
        stopScan();
        try {
            if (bleThread != null) bleThread.quitSafely();
        } catch (Exception ignored) {}
        // Nulling the handler makes the next start create a new thread.
        bleThread = null;
        bleHandler = null;
    }

    public void clearPeers() {
        peers.clear();
    }

    /**
     * The list is copied under the map lock and sorted outside it, most recently seen first; it
     * holds the same Peer objects as the map.
     */
    public List<Peer> snapshotPeers() {
        ArrayList<Peer> out;
        synchronized (peers) {
            out = new ArrayList<>(peers.values());
        }
        Collections.sort(out, (p1, p2) -> Long.compare(p2.lastSeenElapsed, p1.lastSeenElapsed));
        return out;
    }

    /**
     * A null peer gives an empty object; ageSeconds uses integer division, so 125 400 ms gives
     * 125, and nearby is true when the age is at most 180 000 ms.
     */
    public static JSObject toJson(Peer peer) {
        JSObject o = new JSObject();
        if (peer == null) return o;
        o.put("address", peer.address);
        long now = SystemClock.elapsedRealtime();
        o.put("ageSeconds", (now - peer.lastSeenElapsed) / 1000);
        o.put("at", peer.lastSeenWall);
        o.put("firstActiveMin", peer.firstActiveMin == NONE ? -1 : peer.firstActiveMin);
        o.put("battery", peer.batteryPercent);
        o.put("rssi", peer.rssi);
        o.put("nearby", (now - peer.lastSeenElapsed) <= PEER_FRESH_MS);
        return o;
    }

    /**
     * Each step's exceptions are ignored so a radio error does not end the cycle.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            try {
                startAdvertise();
            } catch (Exception ignored) {}
            try {
                bleHandler.postDelayed(() -> beginScan(), ADVERTISE_MS);
            } catch (Exception ignored) {}
        }
    };

    /**
     * Stops advertising before scanning; after 6 s it stops the scan, evaluates, and reschedules
     * tick only if still running.
     */
    private void beginScan() {
        if (!running) return;
        try { stopAdvertise(); } catch (Exception ignored) {}
        try { startScan(); } catch (Exception ignored) {}
        try {
            bleHandler.postDelayed(() -> {
                try { stopScan(); } catch (Exception ignored) {}
                try { evaluate(); } catch (Exception ignored) {}
                if (running) {
                    try { bleHandler.postDelayed(tick, TICK_INTERVAL_MS); } catch (Exception ignored) {}
                }
            }, SCAN_MS);
        } catch (Exception ignored) {}
    }

    /**
     * Creates the thread only when no handler exists; stop nulls both, so a later start gets a new
     * thread.
     */
    private void ensureThread() {
        if (bleHandler == null) {
            bleThread = new HandlerThread("offline-family-ble");
            bleThread.start();
            bleHandler = new Handler(bleThread.getLooper());
        }
    }

    /**
     * Returns null when Bluetooth is missing or off, so that cycle's advertise or scan is skipped
     * without error.
     */
    private BluetoothAdapter checkBluetoothOn() {
        try {
            BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
            if (adapter == null || !adapter.isEnabled()) return null;
            return adapter;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Rebuilt on every tick so battery, first-active minute and day are current; any previous
     * advertisement is stopped first so only one callback is active.
     */
    private synchronized void startAdvertise() {
        if (!running) return;
        BluetoothAdapter adapter = checkBluetoothOn();
        if (adapter == null) return;
        BluetoothLeAdvertiser adv = null;
        try { adv = adapter.getBluetoothLeAdvertiser(); } catch (Exception ignored) {}
        if (adv == null) return;
        stopAdvertise();

        byte[] payload = buildPayload();
        AdvertiseData data = new AdvertiseData.Builder()
            .addServiceUuid(new ParcelUuid(SERVICE_UUID))
            .addManufacturerData(COMPANY_ID, payload)
            .setIncludeDeviceName(false)
            .build();
        // Low power, low transmit power, not connectable; timeout 0 means no time limit, so
        // advertising ends only through stopAdvertise.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW)
            .setConnectable(false)
            .setTimeout(0)
            .build();
        // No overrides, so start failures are not observed.
        AdvertiseCallback cb = new AdvertiseCallback() {};
        advCb = cb;
        try {
            adv.startAdvertising(settings, data, cb);
            // The advertiser is stored only if starting did not throw; stopAdvertise needs both
            // fields set.
            advertiser = adv;
        } catch (Exception ignored) {}
    }

    private synchronized void stopAdvertise() {
        // Fields are cleared before stopping, so repeated calls are no-ops.
        BluetoothLeAdvertiser adv = advertiser;
        AdvertiseCallback cb = advCb;
        advertiser = null;
        advCb = null;
        if (adv == null || cb == null) return;
        try { adv.stopAdvertising(cb); } catch (Exception ignored) {}
    }

    /**
     * Example: a first-active minute of 485 (08:05) gives bytes 0xE5, 0x01, a negative minute
     * gives 0xFF, 0xFF, and day 300 gives 44.
     */
    private byte[] buildPayload() {
        int firstActiveMin = OfflineHub.localFirstActiveMinute(app);
        int battery = readBatteryPercent();
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 256;
        if (firstActiveMin < 0) {
            firstActiveMin = NONE;
        }
        return new byte[] {
            MAGIC,
            VERSION,
            (byte) (codeLo & 0xff),
            (byte) (codeHi & 0xff),
            (byte) (firstActiveMin & 0xff),
            (byte) ((firstActiveMin >> 8) & 0xff),
            (byte) (battery & 0xff),
            (byte) day
        };
    }

    private synchronized void startScan() {
        if (!running) return;
        BluetoothAdapter adapter = checkBluetoothOn();
        if (adapter == null) return;
        BluetoothLeScanner s = null;
        try { s = adapter.getBluetoothLeScanner(); } catch (Exception ignored) {}
        if (s == null) return;
        stopScan();
        // If building the filter throws, the list is empty and the scan is unfiltered;
        // handleResult's own checks still drop other devices.
        List<ScanFilter> filters = new ArrayList<>();
        try {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build());
        } catch (Exception ignored) {}
        ScanSettings ss = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .build();
        ScanCallback cb = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                try { handleResult(result); } catch (Exception ignored) {}
            }
            @Override public void onBatchScanResults(List<ScanResult> results) {
                if (results == null) return;
                for (ScanResult r : results) {
                    try { handleResult(r); } catch (Exception ignored) {}
                }
            }
            // Failures are ignored; the next cycle calls startScan again.
            @Override public void onScanFailed(int errorCode) {}
        };
        scanCb = cb;
        try {
            s.startScan(filters, ss, cb);
            scanner = s;
        } catch (Exception ignored) {}
    }

    private synchronized void stopScan() {
        BluetoothLeScanner s = scanner;
        ScanCallback cb = scanCb;
        scanner = null;
        scanCb = null;
        if (s == null || cb == null) return;
        try { s.stopScan(cb); } catch (Exception ignored) {}
    }

    /**
     * Accepts only data under COMPANY_ID that has at least 8 bytes, the magic byte and the same
     * two code bytes; the version byte is not checked.
     */
    private void handleResult(ScanResult result) {
        if (result == null || result.getScanRecord() == null) return;
        SparseArray<byte[]> manuf = null;
        try {
            manuf = result.getScanRecord().getManufacturerSpecificData();
        } catch (Exception ignored) {}
        if (manuf == null) return;
        byte[] data = manuf.get(COMPANY_ID);
        if (data == null || data.length < PAYLOAD_LEN) return;
        if (data[0] != MAGIC) return;
        int lo = data[2] & 0xff;
        int hi = data[3] & 0xff;
        if (lo != codeLo || hi != codeHi) return;
        String address = "";
        try {
            if (result.getDevice() != null) {
                address = result.getDevice().getAddress();
            }
        } catch (Exception ignored) {}
        if (address == null || address.isEmpty()) return;
        // Little endian decode: 0xE5, 0x01 gives 485, and 0xFF, 0xFF gives 65535, which is NONE.
        int firstActiveMin = (data[4] & 0xff) | ((data[5] & 0xff) << 8);

        // The first sighting creates the entry and later ones overwrite its fields; entries are
        // removed only by clearPeers.
        Peer peer = peers.get(address);
        if (peer == null) {
            peer = new Peer(address);
            peers.put(address, peer);
        }
        peer.lastSeenElapsed = SystemClock.elapsedRealtime();
        peer.lastSeenWall = System.currentTimeMillis();
        peer.firstActiveMin = firstActiveMin;
        peer.batteryPercent = data[6] & 0xff;
        peer.dayOfYear = data[7] & 0xff;
        peer.rssi = result.getRssi();
    }

    /**
     * Once the check-end minute has passed, alerts at most once per day for
     * each nearby peer from the same day that has reported no activity yet.
     */
    private void evaluate() {
        // Read once into a local so a concurrent start cannot change the listener partway through.
        Listener listener = this.listener;
        if (listener == null) return;
        Calendar cal = Calendar.getInstance();
        // Minute of day, for example 09:15 gives 555, which passes the default 510.
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // Uses the same modulo 256 encoding as the payload so it can be compared with a peer's
        // dayOfYear.
        int today = cal.get(Calendar.DAY_OF_YEAR) % 256;
        if (minute < checkEndMin) return;

        // Alert marks include this date key, so each peer can be alerted again on a new date.
        String dateKey = OfflineStore.today(app);
        for (Peer peer : snapshotPeers()) {
            long now = SystemClock.elapsedRealtime();
            // Peers not seen within 180 s are skipped.
            if (now - peer.lastSeenElapsed > PEER_FRESH_MS) continue;
            if (peer.dayOfYear != today) continue;
            if (peer.firstActiveMin != NONE) continue;

            String settingKey = "famAlert:" + dateKey + ":" + peer.address;
            try {
                // An existing mark skips the peer; if reading fails, the peer is still alerted.
                if (OfflineStore.getLong(app, settingKey, 0L) > 0L) continue;
            } catch (Exception ignored) {}
            try {
                // The mark is written before calling the listener, so a listener that throws still
                // counts as alerted.
                OfflineStore.putLong(app, settingKey, System.currentTimeMillis());
            } catch (Exception ignored) {}
            try {
                listener.onPeerInactive(peer.address, peer.batteryPercent);
            } catch (Exception ignored) {}
        }
    }

    private boolean hasPermissions() {
        try {
            // Below API 31 no runtime check is made; from 31 all three Bluetooth permissions are
            // required.
            if (Build.VERSION.SDK_INT < 31) return true;
            return ContextCompat.checkSelfPermission(app, Manifest.permission.BLUETOOTH_ADVERTISE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(app, Manifest.permission.BLUETOOTH_SCAN)
                == android.content.pm.PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(app, Manifest.permission.BLUETOOTH_CONNECT)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {
            return false;
        }
    }

    private int readBatteryPercent() {
        try {
            // Reads the sticky battery broadcast without registering a real receiver; level 45
            // with scale 50 gives 90, and missing data gives 0.
            Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) return 0;
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) return 0;
            return Math.round(level * 100f / scale);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Polynomial hash over the trimmed text with int overflow wrapping, keeping the low 16 bits;
     * "ab" gives 97*131+98 = 12805 = 0x3205, so lo 0x05 and hi 0x32; empty, null or failing input
     * gives the fixed pair 0x5A, 0xA5.
     */
    private static int[] codeOf(String recognizer) {
        try {
            String value = recognizer == null ? "" : recognizer.trim();
            if (value.isEmpty()) return new int[] { 0x5A, 0xA5 };
            int h = 0;
            for (int i = 0; i < value.length(); i++) {
                h = h * 131 + value.charAt(i);
            }
            return new int[] { h & 0xff, (h >> 8) & 0xff };
        } catch (Exception ignored) {
            return new int[] { 0x5A, 0xA5 };
        }
    }

    /**
     * Negative input gives a fixed text; otherwise HH:MM with the hour taken modulo 24, so 485
     * gives "08:05" and 1500 gives "01:00".
     */
    public static String minuteToText(int minute) {
        if (minute < 0) return "\u8fd8\u6ca1\u6d3b\u52a8";
        return String.format(Locale.US, "%02d:%02d", (minute / 60) % 24, minute % 60);
    }
}
