/*
 * Lets the user pick a color from a fixed palette shown as a grid in a dialog, and stores the
 * chosen palette index as an int. The constructor finds a default index for this preference's key,
 * and onSetInitialValue loads the saved index, falling back to that default when the value is out
 * of range. onBindView shows the saved color as a preview swatch. In the dialog, taps change only
 * pendingIndex, and a positive close persists it, copies it into savedIndex and redraws the
 * preview; each bind resets pendingIndex to savedIndex, so a cancelled choice is dropped.
 */
package eu.draveto.wespice;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import eu.draveto.wespicedemo.R;

@SuppressWarnings("WeakerAccess")
public class ColorPreference extends DialogPreference {

    int defaultIndex;
    /**
     * Palette index last loaded or persisted; the preview shows it.
     */
    int savedIndex;
    /**
     * Selection in the open dialog, highlighted by ColorAdapter and persisted only on a positive
     * close.
     */
    int pendingIndex;
    ImageView previewView;
    ColorAdapter adapter;
    GridView gridView;


    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // defaultIndex is the default palette index for this key. A key in neither table leaves
        // it 0. The trace loop runs second, so a trace entry wins if a key is in both.
        String key = getKey();
        for (int i = 0; i < Prefs.colorKeys.length; i++) {
            if (key.equals(Prefs.colorKeys[i])) {
                defaultIndex = Prefs.colorDefaults[i];
            }
        }
        for (int i = 0; i < Prefs.traceColorKeys.length; i++) {
            if (key.equals(Prefs.traceColorKeys[i])) {
                defaultIndex = Prefs.traceDefaults[i];
            }
        }
        savedIndex = pendingIndex = defaultIndex;
        setDialogLayoutResource(R.layout.dialog_color);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        pendingIndex = savedIndex;
        view.findViewById(R.id.color_name).setVisibility(View.GONE);
        view.findViewById(R.id.color_large).setVisibility(View.GONE);
        ImageView iv = view.findViewById(R.id.color_grid_button);
        // The top button shows the default color, and tapping it selects defaultIndex in the grid.
        iv.setImageDrawable(ColorDialog.swatchDrawable(Prefs.colorPalette[defaultIndex]));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingIndex = defaultIndex;
                adapter.notifyDataSetChanged();
            }
        });
        // A new adapter is built on each dialog bind and reads pendingIndex directly, so it has no
        // selection state of its own.
        adapter = new ColorAdapter();
        gridView = view.findViewById(R.id.color_grid);
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        pendingIndex = savedIndex;
        previewView = view.findViewById(R.id.color_grid_button);
        previewView.setImageDrawable(ColorDialog.swatchDrawable(Prefs.colorPalette[pendingIndex]));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            previewView.setImageDrawable(ColorDialog.swatchDrawable(Prefs.colorPalette[pendingIndex]));
            persistInt(pendingIndex);
            savedIndex = pendingIndex;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            savedIndex = getPersistedInt(defaultIndex);
        } else {
            // Without a stored value, defaultValue comes from onGetDefaultValue, which falls back
            // to defaultIndex when the XML gives none.
            savedIndex = (Integer) defaultValue;
        }
        // A stored index outside the current palette, such as -1, is replaced by defaultIndex so
        // later colorPalette lookups stay in bounds.
        if (savedIndex < 0 || savedIndex >= Prefs.colorPalette.length) {
            savedIndex = defaultIndex;
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, defaultIndex);
    }

    /**
     * Grid adapter with one cell per palette entry, where the item and its id are both the
     * position.
     */
    class ColorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return Prefs.colorPalette.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                // Views are recycled, so a cell is inflated only when no old view is passed in.
                view = View.inflate(getContext(), R.layout.dialog_color_button, null);
            }
            ImageView iv = view.findViewById(R.id.color_grid_button);
            iv.setImageDrawable(ColorDialog.swatchDrawable(Prefs.colorPalette[position]));
            // Only the cell equal to pendingIndex gets the highlight background, and every other
            // cell is reset to transparent.
            iv.setBackgroundColor(position == pendingIndex ? 0x9f484848 : Color.TRANSPARENT);
            // The listener is set again on each bind because a recycled view may now show a
            // different position.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingIndex = position;
                    // Redraws every cell so the old highlight is cleared and the new one drawn.
                    ColorAdapter.this.notifyDataSetChanged();
                }
            });
            return view;
        }
    }

}
