/*
 * Shows station rows from a list of string maps in a hand-inflated row layout and supports
 * filtering by name. Each row gets the station mark, the name, and one text per line-letter key in
 * fixed views. The adapter holds the full list and a current filtered list, and count, item and
 * view lookups all read the filtered one. The Filter swaps the filtered list in publishResults and
 * then refreshes the list. Both fields start as the very list passed in, so until filtering runs
 * they are the same object.
 */
package com.norlarix.tokyosubway;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpLineAdapter extends SimpleAdapter implements Filterable {

	/**
	 * OriginalList is the unchanging source for filtering, and FilteredList is what the list
	 * currently shows.
	 */
	private ArrayList<HashMap<String, String>> FilteredList,OriginalList;

	private LayoutInflater mInflater;
	private Context myContext;
	ColorStateList textCols;
	
	public SpLineAdapter(Context context,
	ArrayList<HashMap<String, String>> data, int resource, String[] from,
	int[] to) {
		super(context, data, resource, from, to);	
		myContext= context;
		OriginalList = data;
		FilteredList = data;
		mInflater=LayoutInflater.from(context);
	}
	@Override 
	public int getCount() {
		// Overrides the parent count so the list length follows the filtered results rather than
		// the data given to the superclass.
		return FilteredList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return FilteredList.get(position);
	}
	
	@Override
	//Which View to return depends on position and convertView object.
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled row views are reused, and only a null convertView causes a new inflation.
		View v = convertView;

		if (v == null) {
			// "Inflate" the layout in code. 
			v = mInflater.inflate(R.layout.listrowd, null);
		}
		
		
		final TextView markstn = v.findViewById(R.id.markstn);
		final TextView nam = v.findViewById(R.id.nam);
		final TextView g = v.findViewById(R.id.g);
		final TextView m = v.findViewById(R.id.m);
		final TextView b = v.findViewById(R.id.b);
		final TextView h = v.findViewById(R.id.h);
		final TextView t = v.findViewById(R.id.t);
		final TextView c = v.findViewById(R.id.c);  
		final TextView y = v.findViewById(R.id.y);  
		final TextView z = v.findViewById(R.id.z);  
		final TextView n = v.findViewById(R.id.n); 
		final TextView f = v.findViewById(R.id.f);  
		final TextView a = v.findViewById(R.id.a);  
		final TextView i = v.findViewById(R.id.i);  
		final TextView s = v.findViewById(R.id.s);  
		final TextView e = v.findViewById(R.id.e);
		final TextView j = v.findViewById(R.id.j);
		final TextView k = v.findViewById(R.id.k);
		final TextView o = v.findViewById(R.id.o);
		final TextView u = v.findViewById(R.id.u);
		final TextView r = v.findViewById(R.id.r);
		// save color for correct pressed colors
		if (textCols== null) {
			// Saved from the first row's name view so recycled rows can be reset to the normal,
			// pressable colours.
			textCols = nam.getTextColors();
		}
		//Set text in TextView	
		HashMap<String, String> map=FilteredList.get(position); 
		// Positions index FilteredList, so they match what getCount reports.
		markstn.setText(map.get("linmark"));
		nam.setText(map.get("name"));
		g.setText(map.get("G"));
		m.setText(map.get("M"));
		b.setText(map.get("B"));
		h.setText(map.get("H"));
		t.setText(map.get("T"));
		c.setText(map.get("C"));
		y.setText(map.get("Y"));
		z.setText(map.get("Z"));
		n.setText(map.get("N"));
		f.setText(map.get("F"));
		a.setText(map.get("A"));
		i.setText(map.get("I"));
		s.setText(map.get("S"));
		e.setText(map.get("E"));
		j.setText(map.get("J"));
		k.setText(map.get("K"));
		o.setText(map.get("O"));
		u.setText(map.get("U"));
		r.setText(map.get("R"));
		// Reset before the live check, because a recycled view may still be grey from an earlier
		// row.
		nam.setTextColor(textCols);
		
		// grey out the name if the station is not operating
		String live=map.get("live");
		// Only an exact "N" greys the name; a missing key or any other value keeps the default
		// colours.
		if (live!=null){
			if (live.equals("N")){
				nam.setTextColor(Color.LTGRAY);
			}
		}
		return v;
		
	}
	    
	@Override 
	public long getItemId(int position) {
	       // The id is the position within the filtered list, so an item's id changes when the
	       // filter changes.
	       return position;
	}  
	       

	@Override
	   public Filter getFilter() {
	      // A new Filter is created on each call. Its performFiltering builds results, and
	      // publishResults installs them.
	      Filter filter = new Filter() {

	         @SuppressWarnings("unchecked")
	         @Override
	         protected void publishResults(CharSequence constraint,
	               FilterResults results) {
	            
	            // Replacing the shown list and notifying the observers redraws the rows from the
	            // new results.
	            FilteredList = (ArrayList<HashMap<String,String>>) results.values; 
	            notifyDataSetChanged();
	         }

	         @Override
	         protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults results = new FilterResults();
	            List<HashMap<String,String>> FilteredArrayNames = new ArrayList<HashMap<String, String>>();
	             
	            // keep the entries whose lowercased name contains the constraint
	            if (constraint == null || constraint.length() == 0) {
	                // An empty or null constraint restores the full list itself, not a copy.
	                results.values = OriginalList;
	                results.count = OriginalList.size();
	            }
	            else {
	                int OriginalListSize = OriginalList.size();
	                for (int i = 0; i < OriginalListSize; i ++) {
	                    HashMap<String,String> FilterableMap = OriginalList.get(i);
	                    // Only the name is lowercased, and the match is a substring test against
	                    // the constraint as given: "Ginza" becomes "ginza", which matches "inz"
	                    // but not "Inz".
	                    String fname =  FilterableMap.get("name").toLowerCase() ;
	                    if (fname.contains(constraint.toString()))
	                      FilteredArrayNames.add(FilterableMap);
	                 }

	                results.values = FilteredArrayNames;
	                results.count = FilteredArrayNames.size();
	            }
	           return results;
	         }
	      };
	   
	      return filter;
	   }
	
}
