/*
 * Array adapter that renders each RecentsRecord as a recents_row with a direction icon, the
 * contact name and a time stamp. The superclass gets one toString string per record, which sets
 * the row count. getView ignores those strings and reads the record list by position instead.
 */
package se.dorviro.voip.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.dorviro.voip.android.RecentsRecord;
import se.dorviro.voip.android.alltelevoip.R;

public class RecentsRecordArrayAdapter extends ArrayAdapter {
    private final Context _context;
    /**
     * Holds the caller's list reference. Its order and size must match the strings given to the
     * superclass, or getView shows the wrong record or fails.
     */
    private final ArrayList<RecentsRecord> _records;
  
    public RecentsRecordArrayAdapter(Context context, ArrayList<RecentsRecord> records) {
      super(context, R.layout.recents_row, R.id.nameTextView, RecentsRecordArrayAdapter.getRecordsStringArray(records));
      this._context = context;
      this._records = records;
    }
    
    /**
     * Keeps the length and order of records: three records give three strings, so the adapter's
     * count equals the record count.
     */
    private static String[] getRecordsStringArray(ArrayList<RecentsRecord> records) {
    	String[] retArray = new String[records.size()];
    	for (int i=0;i<records.size();i++) {
    		retArray[i] = records.get(i).toString();
    	}
    	
    	return retArray;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) _context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A new row is inflated on every call; convertView is never reused.
      View rowView = inflater.inflate(R.layout.recents_row, parent, false);
      ImageView directionImageView = (ImageView) rowView.findViewById(R.id.directionImageView);
      TextView nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
      TextView callDurationTextView = (TextView) rowView.findViewById(R.id.callDurationTextView);
      
      RecentsRecord curRecord = _records.get(position);

      nameTextView.setText(curRecord.getContactName());
      // Kinds other than incoming, outgoing or missed leave the image as the layout defines it.
      if (curRecord.getKind() == RecentsRecord.kind_INCOMING_CALL) {
    	  directionImageView.setImageResource(R.drawable.call_direction_incoming_ok);
      }
      else if (curRecord.getKind() == RecentsRecord.kind_OUTGOING_CALL) {
    	  directionImageView.setImageResource(R.drawable.call_direction_outgoing);
      }
      else if (curRecord.getKind() == RecentsRecord.kind_MISSED_CALL) {
    	  directionImageView.setImageResource(R.drawable.call_direction_incoming_missed);
      }
      // The record's time stamp, not a duration, is shown in the duration text view.
      callDurationTextView.setText(curRecord.getTimeStamp());
       
      return rowView;
    }
  }
