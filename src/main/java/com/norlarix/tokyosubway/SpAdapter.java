/*
 * Decorates each row that SimpleAdapter binds from string maps into a line view, a from-name view
 * and a to-name view. It colours the line cell by matching its text against English and Japanese
 * line names, and sets text size and colour from the row position and from which fields are empty.
 * Behaviour depends on the shared string Global.SpAdapterCallingActivity, which callers set before
 * attaching the adapter. With "FilterLines" a toggle button is shown and with "InPlaceFilterLines"
 * a checkbox; when flipped, each control edits its own pair of shared lists. The row's onofftext
 * field carries the ON/OFF state between binding and those listeners.
 */
package com.norlarix.tokyosubway;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.List;

public class SpAdapter extends SimpleAdapter {
	
	private Context myContext;
	/**
	 * Default text colours of the line view, captured once from the first bound row and reused to
	 * restore rows that were recoloured white before being recycled.
	 */
	ColorStateList textCols;
	
	public SpAdapter(Context context,
	List<HashMap<String, String>> data, int resource, String[] from,
	int[] to) {
		super(context, data, resource, from, to);	
		myContext= context;
	}
	

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 
		   // The parent binds the map values for the "from" keys into the views listed in "to", so
		   // every getText below reads this row's data.
		   View v = super.getView(position, convertView, parent);
			
			final TextView line = v.findViewById(R.id.line);
			final TextView Tfname = v.findViewById(R.id.fnam);
			final TextView Ttname = v.findViewById(R.id.tnam);
			
			final TextView onOffText = v.findViewById(R.id.onofftext);
			final ToggleButton tb = v.findViewById(R.id.onoff);
			final CheckBox cb = v.findViewById(R.id.checkBox);
			
			//saving color for text
			if (textCols== null) {
				// Only the first call captures colours, so later recolouring never overwrites the
				// saved defaults.
				textCols = line.getTextColors();
			}
			
			// A recycled convertView still carries the previous row's background, so it is cleared
			// before any match below sets a new one; unmatched rows stay transparent.
			line.setBackgroundColor(Color.TRANSPARENT);
			// Row 0 keeps the saved default colours and every later row starts with white text.
			if (position>0){
				line.setTextColor(myContext.getResources().getColor(R.color.white));
			} else {
			line.setTextColor(textCols);
			}
			
			Tfname.setBackgroundColor(Color.TRANSPARENT);
			Ttname.setBackgroundColor(Color.TRANSPARENT);
			
			
			String sLine = line.getText().toString();
			String sfname = Tfname.getText().toString();
			String stname = Ttname.getText().toString();
			
			//redefine colors to match key
			if (  sLine.equals("Ginza") ||  sLine.equals("銀座線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cg));
			}
			if (  sLine.equals("Marunouchi") || sLine.equals("丸ノ内線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cm));
			}
			// The branch line deliberately reuses the main line's colour resource.
			if ( sLine.equals("Marunouchi Branch") || sLine.equals("丸ノ内線分岐線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cm));
			}
			if ( sLine.equals("Hibiya") || sLine.equals("日比谷線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.ch));
			}
			if ( sLine.equals("Tōzai") || sLine.equals("東西線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.ct));
			}
			if ( sLine.equals("Chiyoda") || sLine.equals("千代田線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cc));
			}
			if (sLine.equals("Yūrakuchō") || sLine.equals("有楽町線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cy));
			}
			if ( sLine.equals("Hanzōmon") || sLine.equals("半蔵門線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cz));
			}
			if ( sLine.equals("Namboku") || sLine.equals("南北線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cn));
			}
			if ( sLine.equals("Fukutoshin") || sLine.equals("副都心線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cf));
			}
			if ( sLine.equals("Asakusa") || sLine.equals("浅草線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.ca));
			}
			if ( sLine.equals("Mita") || sLine.equals("三田線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.ci));
			}
			if ( sLine.equals("Shinjuku") || sLine.equals("新宿線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cs));
			}
			if ( sLine.equals("Ōedo") || sLine.equals("大江戸線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.ce));
			}
			
			//JR
			if ( sLine.equals("Yamanote") || sLine.equals("山手線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cj));
			}
			if ( sLine.equals("Keihin–Tōhoku") || sLine.equals("京浜東北線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.ck));
			}
			if ( sLine.equals("Saikyō") || sLine.equals("埼京線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.co));
			}
			if ( sLine.equals("Chūō-Sōbu") || sLine.equals("中央総武緩行線")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cu));
			}
			if ( sLine.equals("Chūō (Rapid)") || sLine.equals("中央線快速")){
				line.setBackgroundColor(myContext.getResources().getColor(R.color.cr));
			}
			
			
			
			// On other screens row 0 is a header shown in medium default-coloured text; on the two
			// filter screens row 0 is an ordinary line entry and falls through to the rules below.
			if (position == 0 && !Global.SpAdapterCallingActivity.equals("FilterLines") && !Global.SpAdapterCallingActivity.equals("InPlaceFilterLines") ){
				line.setTextAppearance(myContext,android.R.style.TextAppearance_Medium);
				line.setTextColor(textCols);
			} else {
				// An empty line cell with a from-name paints the whole row with the back colour.
				if (sLine.equals("") && ! sfname.equals("") ){
					line.setBackgroundColor(myContext.getResources().getColor(R.color.back));
					Tfname.setBackgroundColor(myContext.getResources().getColor(R.color.back));
					Ttname.setBackgroundColor(myContext.getResources().getColor(R.color.back));
				    line.setTextAppearance(myContext,android.R.style.TextAppearance_Medium);
				}
				if (!sLine.equals("") && ! sfname.equals("") ){
					line.setTextAppearance(myContext,android.R.style.TextAppearance_Small);
					line.setTextColor(myContext.getResources().getColor(R.color.white));
				}
				// This runs after the previous rule and can override it: line "Ginza", from "X",
				// to "" first gets small white text, then medium white.
				if (!sLine.equals("") && stname.equals("") ){
					line.setTextAppearance(myContext,android.R.style.TextAppearance_Medium);
					line.setTextColor(myContext.getResources().getColor(R.color.white));
				}
			}
			
			TextView fmark = v.findViewById(R.id.fmark); 
			TextView tmark = v.findViewById(R.id.tmark);
			String sfmark = fmark.getText().toString();
			String stmark = tmark.getText().toString();
			// GONE rather than INVISIBLE, so an empty mark takes no space in the row.
			if (sfmark.equals("")){
				fmark.setVisibility(View.GONE);
			} else {
				fmark.setVisibility(View.VISIBLE);
			}
			if (stmark.equals("")){
				tmark.setVisibility(View.GONE);
			} else {
				tmark.setVisibility(View.VISIBLE);
			}
			String onOffBt = onOffText.getText().toString();
			// When neither filter screen is active, the visibility of both controls is left as the
			// layout or recycled view had it.
			if (Global.SpAdapterCallingActivity.equals("FilterLines")) {
				tb.setVisibility(View.VISIBLE);
				cb.setVisibility(View.GONE);
				// Any text other than exactly "OFF", including an empty string, checks the
				// control.
				if ( onOffBt.equals("OFF")) {
					tb.setChecked(false);
				} else { 
					tb.setChecked(true);
				}
			}
			if (Global.SpAdapterCallingActivity.equals("InPlaceFilterLines")) {
				tb.setVisibility(View.GONE);
				cb.setVisibility(View.VISIBLE);
				if ( onOffBt.equals("OFF")) {
					cb.setChecked(false);
				} else { 
					cb.setChecked(true);
				}
			}
		// A fresh listener is attached on every bind. The setChecked calls above ran while the
		// previous binding's listener was still attached. That listener reads the row's freshly
		// bound onofftext, which already reads "ON" or "OFF" to match, so nothing is updated.
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			String strOnOff= "";
			String wasOnOff = "";
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				//is the toggle on
				if (buttonView.isChecked()) {
					strOnOff ="ON";
				} else {
					strOnOff="OFF";
				}
				// The row views are looked up through the control's parent, so the control must
				// sit directly in a layout that also holds fnam and onofftext.
				View v = (View) buttonView.getParent();
				String fname =""; 
				
				TextView fnam = v.findViewById(R.id.fnam);
				fname = fnam.getText().toString();
				TextView onofftext = v.findViewById(R.id.onofftext);
				wasOnOff = onofftext.getText().toString();
				//  update line inclusion list
				if (!strOnOff.equals(wasOnOff)){
					// the row's text follows the control, so switching back counts as a change too
					onofftext.setText(strOnOff);
					// A null or empty list skips the update, but onofftext has already been
					// changed above.
					if (Global.lineinclusion != null && Global.lineinclusion.size()>0 ) {
						int lincnt = Global.lineinclusion.size();
						
						for (int i=0; i < lincnt; i++) { 
							HashMap<String, String> line = Global.lineinclusion.get(i);
							// The loop does not stop at the first match, so every entry whose
							// "line" equals the row's from-name is updated.
							if (line.get("line").equals(fname)) {
								line.put("include", strOnOff);
								// Marks the entry as edited, alongside the new include value.
								line.put("changed", "Y");
								
								// The contains checks keep linesExcluded free of duplicates, and
								// turning a line back on removes it.
								if (strOnOff.equals("OFF") && 
										!Global.linesExcluded.contains(fname)) {
									Global.linesExcluded.add(fname);
								}
								if (strOnOff.equals("ON") && 
										Global.linesExcluded.contains(fname)) {
									Global.linesExcluded.remove(fname);
								}
							}
						}
						
					}
					
					// Show the toast as soon as a change is made
					if (Global.toggleToast.equals("ON") && Global.toastFilterOnce.equals( "")) {
						// Shown only while toastFilterOnce is empty and toasts are enabled;
						// setting it to "done" keeps later toggles silent.
						Toast.makeText(myContext, 
								myContext.getResources().getString(R.string.filterToast1) + 
								String.format(myContext.getResources().getString(R.string.filterToast2), 
										myContext.getResources().getString(R.string.filterSave)), 
								Toast.LENGTH_SHORT).show();
						Global.toastFilterOnce = "done";
					}
				}
			}
			
			
		
		});
		// Same flow as the toggle listener, applied to linefiltration and routesLinesExcl, with no
		// toast.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			String strOnOff= "";
			String wasOnOff = "";
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				//is the checkbox on
				if (buttonView.isChecked()) {
					strOnOff ="ON";
				} else {
					strOnOff="OFF";
				}
				View v = (View) buttonView.getParent();
				String fname =""; 
				
				TextView fnam = v.findViewById(R.id.fnam);
				fname = fnam.getText().toString();
				TextView onofftext = v.findViewById(R.id.onofftext);
				wasOnOff = onofftext.getText().toString();
				//  update line filtration list
				if (!strOnOff.equals(wasOnOff)){
					onofftext.setText(strOnOff);
					if (Global.linefiltration != null && Global.linefiltration.size()>0 ) {
						int lincnt = Global.linefiltration.size();
						
						for (int i=0; i < lincnt; i++) { 
							HashMap<String, String> line = Global.linefiltration.get(i);
							if (line.get("line").equals(fname)) {
								line.put("include", strOnOff);
								line.put("changed", "Y");
								if (strOnOff.equals("OFF") && 
										!Global.routesLinesExcl.contains(fname)) {
									Global.routesLinesExcl.add(fname);
								}
								if (strOnOff.equals("ON") && 
										Global.routesLinesExcl.contains(fname)) {
									Global.routesLinesExcl.remove(fname);
								}
							}
						}
						
					}
				}
			}
		
		});
		
		return v;
	 }

	
	
}
