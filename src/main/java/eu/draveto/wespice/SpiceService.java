package eu.draveto.wespice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import eu.draveto.wespicedemo.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs ngspice in batch mode on <circuit>/Spice.sim, writing Spice.out, Spice.err and an ascii
 * Spice.raw, and reports through the "result" PendingIntent (as the broadcast's result code):
 * 1000000 + progress in tenths of a percent while running, 0 when done or stopped, the engine's exit code
 * (or -1 when it cannot be started) on error.
 */
public class SpiceService extends Service {
    /** analyses with a swept reference value, in the order ngspice runs them */
    static final String[] SWEEPS = { ".AC", ".DC", ".TRAN", ".DISTO", ".NOISE" };
    /**
     * Only upper case is recognised, and readRanges upper-cases the deck; MEG and MIL come first
     * so that "1MEG" is not read as milli.
     */
    static final Pattern NUMBER = Pattern.compile("([-+]?[0-9.]+(?:E[-+]?[0-9]+)?)(MEG|MIL|[TGKMUNPF])?");
    static final String[] SCALE_NAMES = { "MEG", "MIL", "T", "G", "K", "M", "U", "N", "P", "F" };
    /**
     * Parallel to SCALE_NAMES; MIL is a thousandth of an inch, 25.4e-6.
     */
    static final double[] SCALES = { 1e6, 25.4e-6, 1e12, 1e9, 1e3, 1e-3, 1e-6, 1e-9, 1e-12, 1e-15 };

    /** the run and its last code, kept for STOP, KILL and STAT while the service comes and goes */
    static volatile Process process;
    /**
     * 1000000 means running at 0 %.
     */
    static volatile int code = 0;
    /** the run that STOP ended: a normal end with partial results */
    static volatile Process stopped;
    volatile PendingIntent resultIntent;
    PendingIntent notifyIntent;
    String circuit;
    /** {from, to, log} of each swept analysis of the deck; the one running; its last fraction */
    ArrayList<double[]> ranges = new ArrayList<double[]>();
    int sweep;
    double lastFraction;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service; nothing is run.
        if (intent == null) return START_NOT_STICKY;
        resultIntent = intent.getParcelableExtra("result");
        String ckt = intent.getStringExtra("ckt");
        if ("STAT".equals(ckt)) {
            sendCode(code);
        } else if ("STOP".equals(ckt)) {
            // SIGTERM ends ngspice -b; the raw file keeps the points written so far
            stopped = process;
            if (process != null) process.destroy();
        } else if ("KILL".equals(ckt)) {
            if (process != null) process.destroyForcibly();
        } else if (process == null && ckt != null) {
            notifyIntent = intent.getParcelableExtra("noti");
            start(ckt, intent.getIntExtra("raw", 1), intent.getIntExtra("thr", 1),
                    intent.getBooleanExtra("snd", false));
        }
        // Without a run (after STAT, a failed start or a finished run) the service ends.
        if (process == null) stopSelf();
        return START_NOT_STICKY;
    }

    void start(final String ckt, int raw, int threads, final boolean sound) {
        // ckt is the path without extension; its folder is the working folder and its name is the
        // notification title.
        File dir = new File(ckt).getParentFile();
        circuit = dir.getName();
        readRanges(ckt + ".sim");
        try {
            // ngspice reads .spiceinit from the working folder, so it is written before the start.
            Writer init = new FileWriter(new File(dir, ".spiceinit"));
            init.write("set num_threads=" + threads + "\n");
            init.close();
            // raw 0 runs without -r and writes no Spice.raw.
            ProcessBuilder builder = raw == 0 ? new ProcessBuilder("ngspice", "-b", ckt + ".sim")
                    : new ProcessBuilder("ngspice", "-b", "-r", ckt + ".raw", ckt + ".sim");
            builder.directory(dir).redirectOutput(new File(ckt + ".out"));
            // Makes ngspice write the raw file as text.
            builder.environment().put("SPICE_ASCIIRAWFILE", "1");
            process = builder.start();
        } catch (IOException e) {
            // -1 reports that the engine could not be started.
            finish(-1, sound);
            return;
        }
        code = 1000000;
        sendCode(code);
        showNotification("Running");
        // Kept locally, because the static process changes when the run ends or a new one starts.
        final Process running = process;
        new Thread(new Runnable() {
            public void run() {
                int exit = -1;
                try {
                    // stderr to Spice.err, except the "Reference value" lines (ended by \r)
                    Writer err = new FileWriter(ckt + ".err");
                    BufferedReader in = new BufferedReader(new InputStreamReader(running.getErrorStream()));
                    StringBuilder line = new StringBuilder();
                    // Read by characters, because reference value lines end with \r and no \n.
                    for (int c; (c = in.read()) >= 0; ) {
                        if (c != '\r' && c != '\n') {
                            line.append((char) c);
                            continue;
                        }
                        if (line.indexOf("Reference value") >= 0) progress(line.toString());
                        else if (c == '\n' || line.length() > 0) err.write(line + "\n");
                        line.setLength(0);
                    }
                    // Text after the last line end is written as it stands.
                    err.write(line.toString());
                    err.close();
                    exit = running.waitFor();
                    // A run ended by STOP counts as done.
                    if (running == stopped) exit = 0;
                } catch (Exception e) {
                    // On an exception exit stays -1.
                    LogPanel.warn("Spice", ckt + ": " + e.getMessage());
                }
                finish(exit, sound);
            }
        }).start();
    }

    void finish(int exit, boolean sound) {
        // process is cleared first, so a new start is accepted as soon as the code goes out.
        process = null;
        code = exit;
        sendCode(exit);
        showNotification(exit == 0 ? "Done - OK" : "Done - ERROR " + exit);
        if (sound) LibraryFiles.playSound(exit == 0 ? LibraryFiles.doneSound : LibraryFiles.errorSound);
        stopSelf();
    }

    void sendCode(int c) {
        try {
            if (resultIntent != null) resultIntent.send(this, c, null);
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O on a notification needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("spice", "SPICE", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "spice");
        } else builder = new Notification.Builder(this);
        // The fixed id 1 replaces the previous notification.
        manager.notify(1, builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle("SPICE: " + circuit)
                .setContentText(text).setContentIntent(notifyIntent).build());
    }

    /** Reads the sweep ranges of the deck, so that reference values give a fraction of the run. */
    void readRanges(String sim) {
        ranges.clear();
        sweep = 0;
        lastFraction = 0;
        ArrayList<String[]> cards = new ArrayList<String[]>();
        try {
            BufferedReader in = new BufferedReader(new FileReader(sim));
            for (String line; (line = in.readLine()) != null; )
                cards.add(line.trim().toUpperCase(Locale.US).split("\\s+"));
            in.close();
        } catch (IOException e) {
            return;
        }
        // SWEEPS is the outer loop, so ranges follow ngspice's run order, not the order of the
        // deck.
        for (String name : SWEEPS)
            for (String[] t : cards) {
                if (!t[0].equals(name)) continue;
                try {
                    // .TRAN tstep tstop runs from 0 to t[2].
                    if (name.equals(".TRAN")) ranges.add(new double[]{ 0, value(t[2]), 0 });
                    else if (name.equals(".DC")) ranges.add(new double[]{ value(t[2]), value(t[3]), 0 });
                    else {
                        // .AC/.DISTO DEC n f1 f2, .NOISE V(out) src DEC n f1 f2
                        int k = name.equals(".NOISE") ? 3 : 1;
                        // t[k] is DEC, OCT or LIN; anything but LIN is logarithmic: ".AC DEC 10 1
                        // 1MEG" gives {1, 1e6, 1}.
                        ranges.add(new double[]{ value(t[k + 2]), value(t[k + 3]), t[k].equals("LIN") ? 0 : 1 });
                    }
                } catch (RuntimeException ignored) {
                    // a value given as an expression: this sweep shows no progress
                }
            }
    }

    /** SPICE number with an optional scale factor, e.g. 10U or 1MEG */
    static double value(String s) {
        Matcher m = NUMBER.matcher(s);
        // lookingAt needs only a leading number, so trailing units pass: "10UF" is 1e-5 and "1MEG"
        // is 1e6.
        if (!m.lookingAt()) throw new NumberFormatException(s);
        double v = Double.parseDouble(m.group(1));
        // group 2 can only match a listed name, so indexOf never gives -1 here.
        return m.group(2) == null ? v : v * SCALES[Arrays.asList(SCALE_NAMES).indexOf(m.group(2))];
    }

    double fraction(int i, double x) {
        double[] r = ranges.get(i);
        // Logarithmic: {1, 1e6, 1} with x 1000 gives 0.5; linear: {0, 1e-3, 0} with x 2.5e-4 gives
        // 0.25.
        return r[2] != 0 ? Math.log(x / r[0]) / Math.log(r[1] / r[0]) : (x - r[0]) / (r[1] - r[0]);
    }

    void progress(String line) {
        if (ranges.isEmpty()) return;
        double x;
        try {
            // Without a ':' the whole line is parsed and fails, so the line is ignored.
            x = Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
        } catch (NumberFormatException e) {
            return;
        }
        double f = fraction(sweep, x);
        // a value that falls back or leaves the range belongs to the next sweep that holds it
        if (f < lastFraction || f > 1)
            for (int i = sweep + 1; i < ranges.size(); i++)
                if (fraction(i, x) >= 0 && fraction(i, x) <= 1) {
                    sweep = i;
                    f = fraction(i, x);
                    break;
                }
        lastFraction = f;
        // Each sweep takes an equal share of 1000 tenths of a percent: with 2 sweeps, sweep 1 and
        // f 0.5 this gives 1000750, that is 75.0 %.
        int p = 1000000 + (int) (1000 * (sweep + Math.max(0, Math.min(1, f))) / ranges.size());
        // Only a changed code is sent.
        if (p != code) sendCode(code = p);
    }
}
