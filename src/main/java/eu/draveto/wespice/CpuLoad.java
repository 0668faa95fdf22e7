/*
 * Draws one vertical bar per CPU core showing recent load, computed from the counters in
 * /proc/stat. setMonitoring(true) opens the file, reads it once and starts RefreshHandler, which
 * rereads it every 200 ms and invalidates the view. onDraw turns the change in busy and idle ticks
 * since the previous draw into a percent, smooths it and draws the bar. The counter arrays and
 * core count are static, so all instances share them and the core count found by the first read.
 * Detaching from the window stops monitoring and closes the file.
 */
package eu.draveto.wespice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

@SuppressWarnings("WeakerAccess")
public class CpuLoad extends View {

    /**
     * Index 0 holds the aggregate "cpu" line and indices 1 to 17 hold per-core lines; the core
     * scan stops at 16.
     */
    static int[] smoothedLoad = new int[18];
    static int coreCount;
    static int loadedCores;
    static long[] prevIdle = new long[18];
    static long[] idle = new long[18];
    static long[] prevBusy = new long[18];
    static long[] busy = new long[18];
    boolean enabled;
    RefreshHandler refreshHandler;
    RandomAccessFile statFile;
    /**
     * Slots 1 to 7 hold the first seven numbers after the label, and slot 0 is unused.
     */
    long[] statValues = new long[8];

    public CpuLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHandler = new RefreshHandler();
    }

    // Reads one "cpu" line of /proc/stat into idle[i] and busy[i]
    boolean parseStatLine(int i) throws IOException {
        // A line not starting with "cpu" ends the list of CPU lines, which tells readCpuStat how
        // many cores exist.
        if (statFile.readByte() != 'c') return false;
        if (statFile.readByte() != 'p') return false;
        byte c = statFile.readByte();
        if (c != 'u') return false;
        while (c > ' ') c = statFile.readByte();
        for (int j = 1; j < 8; ++j) {
            while (c <= ' ') c = statFile.readByte();
            // Digits are parsed by hand, reading bytes until the next whitespace.
            statValues[j] = (c - '0');
            while ((c = statFile.readByte()) > ' ') {
                statValues[j] = 10 * statValues[j] + (c - '0');
            }
        }
        while (c != '\n') c = statFile.readByte();
        // Fields 4 and 5 are idle and iowait, and fields 1, 2, 3, 6 and 7 are user, nice, system,
        // irq and softirq.
        idle[i] = statValues[4] + statValues[5];
        busy[i] = statValues[1] + statValues[2] + statValues[3] + statValues[6] + statValues[7];
        return true;
    }

    void setMonitoring(boolean enable) {
        if (enable == enabled) return;
        if (enabled = enable) {
            try {
                statFile = new RandomAccessFile("/proc/stat", "r");
            } catch (FileNotFoundException e) {
                enabled = false;
                return;
            }
            readCpuStat();
            refreshHandler.scheduleRefresh();
        } else {
            try {
                if (statFile != null) statFile.close();
            } catch (IOException e) {}
            statFile = null;
            refreshHandler.removeMessages(1);
        }
    }

    void readCpuStat() {
        try {
            statFile.seek(0);
            parseStatLine(0);
            if (coreCount == 0) {
                while (parseStatLine(loadedCores + 1) && loadedCores < 16) ++loadedCores;
                // When there are no per-core lines, one bar is drawn from the aggregate line at
                // index 0.
                coreCount = (loadedCores > 0) ? loadedCores : 1;
            } else if (loadedCores > 0) {
                for (int i = 0; i < coreCount; ++i) {
                    parseStatLine(i + 1);
                }
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setMonitoring(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled) return;
        for (int i = 0; i < coreCount; ++i) {
            int j = (loadedCores > 0) ? i + 1 : 0;
            float h = getHeight() - 2 * Prefs.loadBarWidth;
            // Total ticks elapsed since the previous draw; when no new read has happened it is 0
            // and the bar is skipped rather than dividing by zero.
            long m = busy[j] + idle[j] - prevBusy[j] - prevIdle[j];
            if (m == 0) continue;
            int loadPercent = (int) (100 * (busy[j] - prevBusy[j]) / m);
            // Keeps 80% of the old value and adds 20% of the new one; for example, an old value of
            // 50 and a new value of 100 give (4000 + 2000) / 100 = 60.
            smoothedLoad[j] = (smoothedLoad[j] * 80 + loadPercent * 20) / 100;
            // The previous counters advance only here, so each delta covers the time since the
            // last draw, not since the last read.
            prevIdle[j] = idle[j];
            prevBusy[j] = busy[j];
            // Bar i spans x from (2i+1) to (2i+2) times loadBarWidth, and its top rises from the
            // bottom border by the smoothed fraction of h.
            canvas.drawRect(Prefs.loadBarWidth * (2 * i + 1), Prefs.loadBarWidth + h - h * smoothedLoad[j] / 100 - 1, Prefs.loadBarWidth * (2 * i + 2), getHeight() - Prefs.loadBarWidth, Prefs.loadBarPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = 0;
        if (enabled) {
            readCpuStat();
            // Each bar is loadBarWidth wide with a loadBarWidth gap, plus one pixel.
            width = (int) (1 + 2 * Prefs.loadBarWidth * coreCount);
        }
        // When monitoring is off, the view measures zero width and so takes no space.
        setMeasuredDimension(width, height);
    }

    @SuppressLint("HandlerLeak")
    class RefreshHandler extends Handler {
        @SuppressWarnings("all")
        @Override
        public void handleMessage(Message msg) {
            if (!enabled) return;
            readCpuStat();
            scheduleRefresh();
            invalidate();
        }

        void scheduleRefresh() {
            if (!enabled) return;
            // Message code 1 is the one setMonitoring removes when monitoring stops.
            sendEmptyMessageDelayed(1, 200);
        }
    }

}
