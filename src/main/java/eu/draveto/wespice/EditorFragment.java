package eu.draveto.wespice;

import android.app.Fragment;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import eu.draveto.wespicedemo.R;

import java.util.ArrayList;

/**
 * Schematic editor: shows the current circuit with its work in progress and hands taps, drags,
 * long presses and menu actions to Circuit's editing methods. Each finished edit enters the undo
 * history and the WIP file. Coordinates snap to a 64 unit grid, so wire ends meet exactly.
 */
public class EditorFragment extends Fragment
        implements ZoomableView.TouchListener, MainActivity.Refreshable, MainActivity.BusyChecker,
        MainActivity.KeyHandler, CircuitDialog.CircuitListener, InstanceDialog.InstanceListener,
        PinDialog.PinListener, TextDialog.TextListener, ColorDialog.ColorListener,
        EditProjectDialog.LibraryListener
{
    /**
     * Static, so the next instance picker opens at the last chosen circuit, even in a new editor.
     */
    static String lastCircuit;

    Circuit circuit;
    SchematicView schematic;
    // mode is null when idle, NONE while a drag selects in a rectangle, else the type being
    // added; pending is a new point item (instance, pin, text, parameters) that a tap places.
    Circuit.ItemType mode;
    /**
     * item is the item whose dialog is open.
     */
    Circuit.SCI pending, item;
    float downX, downY, movedX, movedY;
    boolean moving, dragged;

    /**
     * Rounds to the nearest multiple of 64: 100 becomes 128, 95 becomes 64, 32 becomes 64 and -32
     * becomes 0.
     */
    static float snap(float v) { return Math.round(v / 64f) * 64f; }

    void changed()
    {
        refresh();
        // getActivity() is null once the fragment is detached.
        if(getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    // Keeps the history position in the WIP file.
    void saveWip()
    {
        circuit.save(true);
        changed();
    }

    void edited()
    {
        // Zero-length wires go before the snapshot, so undo never brings them back.
        circuit.removeZeroWires();
        circuit.pushHistory();
        saveWip();
    }

    /**
     * With Prefs.moveAfterAdd the new items are left selected to be dragged and the add mode ends;
     * otherwise a drawing mode (wire, rectangle, circle) stays on for the next one.
     */
    void add(Circuit.SCI... added)
    {
        // Only the new items end up selected, and then only with moveAfterAdd.
        circuit.setAllSelected(false);
        for(Circuit.SCI sci : added) {
            sci.selected = Prefs.moveAfterAdd;
            circuit.items.add(sci);
        }
        // Placing a point item always ends its mode; a drawing mode ends only with moveAfterAdd.
        if(Prefs.moveAfterAdd || pending != null) mode = null;
        pending = null;
        edited();
    }

    Circuit.SCI wire(float x0, float y0, float x1, float y1)
    {
        // A wire is stored as its centre and half extents: (0,0) to (128,0) gives centre (64,0),
        // rx 64 and ry 0; rotation 0 means horizontal.
        Circuit.SCI w = circuit.new SCI(Circuit.ItemType.WIRE, (x0 + x1) / 2, (y0 + y1) / 2, (x1 - x0) / 2, (y1 - y0) / 2);
        w.rotation = w.ry == 0 ? 0 : 1;
        return w;
    }

    // Adds what the mode adds, from the drag start (x0, y0) to its end (x1, y1).
    void place(float x0, float y0, float x1, float y1)
    {
        // Both ends snap so that wires join exactly. A drag that snaps to a single point adds
        // nothing unless a point item is pending.
        x0 = snap(x0); y0 = snap(y0); x1 = snap(x1); y1 = snap(y1);
        if(pending != null) {
            // A pending item goes to the end point; a tap passes the same point as start and end.
            pending.x = x1; pending.y = y1;
            add(pending);
        } else if(x0 == x1 && y0 == y1) return;
        else if(mode == Circuit.ItemType.WIRE) {
            // Wires are horizontal or vertical: two pieces bend at (x1, y0), one piece follows the
            // longer side. A piece of no length is dropped by removeZeroWires.
            if(Prefs.twoPcsWire) add(wire(x0, y0, x1, y0), wire(x1, y0, x1, y1));
            else if(Math.abs(x1 - x0) >= Math.abs(y1 - y0)) add(wire(x0, y0, x1, y0));
            else add(wire(x0, y0, x0, y1));
        } else if(mode == Circuit.ItemType.RECT)
            add(circuit.new SCI(mode, (x0 + x1) / 2, (y0 + y1) / 2, (x1 - x0) / 2, (y1 - y0) / 2));
        else if(mode == Circuit.ItemType.CIRC) {
            // The radius is the snapped distance from the drag start: a drag from (0,0) to (64,64)
            // gives hypot 90.5, which snaps to 64.
            float r = snap((float)Math.hypot(x1 - x0, y1 - y0));
            add(circuit.new SCI(mode, x0, y0, r, r));
        }
    }

    // The nearest item within reach, as Circuit.toggleAt picks it.
    Circuit.SCI itemAt(float x, float y)
    {
        Circuit.SCI near = null;
        float dist = 1e12f;
        for(Circuit.SCI sci : circuit.items) {
            float d = sci.distanceTo(x, y);
            if(d < dist) { dist = d; near = sci; }
        }
        // The distance is square-rooted and scaled before it is compared with pickDistance in
        // screen units; with no items near stays null.
        return Math.sqrt(dist) * circuit.scale > Prefs.pickDistance ? null : near;
    }

    // Index 0 is the item whose dialog is open; another index is the type of a new item.
    Circuit.SCI target(int index)
    {
        if(index == 0) return item;
        // Any other index is an ItemType ordinal; setting mode keeps the new item pending until a
        // tap places it.
        mode = Circuit.ItemType.values()[index];
        return pending = circuit.new SCI(mode, 0, 0, 0, 0);
    }

    void edit(Circuit.SCI sci)
    {
        item = sci;
        switch(sci.type) {
            // Request code 11, being above 10, is what makes onInstanceAction call copyParams; 0
            // edits the instance itself.
            case INST:
                // Several instances of one circuit are edited through a copy, whose values
                // copyParams then gives to all of them.
                if(circuit.isSameCircuitSelection())
                    InstanceDialog.open(getActivity(), this, 11, item = sci.clone());
                else InstanceDialog.open(getActivity(), this, 0, sci);
                break;
            case PIN:
                PinDialog.showPinDialog(getActivity(), this, 0, "Pin", sci.getText(), sci.textSize, sci.align);
                break;
            case TEXT:
            case PARAM:
                TextDialog.showTextDialog(getActivity(), this, 0, sci.type == Circuit.ItemType.PARAM ? "Parameters" : "Text",
                        sci.getText(), sci.rotation != 0, sci.textSize, sci.align);
                break;
            case WIRE:
                // Request code 100 selects the wire branch of onColorSelected.
                ColorDialog.showColorDialog(getActivity(), this, 100, "Wire", sci.getText(), sci.textSize, sci.color, Prefs.schWireColor);
                break;
        }
    }

    void pickNetlist()
    {
        PopupMenu popup = new PopupMenu(getActivity(), schematic);
        for(String name : LibraryFiles.listCurrentDir(null))
            if(LibraryFiles.isListable(name)) popup.getMenu().add(name);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem m)
            {
                // A netlist item is added at the origin at once, without waiting for a tap.
                Circuit.SCI sci = circuit.new SCI(Circuit.ItemType.NETLIST, 0, 0, 0, 0);
                sci.setNetlist((String)m.getTitle());
                add(sci);
                return true;
        } });
        popup.show();
    }

    @Override
    public void onCircuitSelected(int requestCode, String cir)
    {
        lastCircuit = cir;
        // This only makes the instance pending; the next tap places it.
        Circuit.SCI sci = target(Circuit.ItemType.INST.ordinal());
        sci.setInstance(cir, 0, null, "", "");
        // The name is chosen after setInstance, so nextInstanceName sees the instance's circuit.
        sci.setInstName(circuit.nextInstanceName(sci));
    }

    @Override
    public void onInstanceAction(int depth)
    {
        // The circuit button: the instance's circuit opens, and Back returns here.
        if(depth >= 100) ((MainActivity)getActivity()).switchProject(item.cir);
        else {
            // A depth above 10 means the dialog edited a copy for several instances.
            if(depth > 10) circuit.copyParams(item);
            edited();
        }
    }

    @Override
    public void onPinSet(int index, String name, int size, Paint.Align align)
    {
        Circuit.SCI sci = target(index);
        sci.setText(name); sci.textSize = size; sci.align = align;
        // A new item only takes its values here; it enters the history when add places it.
        if(index == 0) edited();
    }

    @Override
    public void onTextSet(int index, String text, boolean vertical, int size, Paint.Align align)
    {
        Circuit.SCI sci = target(index);
        sci.setText(text); sci.rotation = vertical ? 1 : 0; sci.textSize = size; sci.align = align;
        // As in onPinSet, only an existing item is recorded now.
        if(index == 0) edited();
    }

    @Override
    public void onColorSelected(int requestId, String label, int linesize, int color)
    {
        // 100 is the wire dialog with its net label and size; 1 colours the selection.
        if(requestId < 100) circuit.setColor(color);
        else {
            // An empty net label is stored as null.
            item.setText(label.length() > 0 ? label : null);
            item.textSize = linesize;
            item.color = color;
        }
        edited();
    }

    @Override
    public void onLibraryChosen(String libname, boolean deep)
    {
        circuit.relink(libname, deep);
        edited();
    }

    @Override
    public boolean isHit(float x, float y)
    {
        return mode != null || circuit.firstSelected() != null;
    }

    @Override
    public void onDown(float x, float y)
    {
        downX = x; downY = y;
        movedX = movedY = 0;
        Circuit.SCI sci = itemAt(x, y);
        // A drag moves items only when it starts on a selected item and no mode is on.
        moving = mode == null && sci != null && sci.selected;
    }

    /**
     * Called on each move of a drag: the selection follows on the grid with attached wires
     * stretching, or the rectangle selects, or the drawn shape's extent shows.
     */
    @Override
    public void onDrag(float x, float y)
    {
        if(moving) {
            // Joins are marked once, before the first stretch of a drag.
            if(!dragged) circuit.markWireJoins();
            // The snapped total minus what has already moved: a total of 100 snaps to 128, and
            // with movedX at 64 this gives dx 64.
            float dx = snap(x - downX) - movedX, dy = snap(y - downY) - movedY;
            circuit.stretchSelected(dx, 0);
            circuit.stretchSelected(0, dy);
            movedX += dx; movedY += dy;
        } else {
            RectF r = new RectF(Math.min(x, downX), Math.min(y, downY), Math.max(x, downX), Math.max(y, downY));
            if(mode == null || mode == Circuit.ItemType.NONE) circuit.selectInRect(r);
            else if(pending == null) circuit.dragRect.set(r);
        }
        dragged = true;
    }

    @Override
    public void onRelease(float x, float y)
    {
        // A press without a drag is handled by onTap or onLongPress.
        if(!dragged) return;
        dragged = false;
        circuit.dragRect.setEmpty();
        if(moving) {
            // A drag that snapped back to its start records no edit.
            if(movedX != 0 || movedY != 0) edited();
        } else if(mode == null || mode == Circuit.ItemType.NONE) {
            // A rectangle selection ends the NONE mode it needed.
            mode = null;
            changed();
        } else place(downX, downY, x, y);
    }

    @Override
    public void onTap(float x, float y)
    {
        // With nothing pending a tap toggles the selection instead.
        if(pending != null) place(x, y, x, y);
        else {
            circuit.toggleAt(x, y);
            changed();
        }
    }

    // On a selected item its dialog opens; elsewhere the next drag selects in a rectangle.
    @Override
    public void onLongPress(float x, float y)
    {
        Circuit.SCI sci = itemAt(x, y);
        // A long press on empty space starts a rectangle selection only when no mode is on.
        if(sci == null && mode == null) mode = Circuit.ItemType.NONE;
        else if(sci != null && sci.selected) edit(sci);
    }

    // Back first ends an add mode or a selection.
    @Override
    public boolean isBusy()
    {
        // false lets Back act normally.
        if(mode == null && circuit.firstSelected() == null) return false;
        mode = null; pending = null;
        circuit.setAllSelected(false);
        changed();
        return true;
    }

    @Override
    public boolean handleKey(int keyCode)
    {
        // && binds before ||: a key other than DEL or FORWARD_DEL, or an empty selection, is
        // passed on.
        if(keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_FORWARD_DEL || circuit.firstSelected() == null)
            return false;
        circuit.deleteSelected();
        edited();
        return true;
    }

    @Override
    public void refresh()
    {
        if(schematic != null) schematic.invalidate();
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        LogPanel.debug("Editor", "Start");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_editor, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        schematic = (SchematicView)inflater.inflate(R.layout.layout_editor, container, false);
        circuit = new Circuit(LibraryFiles.getCurrentDirPath(), true, false);
        schematic.setSchematic(this, circuit);
        ((MainActivity)getActivity()).busyChecker = this;
        ((MainActivity)getActivity()).refresher = this;
        ((MainActivity)getActivity()).keyHandler = this;
        return schematic;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Edits reach Schematic.sys on leaving only with auto-save; otherwise they stay in the WIP
        // file.
        if(circuit != null && Prefs.autoSave && circuit.wipIndex >= 0) circuit.save(false);
        // The next tab's fragment may already have taken these over.
        if(((MainActivity)getActivity()).busyChecker != this) return;
        ((MainActivity)getActivity()).busyChecker = null;
        ((MainActivity)getActivity()).refresher = null;
        ((MainActivity)getActivity()).keyHandler = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.sch_item_undo).setVisible(circuit.canUndo());
        menu.findItem(R.id.sch_item_redo).setVisible(circuit.canRedo());
        menu.setGroupVisible(R.id.sch_group_sel, circuit.firstSelected() != null);
        menu.findItem(R.id.sch_item_color).setVisible(circuit.selectionFlags() != 0);
        menu.findItem(R.id.sch_item_lib).setVisible(circuit.selectionFlags() == 3);
        Prefs.updateMenuActions(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        // Undo and redo save through saveWip, not edited, so they add no history entry.
        if(id == R.id.sch_item_undo) { circuit.undo(); saveWip(); }
        else if(id == R.id.sch_item_redo) { circuit.redo(); saveWip(); }
        else if(id == R.id.sch_item_save) { circuit.save(false); changed(); }
        else if(id == R.id.sch_item_fit) schematic.zoomToFit();
        else if(id == R.id.sch_add_inst)
            CircuitDialog.showPicker(getActivity(), this, 1, Gravity.CENTER, "Add instance",
                    lastCircuit != null ? lastCircuit : LibraryFiles.getCurrentDirPath());
        else if(id == R.id.sch_add_wire) mode = Circuit.ItemType.WIRE;
        else if(id == R.id.sch_add_rect) mode = Circuit.ItemType.RECT;
        else if(id == R.id.sch_add_circ) mode = Circuit.ItemType.CIRC;
        else if(id == R.id.sch_add_pin)
            PinDialog.showPinDialog(getActivity(), this, Circuit.ItemType.PIN.ordinal(), "Pin", null, 1, Paint.Align.LEFT);
        else if(id == R.id.sch_add_text)
            TextDialog.showTextDialog(getActivity(), this, Circuit.ItemType.TEXT.ordinal(), "Text", null, false, 1, Paint.Align.LEFT);
        else if(id == R.id.sch_add_param)
            TextDialog.showTextDialog(getActivity(), this, Circuit.ItemType.PARAM.ordinal(), "Parameters", null, false, 1, Paint.Align.LEFT);
        else if(id == R.id.sch_add_netlist) pickNetlist();
        else if(id == R.id.sch_item_rotate) { circuit.rotateSelected(SymbolDrawing.Transform.LEFT); edited(); }
        else if(id == R.id.sch_item_mirror) { circuit.rotateSelected(SymbolDrawing.Transform.MIRV); edited(); }
        else if(id == R.id.sch_item_dup) { circuit.duplicateSelected(); edited(); }
        else if(id == R.id.sch_item_delete) { circuit.deleteSelected(); edited(); }
        else if(id == R.id.sch_item_front) {
            // Iterates a copy, so bringToFront may reorder circuit.items meanwhile.
            for(Circuit.SCI sci : new ArrayList<>(circuit.items))
                if(sci.selected) circuit.bringToFront(sci);
            edited();
        } else if(id == R.id.sch_item_color)
            ColorDialog.showColorDialog(getActivity(), this, 1, "Colour", null, 1, circuit.firstSelected().color, 1);
        else if(id == R.id.sch_item_lib) EditProjectDialog.showEditProject(getActivity(), this);
        else return super.onOptionsItemSelected(menuItem);
        return true;
    }
}
