/*
 * Lets the user pick discounts from the Rabatt table by tapping rows, and keeps the chosen ids in
 * the shared BarcodescanMainActivity.discountList. makeList loads the rows and marks those already
 * in that list, so earlier picks stay marked when the screen is reopened. Each tap flips a row's
 * mark, adds or removes its id, and sets discountCheck to whether any id remains. The mark is
 * stored as a view visibility value: VISIBLE for chosen, INVISIBLE for not.
 */
package de.bratero.smartscan.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.util.Common;

import java.util.ArrayList;
import java.util.List;

public class DiscountCrontolActivity extends BaseActivity{
	public static final String TAG = EventListActivity.class.getName();
	ArrayAdapter<PlayDiscount> listAdapter;
	ListView ListDiscount;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_discounts);
        makeList();
        
        ListDiscount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				PlayDiscount item = listAdapter.getItem(position);
				// The row's tag is the holder set in getView, which gives access to the marker
				// image.
				DiscountViewHolder viewHolder = (DiscountViewHolder) view.getTag();
				viewHolder.getImage().setVisibility(item.isChecked());
				// INVISIBLE means not yet chosen, so the id is added and the mark shown; otherwise
				// the id is removed and the mark hidden. Toggling before the second setVisibility
				// makes the image show the new state.
				if(item.isChecked() == ImageView.INVISIBLE){
					BarcodescanMainActivity.discountList.add(item.get_id());
					item.toggleChecked();
					viewHolder.getImage().setVisibility(item.isChecked());
				} else {
					BarcodescanMainActivity.discountList.remove(item.get_id());
					item.toggleChecked();
					viewHolder.getImage().setVisibility(item.isChecked());
				}
				 // After this tap, discountCheck matches whether the shared list holds any id.
				 if(BarcodescanMainActivity.discountList.isEmpty()){
		        	 	BarcodescanMainActivity.discountCheck = false;
		         }else {
		        		BarcodescanMainActivity.discountCheck = true;
				}
			}
		});
	}
    
    /**
     * Reads Id and Rabatt of every discount. The getCount check guards the do-while, so an empty
     * table yields an empty list instead of a read with no row. The view and adapter are set after
     * the try, so the list is bound even when the query fails, holding the rows read before the
     * failure.
     */
    public void makeList(){
	    ArrayList<PlayDiscount> discountList = new ArrayList<PlayDiscount>();
	    SQLiteDatabase db = GlobalApp.getDatabase(this);
	    try {
	    	Cursor temp = db.rawQuery("SELECT Id, Rabatt FROM Rabatt", null);
	    	int sColId = temp.getColumnIndex("Id");
	    	int cColId = temp.getColumnIndex("Rabatt");
	    	temp.moveToFirst();
			if (temp.getCount() > 0){
			    do {
					PlayDiscount item = new PlayDiscount();
					long newId = temp.getLong(sColId);
					String newName = temp.getString(cColId);
					item.set_id(newId);
					item.set_rabatt(newName);    	
					if(BarcodescanMainActivity.discountList.contains(newId)){
							item.setChecked(ImageView.VISIBLE);	
					}else {
						item.setChecked(ImageView.INVISIBLE);
					}
					discountList.add(item);
				} while(temp.moveToNext());
			}
			temp.close();
		} catch (Exception e) {
			Common.ExceptionLog(TAG, e);
		}
	   ListDiscount = (ListView) findViewById(R.id.discounts);
	   listAdapter = new DiscountArrayAdapter(this, discountList);
	   ListDiscount.setAdapter(listAdapter);
    }
    
    /**
     * Rows are inflated from choose_discount_row. A recycled row reuses the views kept in its
     * holder instead of looking them up again.
     */
    private static class DiscountArrayAdapter extends ArrayAdapter<PlayDiscount> {
		private final LayoutInflater inflater;
		
		public DiscountArrayAdapter(Context context, List<PlayDiscount> playDiscountList) {
			super(context, R.layout.custom_row_vorstellung, playDiscountList);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DiscountViewHolder viewHolder;
			ImageView chooseDiscount;
			TextView id;
			TextView text;
			PlayDiscount item = getItem(position);
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.choose_discount_row, null);
				id = (TextView)convertView.findViewById(R.id.id);
				text = (TextView)convertView.findViewById(R.id.name);
				chooseDiscount = (ImageView)convertView.findViewById(R.id.marker);
				viewHolder = new DiscountViewHolder(chooseDiscount, id, text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (DiscountViewHolder) convertView.getTag();
				chooseDiscount = viewHolder.getImage();
				// The holder keeps the text views in constructor order: index 0 for the id, index
				// 1 for the name.
				id = viewHolder.getTextView()[0];
				text = viewHolder.getTextView()[1];
			}
			// Every bind sets the current item's id, name and mark, so a recycled row never keeps
			// a previous item's values.
			chooseDiscount.setTag(item);
			chooseDiscount.setVisibility(item.isChecked());
			id.setText(item.get_id() + "");
			text.setText(item.get_rabatt());
			return convertView;
		}
    }
    
    private static class DiscountViewHolder {
		public DiscountViewHolder() {
			
		}
		
		public DiscountViewHolder(ImageView image, TextView... text){
			this.image = image;
			this.textView = text;
		}
		
		private ImageView image;
		private TextView[] textView;
		
		public ImageView getImage() {
			return image;
		}
		public void setCheckBox(ImageView chechedImage) {
			this.image = chechedImage;
		}
		public TextView[] getTextView() {
			return textView;
		}
		public void setTextView(TextView[] textView) {
			this.textView = textView;
		}
	}	
}
