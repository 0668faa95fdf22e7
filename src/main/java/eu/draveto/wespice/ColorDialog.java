/*
 * Shows a grid of swatches, one per entry of Prefs.colorPalette, plus one extra button outside the
 * grid, and reports the pick to a ColorListener along with a name and a line size. showColorDialog
 * fills the fields before the fragment is shown, and onCreateDialog builds the views from them.
 * The grid and the extra button both write selectedColor, which holds a palette index, or -1 for
 * the extra button. Only the Done button calls notifyResult; Cancel reports nothing.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import eu.draveto.wespicedemo.R;

//
// A dialog for picking a color from a palette, with an optional name and line size.
// The caller should implement ColorListener as a way
// to receive the user's choice.
public class ColorDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	interface ColorListener
	{
		void onColorSelected(int requestId, String label, int linesize, int selectedColor);
	}

	ColorListener listener;
	/**
	 * selectedColor is a palette index, not a color value, and -1 stands for the extra button;
	 * drawMode picks that button's image in onCreateDialog.
	 */
	int requestId, linesize, selectedColor, drawMode;
	String title, initialName;
	
	ColorSwatchAdapter adapter;
	CheckBox largeCheckBox;
	EditText nameEdit;
	GridView colorGrid;
	ImageView colorButton;
	
	class ColorSwatchAdapter extends BaseAdapter
	{
		@Override
		public View getView(final int position, View convertView, ViewGroup container)
		{
	        // The grid recycles views, so the swatch image, the highlight and the click listener
	        // are set again on every call, not only when a view is inflated.
	        if (convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_color_button, null);
			
			ImageView view = convertView.findViewById(R.id.color_grid_button);
			view.setImageDrawable(swatchDrawable(Prefs.colorPalette[position]));
			view.setBackgroundColor(position == selectedColor ? 0x9F484848 : Color.TRANSPARENT);
			
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Picking a swatch clears the extra button's highlight, and
					// notifyDataSetChanged rebinds every cell so the previously chosen swatch
					// loses its highlight.
					selectedColor = position;
					colorButton.setBackgroundColor(Color.TRANSPARENT);
					notifyDataSetChanged();
				}
			});
	        
			return convertView;
		}
		
		@Override
		public int getCount() {
			return Prefs.colorPalette.length;
		}

		@Override
		public Object getItem(int index) {
			return index;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}
	}
	
	static GradientDrawable swatchDrawable(int color)
	{
		// The cast binds before the division, so a 41.5 px dimension gives 41 / 2 = 20 px for both
		// sides of the oval.
		int smallCircleSize = (int) context().getResources().getDimension(R.dimen.colorBall) / 2;
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setSize(smallCircleSize, smallCircleSize);
		d.setColor(color);
		return d;
	}

	// Icon made of two half circles, one in each of the two preference colors.
	static Bitmap ballBitmap()
	{
		// The bitmap is r by r; drawArc angles start at three o'clock and run clockwise, so 90
		// plus a 180 sweep goes from the bottom through the left to the top.
		int r = (int) context().getResources().getDimension(R.dimen.colorBall) / 2;
		Bitmap result = Bitmap.createBitmap(r, r, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF bound = new RectF(0, 0, r, r);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Prefs.symLineColor);
		canvas.drawArc(bound, 90, 180, true, paint); // left half circle
		paint.setColor(Prefs.schWireColor);
		canvas.drawArc(bound, 270, 180, true, paint); // right half
		
		return result;
	}
	
	/**
	 * Static, so swatchDrawable and ballBitmap work without a dialog instance; it falls back to
	 * Prefs.activity while LibraryFiles.activity is null.
	 */
	static Context context()
	{
		MainActivity main = LibraryFiles.activity;
		return (main != null) ? main : Prefs.activity;
	}
	
	static void showColorDialog(Activity parent, ColorListener listener, int requestId, String title, String initialName, int linesize, int color, int drawMode)
	{
		ColorDialog dialog = new ColorDialog();
		dialog.listener = listener;
		dialog.requestId = requestId;
		dialog.title = title;
		dialog.initialName = initialName;
		dialog.linesize = linesize;
		dialog.selectedColor = color;
		dialog.drawMode = drawMode;		
		dialog.show(parent.getFragmentManager(), "color");
	}
	
	void notifyResult()
	{
		String name = nameEdit.getText().toString();
		// A ticked box gives line size 2 and an empty one gives 1, so an initial linesize of 3
		// comes back as 2.
		int linesize = largeCheckBox.isChecked() ? 2 : 1; 
		listener.onColorSelected(requestId, name, linesize, selectedColor);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A fragment recreated by the framework, for example after rotation, is built without
		// showColorDialog, so listener is null and it dismisses itself instead of showing.
		if (listener == null) { setShowsDialog(false); dismiss(); return null; }

		View contents = getActivity().getLayoutInflater().inflate(R.layout.dialog_color, null);
		
		largeCheckBox = contents.findViewById(R.id.color_large);
		largeCheckBox.setChecked(linesize > 1);
		
		nameEdit = contents.findViewById(R.id.color_edit);
		nameEdit.setText(initialName);
		nameEdit.setFilters(Prefs.labelFilter);
		
		// Requests below 100 show only the colors; the size box and the name row are hidden,
		// though notifyResult still reads nameEdit and the check box.
		if (requestId < 100)
		{
			largeCheckBox.setVisibility(View.GONE);
			contents.findViewById(R.id.color_name).setVisibility(View.GONE);
		}

		colorButton = contents.findViewById(R.id.color_grid_button);
		// Any other drawMode value is passed to swatchDrawable as the color of the button's oval.
		if (drawMode == 1) // draw mode 1 shows the two-color ball
			colorButton.setImageBitmap(ballBitmap());
		else
			colorButton.setImageDrawable(swatchDrawable(drawMode));
		colorButton.setBackgroundColor(selectedColor < 0 ? 0x9F484848 : Color.TRANSPARENT);
		
		colorButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Setting -1 means no grid position matches, so rebinding the grid removes every
				// swatch highlight.
				selectedColor = -1;
				colorButton.setBackgroundColor(0x9F484848);
				adapter.notifyDataSetChanged();
			}
		});
		
		
		adapter = new ColorSwatchAdapter();		
		colorGrid = contents.findViewById(R.id.color_grid);
		colorGrid.setAdapter(adapter);
		
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setView(contents)
								.setPositiveButton("Done", this)
								.setNegativeButton("Cancel", this).create();
		
		Window wnd = dlg.getWindow();
		if (wnd != null)
			wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return dlg;
	}

	@Override
	public void onClick(DialogInterface dlg, int button) // clicks from dialog
	{
		if (button == DialogInterface.BUTTON_POSITIVE)
			notifyResult();
	}
}
