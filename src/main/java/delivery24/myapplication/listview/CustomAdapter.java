/*
 * Lists orders held in a column-style ReqOrder_Item, reading each field by position. getView
 * inflates or reuses a row and shows the pickup and drop-off descriptions. It also shows the
 * distance from the last position saved in the "mylocation" preferences to the pickup point.
 * Tapping a row's accept view writes that order's fields into the "location" preferences, commits
 * them, and then calls the registered customButtonListener, which reads the chosen order from
 * storage rather than from an argument.
 */
package delivery24.myapplication.listview;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import delivery24.myapplication.Backend.ConnectServer_Item.ReqOrder_Item;
import delivery24.myapplication.R;

public class CustomAdapter extends BaseAdapter {

    private Context mContext;
    private ReqOrder_Item item;
    /**
     * Editor for the "location" preferences, kept for the adapter's lifetime; each accept tap
     * overwrites the same seven keys.
     */
    private SharedPreferences.Editor editor_location;
    private SharedPreferences prefs_mylocation;

    /**
     * Set through setCustomButtonListner; if it was never set, the call in the click handler
     * throws and the catch shows the toast instead.
     */
    customButtonListener customListner;
    public interface customButtonListener {
        void onButtonClickListner();
    }
    public void setCustomButtonListner(customButtonListener listener) {
        customListner = listener;
    }


    public CustomAdapter(Context context, ReqOrder_Item item) {
        mContext = context;
        this.item = item;
        prefs_mylocation = mContext.getSharedPreferences("mylocation", Context.MODE_PRIVATE);
        SharedPreferences prefs_location = mContext.getSharedPreferences("location", Context.MODE_PRIVATE);
        editor_location = prefs_location.edit();
    }

    public void updateAdapter(ReqOrder_Item item) {
        this.item = item;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count follows the item's length, so every field read below must hold at least
        // that many entries.
        return item.getLength();
    }

    @Override
    public Object getItem(int position) {
        // Builds a one-entry ReqOrder_Item and copies the seven fields at position into index 0,
        // so callers get a single order.
        ReqOrder_Item item = new ReqOrder_Item(1);
        item.setID(0, this.item.getID(position));
        item.setFromLat(0, this.item.getFromLat(position));
        item.setFromLogn(0, this.item.getFromLogn(position));
        item.setDestLat(0, this.item.getDestLat(position));
        item.setDestLong(0, this.item.getDestLong(position));
        item.setFromDescrip(0, this.item.getFromDescrip(position));
        item.setDestDescrip(0, this.item.getDestDescrip(position));
        return item;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;

        // Rows are inflated only when no recycled view is given; recycled rows carry their
        // ViewHolder as the tag.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.orders_row, parent, false);


            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) convertView.findViewById(R.id.acceptWork);
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listener is reattached on every bind, so a recycled row accepts the order it now
        // shows, not the one it was first built for.
        final int TagPosition = position;
        viewHolder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store the accepted order so the listener can pick it up
                editor_location.putString("id", item.getID(TagPosition));
                editor_location.putString("from_lat", item.getFromLat(TagPosition));
                editor_location.putString("from_long", item.getFromLogn(TagPosition));
                editor_location.putString("dest_lat", item.getDestLat(TagPosition));
                editor_location.putString("dest_long", item.getDestLong(TagPosition));
                editor_location.putString("from_descrip", item.getFromDescrip(TagPosition));
                editor_location.putString("dest_descrip", item.getDestDescrip(TagPosition));
                // commit writes synchronously, so the values are stored before the listener below
                // runs.
                editor_location.commit();

                try {
                    customListner.onButtonClickListner();
                } catch (Exception E) {
                    Toast.makeText(mContext, "การรับงานมีปัญหากรุณาติดต่อ Call Center ด่วน",Toast.LENGTH_LONG).show();
                }
            }
        });

        Location locGet = new Location("gps");
        // Coordinates must be numeric strings; a non-numeric value throws NumberFormatException
        // while the row is bound.
        locGet.setLatitude(Double.parseDouble(item.getFromLat(position)));
        locGet.setLongitude(Double.parseDouble(item.getFromLogn(position)));
        Location myLocation = new Location("gps");
        // Without a saved position, these fixed fallback coordinates are used.
        myLocation.setLatitude(Float.parseFloat(prefs_mylocation.getString("latitude", "16.472")));
        myLocation.setLongitude(Float.parseFloat(prefs_mylocation.getString("longitude", "102.825")));

        double distant = distanceCal(myLocation, locGet);
        String unit = "m.";
        // Distances of 1000 m or more switch to kilometres; for example, 2450 m becomes 2.45,
        // which "%.0f" rounds to "2", while 850 m stays "850" with unit "m.".
        if(distant >= 1000){
            distant = distant / 1000;
            unit = "km.";
        }
        String distance =  String.format("%.0f",distant);
        TextView tv_times = (TextView) convertView.findViewById(R.id.tv_times);
        tv_times.setText("ระยะห่าง "+distance +unit);

        TextView list_fromDescrip = (TextView)convertView.findViewById(R.id.tv_Listfrom);
        list_fromDescrip.setText(item.getFromDescrip(position));
        TextView list_destDescrip = (TextView)convertView.findViewById(R.id.tv_Listto);
        list_destDescrip.setText(item.getDestDescrip(position));

        return convertView;
    }

    public class ViewHolder {
        TextView text;

    }
    /**
     * Returns the straight-line distance in metres from Location.distanceTo; any exception leaves
     * the result at 0, which displays as "0m.".
     */
    private double distanceCal(Location origin, Location destination){
        float result = 0;
        try{
            result = origin.distanceTo(destination);
        }catch (Exception e){

        }
        return result;
    }
}
