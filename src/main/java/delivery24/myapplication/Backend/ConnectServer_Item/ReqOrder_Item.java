/*
 * Stores a batch of orders column by column: one string array per field, all created with the same
 * length, where index point picks one order across every array. Callers size the batch in the
 * constructor, fill each field with its setter, and read it back with the matching getter.
 * Coordinates and times stay as text and are never parsed or checked here.
 */
package delivery24.myapplication.Backend.ConnectServer_Item;

public class ReqOrder_Item {
    int length;

    public String[] id;
    public String[] from_lat;
    public String[] from_long;
    public String[] dest_lat;
    public String[] dest_long;
    public String[] from_descrip;
    public String[] dest_descrip;
    public String[] times;

    /**
     * The length is fixed at construction and the arrays never grow, so a point outside 0 to
     * length-1 throws ArrayIndexOutOfBoundsException in any setter or getter.
     */
    public ReqOrder_Item(int length){
        this.length = length;

        id = new String[length];
        from_lat = new String[length];
        from_long = new String[length];
        dest_lat = new String[length];
        dest_long = new String[length];
        from_descrip = new String[length];
        dest_descrip = new String[length];
        times = new String[length];
    }

    public int getLength() {
        return length;
    }

    /**
     * Each setter writes one slot of one field; slots that no setter has filled stay null, and the
     * getters return that null.
     */
    public void setID(int point, String id) {
        this.id[point] = id;
    }

    public void setFromLat(int point, String from_lat) {
        this.from_lat[point] = from_lat;
    }

    public void setFromLogn(int point, String from_long) {
        this.from_long[point] = from_long;
    }

    public void setDestLat(int point, String dest_lat) {
        this.dest_lat[point] = dest_lat;
    }

    public void setDestLong(int point, String dest_long) {
        this.dest_long[point] = dest_long;
    }

    public void setFromDescrip(int point, String from_descrip) {
        this.from_descrip[point] = from_descrip;
    }

    public void setDestDescrip(int point, String dest_descrip) {
        this.dest_descrip[point] = dest_descrip;
    }

    public void setTimes(int point, String times) {
        this.times[point] = times;
    }

    /**
     * Getters return the stored string as given, for example a latitude exactly as the server sent
     * it.
     */
    public String getID(int point) {
        return this.id[point];
    }

    public String getFromLat(int point) {
        return this.from_lat[point];
    }

    public String getFromLogn(int point) {
        return this.from_long[point];
    }

    public String getDestLat(int point) {
        return this.dest_lat[point];
    }

    public String getDestLong(int point) {
        return this.dest_long[point];
    }

    public String getFromDescrip(int point) {
        return this.from_descrip[point];
    }

    public String getDestDescrip(int point) {
        return this.dest_descrip[point];
    }

    public String getTimes(int point) {
        return this.times[point];
    }
}
