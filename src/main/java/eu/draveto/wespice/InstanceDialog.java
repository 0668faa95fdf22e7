/*
 * Edits one placed instance (a Circuit.SCI): its rotation, the name after a fixed prefix, its
 * color and its attribute values. onCreateDialog parses the placement's space-separated instAttr
 * string into rawAttrs and builds a table row per attribute. For a subcircuit (type X) the rows
 * come from the referenced circuit's declared parameters and defaults; for other types they come
 * from the type's parameters, plus an optional transient waveform spinner whose rows change with
 * the selection. On Done, applyChanges reads every widget back into a new attribute string, calls
 * placement.setInstance and reports depth to the listener. A depth above 10 hides the rotation and
 * name rows, drops the waveform row and leaves missing X parameters empty instead of defaulted.
 */
package eu.draveto.wespice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import eu.draveto.wespicedemo.R;

import java.util.ArrayList;

public class InstanceDialog extends DialogFragment implements DialogInterface.OnClickListener,
		View.OnClickListener, SchematicPickDialog.PickListener, ColorDialog.ColorListener {

	/**
	 * Receives depth after Done, or depth + 100 when the circuit button is pressed instead.
	 */
	interface InstanceListener { public void onInstanceAction(int depth); }
	InstanceListener listener;
	int depth;

	ScrollView scrollView;
	TableLayout table;
	Button circuitButton;
	SymbolPeek symbolPeek;
	Spinner rotation;
	TextView prefixView;
	EditText nameEdit;
	Button colorButton;
	ImageView colorSwatch;
	LayoutInflater inflater;
	/**
	 * The instance being edited; it is written only in applyChanges, so Cancel leaves it
	 * untouched.
	 */
	Circuit.SCI placement;
	/**
	 * Negative means the default symbol line color; otherwise an index into Prefs.colorPalette.
	 */
	int colorIndex;

	DeviceDef.Corner type;
	/**
	 * Count of fixed parameters; slot attrCount holds the waveform's marker and name, and waveform
	 * values start at attrCount + 1.
	 */
	int attrCount;
	/**
	 * Only set for type X: declared parameter names, with their defaults kept in attrDefaults
	 * including the leading '='.
	 */
	String[] attrNames;
	String[] attrDefaults;

	static final int MAX_ATTR_PAIRS = 75;		// attribute rows = 2 * MAX_ATTR_PAIRS
	int dynStart;	// first waveform attr index
	int dynCount;	// waveform attr row count
	int dynBase;	// table child index of the first waveform attr row
	EditText[] attrEdits = new EditText[MAX_ATTR_PAIRS * 2];
	ImageButton[] pickButtons = new ImageButton[MAX_ATTR_PAIRS * 2];
	ToggleButton[] showToggles = new ToggleButton[MAX_ATTR_PAIRS * 2];
	/**
	 * Each entry is a marker ('=' shown, '#' hidden) followed by the value; "=?" means no value,
	 * so charAt(1) == '?' is the empty test used throughout.
	 */
	String[] rawAttrs = new String[MAX_ATTR_PAIRS * 2];

	/**
	 * The spinner position is used directly as the rotation code, both for placement.rotation and
	 * for the symbol preview.
	 */
	static final String[] ROTATIONS = {"Upright", "90 deg Left", "180 deg", "90 deg Right",
			"Mir V", "90 deg Left + Mir V", "180 deg + Mir V", "90 deg Right + Mir V"};

	/**
	 * Fields are set before show because onCreateDialog reads them; a fragment rebuilt by the
	 * framework through the no-argument constructor has a null listener and dismisses itself.
	 */
	static void open(Activity activity, InstanceListener l, int d, Circuit.SCI p) {
		InstanceDialog f = new InstanceDialog();
		f.listener = l;
		f.depth = d;
		f.placement = p;
		f.colorIndex = p.color;
		f.show(activity.getFragmentManager(), "inst");
	}

	/**
	 * Adds one waveform value row: index is the slot in attrEdits and rawAttrs, position 0 appends
	 * and any other value inserts at that table child index. The per-row show toggle is hidden
	 * because the waveform's single toggle covers all its values. rawAttrs[index] must already
	 * hold at least two characters.
	 */
	void addAttrRow(int index, int position, String label) {
		TableRow view = (TableRow) inflater.inflate(R.layout.dialog_instance_attr, null);
		((TextView) view.findViewById(R.id.inst_attr_t)).setText(label);
		view.findViewById(R.id.inst_attr_show).setVisibility(View.GONE);
		attrEdits[index] = view.findViewById(R.id.inst_attr);
		if (rawAttrs[index].charAt(1) != '?') {
			attrEdits[index].setText(rawAttrs[index].substring(1));
		}
		attrEdits[index].setFilters(Prefs.singleLineFilter);
		if (position == 0) {
			table.addView(view);
		} else {
			table.addView(view, position);
		}
	}

	/**
	 * Spinner position of the waveform whose rows are built; 0 means none, which also makes the
	 * first selection of position 0 a no-op.
	 */
	int functionIndex = 0;
	Spinner functionSpinner;

	// Writes the dialog's fields back to the placement and notifies the listener.
	void applyChanges() {
		// Position of the rotation spinner, which equals the rotation code.
		int rot = rotation.getSelectedItemPosition();
		String name = prefixView.getText() + nameEdit.getText().toString();
		// Stays null unless a parameter named MODEL exists, in which case it gets that field's
		// text, possibly empty.
		String attr = null;
		String values = "";

		// Each declared parameter with a row is written as name, marker and value; an empty field
		// falls back to its default only at depth 10 or below. Example: name "R", default "=1k",
		// empty field, toggle on gives "R=1k ".
		if (type == DeviceDef.Corner.X) {
			if (attrNames != null) {
				for (int i = 0; i < attrNames.length; i++) {
					// Declarations skipped in onCreateDialog have no edit field and are left out.
					if (attrEdits[i] != null) {
						boolean show = showToggles[i].isChecked();
						String att = attrEdits[i].getText().toString();
						if (att.length() > 0) {
							values += attrNames[i] + (show ? '=' : '#') + att + " ";
						} else if (depth <= 10) {
							values += attrNames[i] + (show ? '=' : '#') + attrDefaults[i].substring(1) + " ";
						}
					}
				}
			}
		} else {
			// Fixed parameters with empty fields are omitted entirely rather than written with a
			// placeholder.
			for (int i = 0; i < attrCount; i++) {
				boolean show = showToggles[i].isChecked();
				String att = attrEdits[i].getText().toString();
				if (type.paramNames[i].equals("MODEL")) attr = att;
				if (att.length() > 0) {
					values += type.paramNames[i] + (show ? '=' : '#') + att + " ";
				}
			}
			// The waveform follows the fixed parameters as an unnamed token, marker plus function
			// name, then one "=value" token per row, e.g. "#SIN =0 =1 =1k".
			if (functionSpinner != null) {
				int sp = functionSpinner.getSelectedItemPosition();
				if (sp > 0) {
					String funcName = placement.model.corner.functionName(sp);
					boolean show = showToggles[attrCount].isChecked();
					values += (show ? '=' : '#') + funcName + " ";
					// An empty value becomes "?" so later values keep their positions, but an
					// empty first value of a PWL pair ends the list. This matches onCreateDialog,
					// which stops re-creating pairs at the first "?" in a pair's first slot.
					for (int i = dynStart; i < dynStart + dynCount; i++) {
						String att = attrEdits[i].getText().toString();
						if (att.length() == 0) {
							if (funcName.equals("PWL") && (i - dynStart) % 2 == 0) break;
							att = "?";
						}
						values += '=' + att + " ";
					}
				}
			}
		}

		// values.trim() drops the trailing space added after each token.
		placement.color = colorIndex;
		placement.setInstance(placement.cir, rot, name, attr, values.trim());
		listener.onInstanceAction(depth);
	}

	// ColorDialog.ColorListener

	@Override
	public void onColorSelected(int requestId, String label, int linesize, int selectedColor) {
		// A negative index selects the default color, shown as "Default" with the symbol line
		// color.
		colorIndex = selectedColor;
		colorButton.setText(selectedColor < 0 ? "Default" : "Custom");
		colorSwatch.setImageDrawable(ColorDialog.swatchDrawable(
				colorIndex < 0 ? Prefs.symLineColor : Prefs.colorPalette[colorIndex]));
	}

	// DialogInterface.OnClickListener

	@Override
	public void onClick(DialogInterface dialog, int button) {
		// Only Done applies the edits; Cancel simply closes.
		if (button == Dialog.BUTTON_POSITIVE) {
			applyChanges();
		}
	}

	// DialogFragment

	@SuppressLint("CutPasteId")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (listener == null) { setShowsDialog(false); dismiss(); return null; }
		inflater = getActivity().getLayoutInflater();
		View dialog = inflater.inflate(R.layout.dialog_instance, null);
		scrollView = dialog.findViewById(R.id.inst_scroll);
		table = dialog.findViewById(R.id.inst_table);
		circuitButton = dialog.findViewById(R.id.inst_circuit);
		// The button shows the circuit name; pressing it reports depth + 100 and dismisses without
		// applying any edits.
		circuitButton.setText(placement.cir);
		circuitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onInstanceAction(depth + 100);
				dismiss();
			}
		});
		symbolPeek = dialog.findViewById(R.id.inst_sympeek);
		// The preview follows the rotation spinner live, while placement.rotation changes only on
		// Done.
		symbolPeek.loadSymbol(placement.cir, placement.rotation);
		ArrayAdapter<String> ra = new ArrayAdapter<>(getActivity(), R.layout.list_1_spinner, ROTATIONS);
		ra.setDropDownViewResource(R.layout.list_1_spinner);
		rotation = dialog.findViewById(R.id.inst_rotation);
		rotation.setAdapter(ra);
		rotation.setSelection(placement.rotation);
		rotation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				symbolPeek.loadSymbol(placement.cir, pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Code models always use prefix "A"; other types use their corner's enum name.
		String pfx;
		if (placement.model.corner.isCodeModel()) {
			pfx = "A";
		} else {
			pfx = placement.model.corner.name();
		}
		prefixView = dialog.findViewById(R.id.inst_prefix);
		prefixView.setText(pfx);
		nameEdit = dialog.findViewById(R.id.inst_name);
		// Removes as many leading characters as the prefix has, without comparing them; e.g. "R12"
		// with prefix "R" shows "12". Shorter names leave the field empty.
		if (placement.instName != null && placement.instName.length() >= pfx.length()) {
			nameEdit.setText(placement.instName.substring(pfx.length()));
		}
		nameEdit.setFilters(Prefs.labelFilter);
		// Nested levels above 10 keep only attributes and color editable here.
		if (depth > 10) {
			dialog.findViewById(R.id.inst_rotation_row).setVisibility(View.GONE);
			dialog.findViewById(R.id.inst_name_row).setVisibility(View.GONE);
		}
		colorButton = dialog.findViewById(R.id.inst_color);
		colorButton.setText(colorIndex < 0 ? "Default" : "Custom");
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorDialog.showColorDialog(getActivity(), InstanceDialog.this, 1,
						"Instance color", null, 1, colorIndex, Prefs.symLineColor);
			}
		});
		colorSwatch = dialog.findViewById(R.id.color_grid_button);
		colorSwatch.setImageDrawable(ColorDialog.swatchDrawable(
				colorIndex < 0 ? Prefs.symLineColor : Prefs.colorPalette[colorIndex]));
		colorSwatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorDialog.showColorDialog(getActivity(), InstanceDialog.this, 1,
						"Instance color", null, 1, colorIndex, Prefs.symLineColor);
			}
		});

		// Tokens are "NAME=value", "NAME#value" or, for waveform data, an unnamed "=value".
		type = placement.model.corner;
		attrCount = type.paramCount;
		String attrs[] = placement.instAttr.split(" +");

		if (type != DeviceDef.Corner.X) {
			for (int i = 0; i < attrCount; i++) {
				for (String a : attrs) {
					// The parameter name is used as the start of a regular expression; the greedy
					// replace keeps the last marker and the rest, so "W=2u" becomes "=2u".
					if (!a.matches(type.paramNames[i] + "[=#].+")) continue;
					rawAttrs[i] = a.replaceFirst(".+([=#])", "$1");
					break;
				}
			}
			// Every slot in the array, waveform slots included, gets at least "=?" so the
			// charAt(1) checks here and in the spinner callback never see null.
			for (int i = 0; i < rawAttrs.length; i++) {
				if (rawAttrs[i] == null || rawAttrs[i].length() < 2) rawAttrs[i] = "=?";
			}
			for (int i = 0; i < attrCount; i++) {
				TableRow view = (TableRow) inflater.inflate(R.layout.dialog_instance_attr, null);
				((TextView) view.findViewById(R.id.inst_attr_t)).setText(type.paramLabels[i]);
				showToggles[i] = view.findViewById(R.id.inst_attr_show);
				showToggles[i].setChecked(rawAttrs[i].charAt(0) == '=');
				this.attrEdits[i] = view.findViewById(R.id.inst_attr);
				if (rawAttrs[i].charAt(1) != '?') {
					attrEdits[i].setText(rawAttrs[i].substring(1));
				}
				if (type.paramNames[i].equals("MODEL")) {
					attrEdits[i].setFilters(Prefs.labelFilter);
				} else {
					attrEdits[i].setFilters(Prefs.singleLineFilter);
				}
				if (i == 0) attrEdits[i].requestFocus();
				this.pickButtons[i] = view.findViewById(R.id.inst_pick);
				// Pick buttons appear only for rule '%' parameters and for MODEL; the tag is the
				// row index, plus 100 for MODEL, and onClick(View) dispatches on it.
				if (type.paramRules[i] == '%' || type.paramNames[i].equals("MODEL")) {
					pickButtons[i].setTag(i + (type.paramNames[i].equals("MODEL") ? 100 : 0));
					pickButtons[i].setOnClickListener(this);
					pickButtons[i].setVisibility(View.VISIBLE);
				}
				table.addView(view);
			}
			final String functions[] = type.functionNames();
			// A waveform row is offered only at depth 10 or below and when the type has functions.
			if (depth <= 10 && functions.length > 0) {
				TableRow view = (TableRow) inflater.inflate(R.layout.dialog_instance_spinner, null);
				((TextView) view.findViewById(R.id.inst_model_t)).setText("Transient waveform");
				showToggles[attrCount] = view.findViewById(R.id.inst_model_show);
				ArrayAdapter<String> ma = new ArrayAdapter<>(getActivity(), R.layout.list_1_spinner, functions);
				ma.setDropDownViewResource(R.layout.list_1_spinner);
				functionSpinner = view.findViewById(R.id.inst_model);
				functionSpinner.setAdapter(ma);
				functionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
						// Guards against the selection callback firing again for the waveform that is
						// already loaded.
						if (pos == functionIndex) return;
						functionIndex = pos;
						// Switching waveforms discards the previous values and removes every table
						// child from dynBase on, including the add button row.
						if (dynCount > 0) {
							for (int i = dynStart; i < dynStart + dynCount; i++) {
								rawAttrs[i] = "=?";
							}
							table.removeViews(dynBase, table.getChildCount() - dynBase);
						}
						if (pos > 0) {
							// A label starting with '!' marks a repeating pair built from the
							// first two labels; the rest get one row each.
							String ats[] = type.functionParams(pos);
							dynCount = ats.length;
							int r = dynStart;
							for (String a : ats) {
								// The marker is not a row, so dynCount drops by one. Stored pairs
								// are then restored while the next pair's first slot holds a
								// value, renaming the labels' first '1' to the pair number.
								// Example: labels "T1","V1","!" with a third value stored gives
								// dynCount 2, then i = 2 adds "T2" and "V2" and dynCount 4.
								if (a.charAt(0) == '!') {
									dynCount--;
									for (; rawAttrs[r].charAt(1) != '?'; r++) {
										int i = dynCount / 2 + 1;
										addAttrRow(r++, 0, ats[0].replaceFirst("1", "" + i));
										addAttrRow(r, 0, ats[1].replaceFirst("1", "" + i));
										dynCount += 2;
									}
									TableRow view = (TableRow) inflater.inflate(R.layout.dialog_instance_addpwl, null);
									view.findViewById(R.id.inst_addpwl).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Appends the next pair just before the add button
											// row, which is always the table's last child, then
											// scrolls far down to reveal it.
											String a[] = type.functionParams(functionIndex);
											int e = dynStart + dynCount;
											int d = dynBase + dynCount;
											int i = dynCount / 2 + 1;
											addAttrRow(e++, d++, a[0].replaceFirst("1", "" + i));
											addAttrRow(e++, d, a[1].replaceFirst("1", "" + i));
											dynCount += 2;
											scrollView.scrollTo(0, 10000);
										}
									});
									table.addView(view);
								} else {
									addAttrRow(r++, 0, a);
								}
							}
						} else {
							dynCount = 0;
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// Finds the first token whose text after the marker equals a function name, then
				// copies it and every later token into rawAttrs from slot attrCount. Example:
				// "W=1u =SIN =0 =1" puts "=SIN" at attrCount and "=0", "=1" after it.
				int mi = 0;
				for (String m : functions) {
					int sq = -1;
					for (int i = 0; i < attrs.length; i++) {
						if (attrs[i].length() < 2) continue;
						if (sq < 0 && attrs[i].substring(1).equals(m)) sq = i;
						if (sq >= 0) rawAttrs[attrCount + i - sq] = attrs[i];
					}
					if (sq >= 0) {
						mi = type.functionIndex(m);
						break;
					}
				}
				// With no stored waveform the slot holds "=?", so the toggle starts checked.
				showToggles[attrCount].setChecked(rawAttrs[attrCount].charAt(0) == '=');
				table.addView(view);
				// The selection callback reads dynStart, dynBase and dynCount to build rows after
				// the spinner row, so they are set before setSelection.
				dynCount = 0;
				dynStart = attrCount + 1;
				dynBase = table.getChildCount();
				functionSpinner.setSelection(mi);
			}
		} else {
			// Each space-separated item "name=default" of the referenced circuit's parameter
			// string becomes a row; items with no '=', or with '=' first or last, are skipped and
			// keep no edit field.
			String cirparms = new Circuit(placement.cir, false, false).paramString();
			if (cirparms.length() > 0) {
				attrNames = cirparms.split(" +");
				attrDefaults = new String[attrNames.length];
				// rawAttrs is resized to the declaration count, and attrEdits and showToggles use
				// the same index i.
				rawAttrs = new String[attrNames.length];

				for (int i = 0; i < attrNames.length; i++) {
					int eq = attrNames[i].indexOf('=');
					if (eq <= 0 || eq >= attrNames[i].length()-1) continue;

					TableRow view = (TableRow) inflater.inflate(R.layout.dialog_instance_attr, null);
					((TextView) view.findViewById(R.id.inst_attr_t)).setText(attrNames[i]);
					// Example: "R=1k" gives default "=1k" and name "R".
					attrDefaults[i] = attrNames[i].substring(eq);
					attrNames[i] = attrNames[i].substring(0, eq);

					for (String a : attrs) {
						if (!a.matches(attrNames[i] + "[=#].+")) continue;
						rawAttrs[i] = a.replaceFirst(".+([=#])", "$1");
						break;
					}
					// Missing values show the default at depth 10 or below, otherwise an empty
					// field.
					if (rawAttrs[i] == null || rawAttrs[i].length() < 2) {
						if (depth <= 10) rawAttrs[i] = attrDefaults[i];
						else rawAttrs[i] = "=?";
					}
					this.showToggles[i] = view.findViewById(R.id.inst_attr_show);
					this.showToggles[i].setChecked(rawAttrs[i].charAt(0) == '=');
					this.attrEdits[i] = view.findViewById(R.id.inst_attr);
					if (rawAttrs[i].charAt(1) != '?') {
						attrEdits[i].setText(rawAttrs[i].substring(1));
					}
					attrEdits[i].setFilters(Prefs.singleLineFilter);
					if (i == 0) attrEdits[i].requestFocus();
					table.addView(view);
				}
			}
		}

		Dialog df = new AlertDialog.Builder(getActivity()).setTitle("Instance").setView(dialog)
				.setPositiveButton("Done", this).setNegativeButton("Cancel", this).create();
		Window w = df.getWindow();
		// Resize mode shrinks the dialog when the keyboard opens, keeping the scrolling table
		// reachable.
		if (w != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return df;
	}

	@Override
	public void onStart() {
		super.onStart();
		// On small screens the dialog is stretched to the full width.
		if (!Prefs.largeScreen) {
			Window window = getDialog().getWindow();
			if (window != null) window.setGravity(Gravity.FILL_HORIZONTAL);
		}
	}

	// View.OnClickListener

	@Override
	public void onClick(View v) {
		// Tags below 100 open the schematic picker for instances of type V when the parameter is
		// SRC, otherwise L; the result arrives in onPicked with the same index. Higher tags show a
		// popup of available models for the MODEL field and do nothing when the list is empty.
		int index = (int) v.getTag();
		if (index < 100) {
			DeviceDef.Corner type = this.type.paramNames[index].equals("SRC") ?
					DeviceDef.Corner.V : DeviceDef.Corner.L;
			SchematicPickDialog.showPickDialog(getActivity(), this, index,
					Circuit.ItemType.INST, new DeviceDef.Corner[] {type}, false, false);
		} else {
			ArrayList<String> cirs = placement.model.availableModels();
			if (cirs.isEmpty()) return;
			PopupMenu menu = new PopupMenu(getActivity(), v);
			Menu menu2 = menu.getMenu();
			for (String m : cirs) menu2.add(m);
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					attrEdits[index - 100].setText(item.getTitle());
					return true;
				}
			});
			menu.show();
		}
	}

	// SchematicPickDialog.PickListener

	@Override
	public void onPicked(int id, ArrayList<String> picks) {
		// Only the first pick is used; picks must not be empty.
		attrEdits[id].setText(picks.get(0));
	}
}
