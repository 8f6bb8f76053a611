/*
 * Holds a fixed number of coordinate pairs as parallel string arrays, filled by index through
 * addItem and read back as LatLng values through getItem.
 */
package delivery24.myapplication.Backend.ConnectServer_Item;

import com.google.android.gms.maps.model.LatLng;

public class Martker_item {
    int length;
    String[] lats;
    String[] longs;

    public Martker_item(int length){
        this.length = length;
        lats = new String[length];
        longs = new String[length];
    }

    public int getLength(){
        return this.length;
    }

    public void addItem(int point, String lats, String longs){
        this.lats[point] = lats;
        this.longs[point] = longs;
    }
    public LatLng getItem(int point){
        // Parsing happens only here, so a slot that is still null or not numeric throws at read
        // time, not when it is stored.
        return new LatLng(Double.parseDouble(this.lats[point]), Double.parseDouble(this.longs[point]));
    }
}
