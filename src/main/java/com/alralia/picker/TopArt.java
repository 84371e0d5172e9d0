/*
 * Keeps the picking list as a static, process-wide list of Art rows parsed from a server JSON
 * reply, plus the index of the highlighted row, and draws those rows in a list view. parseJson
 * replaces the whole list. removeDone, getArt and resortArts then filter, prune or reorder that
 * same list, and ArtAdapter draws each row from it, using currentInx for the highlight. Because
 * arts and currentInx are static, every caller and adapter shares them, and an adapter built on
 * getArt(false) sees later changes directly.
 */
package com.alralia.picker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopArt {
    static List<Art> arts = new ArrayList<TopArt.Art>();
    /**
     * Index into arts of the highlighted row, or -1 for none; ArtAdapter compares it with each row
     * position.
     */
    static int currentInx = -1;

    /**
     * Deletes every row that is done or virtual, walking from the end so indices of rows not yet
     * visited stay valid while items are removed. With no highlight, current is null and indexOf
     * gives -1, since parseJson never adds null rows.
     */
    public static void removeDone() {
        Art current = (currentInx >= 0) ? arts.get(currentInx) : null;
        for (int i = arts.size() - 1; i >= 0; i--) {
            Art art = arts.get(i);
            if (art.getStatus() || art.getVirtual())
                arts.remove(arts.get(i));
        }
        // the highlight stays on its row, or goes with it
        currentInx = arts.indexOf(current);
    }

    /**
     * With false it returns the shared list itself, so edits through it change arts. With true it
     * returns a new list of the rows that are neither done nor virtual, in the same order.
     */
    public static List<Art> getArt(boolean undoneOnly) {
        if (!undoneOnly)
            return arts;

        List<Art> tmp = new ArrayList<TopArt.Art>();
        for (Art a : arts) {
            if (!(a.getStatus() || a.getVirtual()))
                tmp.add(a);
        }
        return tmp;
    }

    /**
     * Orders arts by id read as an integer, so "9" comes before "10" where string order would not.
     * A non-numeric id makes Integer.parseInt throw NumberFormatException out of the sort.
     */
    public static void resortArts() {
        Collections.sort(arts, new Comparator<Art>() {
            public int compare(Art o1, Art o2) {
                return Integer.compare(Integer.parseInt(o1.getId()), Integer.parseInt(o2.getId()));
            }
        });
    }

    /**
     * Rebuilds arts from an object whose "cont" array holds one object per row. The list is
     * cleared first, so a reply carrying "message" leaves it empty after showing that text, and a
     * failure partway keeps the rows parsed so far. Keys idsch, done, id, place, mere1 and mere2
     * are required: a missing one makes the JSON library throw, and the catch shows the error with
     * oneStr.
     */
    public static void parseJson(Context context, String jsArray) {
        arts.clear();

        // Holds the text of the object being parsed, either a row or a barcode inside it, so the
        // error box can show where parsing stopped.
        String oneStr = "";
        try {
            JSONObject jJson = new JSONObject(jsArray);
            if (jJson.has("message")) {
                Global.messageBox(context, "Error parseJson:01", jJson.getString("message"));
                return;
            }

            JSONArray jArray = jJson.getJSONArray("cont");
            String vend = "";
            // shift flips whenever the vendor differs from the previous row's, so rows of one
            // vendor share a value and neighbouring vendor groups alternate. Trace from true with
            // vend "": vendors A, A, B, C give false, false, true, false.
            boolean shift = true;

            for (int i = 0; i < jArray.length(); i++) {
                oneStr = jArray.getJSONObject(i).toString();

                JSONObject jo = jArray.getJSONObject(i);
                Art art = new TopArt.Art();
                art.setIdsch(jo.getString("idsch"));
                // Only the exact string "1" marks the row done.
                art.setStatus(jo.getString("done").equals("1"));
                art.setId(jo.getString("id"));
                art.setAddress(jo.getString("place"));
                String nm_art = (jo.has("art")) ? jo.getString("art") : "?art?";
                art.setName(nm_art);
                String vd = (jo.has("vend")) ? jo.getString("vend") : "?vend?";
                art.setVendor(vd);
                if (!vend.equals(art.vendor)) {
                    shift = !shift;
                    vend = art.vendor;
                }
                art.shift = shift;
                // Optional numbers fall back to 0, except razf, which defaults to 1; the adapter
                // splits a quantity into boxes only when razf is above 1.
                art.setQuantity((jo.has("kol")) ? jo.getDouble("kol") : 0);
                art.setPrice((jo.has("price")) ? jo.getDouble("price") : 0);
                art.setRazf((jo.has("razf")) ? jo.getDouble("razf") : 1);
                String s_virtual = (jo.has("virtual")) ? jo.getString("virtual") : "";
                art.setVirtual(s_virtual.equals("1"));

                // "lot" is itself a JSON string; when the key is missing the row gets no lot.
                String lot_info = (jo.has("lot")) ? jo.getString("lot") : "{}";
                JSONObject joLot = new JSONObject(lot_info);
                // A row with no lot gets id "0" and the placeholder name.
                String s_id = (joLot.has("id")) ? joLot.getString("id") : "0";
                art.setLotId(s_id);
                String s_name = (joLot.has("name")) ? joLot.getString("name") : "(Без партида)";
                art.setLotName(s_name);

                art.barcodes.clear();
                String barcode = (jo.has("barcode")) ? jo.getString("barcode") : "[]";
                // "barcode" is a JSON array serialized as a string; when the key is missing the
                // row has no barcodes.
                JSONArray jaBarcode = new JSONArray(barcode);
                for (int b = 0; b < jaBarcode.length(); b++) {
                    oneStr = jaBarcode.getJSONObject(b).toString();
                    JSONObject jsb = jaBarcode.getJSONObject(b);
                    Barcode bar = new TopArt.Barcode();
                    String s_code = jsb.has("code") ? jsb.getString("code") : "?code?";
                    bar.setCode(s_code);
                    // A barcode without a box value counts as one.
                    double d_kol = jsb.has("box") ? jsb.getDouble("box") : 1;
                    bar.setBox(d_kol);

                    art.barcodes.add(bar);
                }

                art.setMere1(jo.getString("mere1"));
                art.setMere2(jo.getString("mere2"));
                art.setNal((jo.has("nal")) ? jo.getDouble("nal") : 0);

                arts.add(art);
            }

        } catch (Exception e) {
            Global.messageBox(context, "Error parseJson:02", e.getMessage() + "<br>" + oneStr);
        }

    }

    /**
     * One code of an article with its box amount, which barcodeGetBox turns into a whole count.
     */
    static public class Barcode {
        private String code;
        private double box;

        public void setCode(String c) {
            code = c;
        }

        public String getCode() {
            return code;
        }

        public double getBox() {
            return box;
        }

        public void setBox(double b) {
            box = b;
        }

    }

    static public class Art implements Cloneable {
        private String id;
        private String idsch;
        private boolean status;
        private String address;
        private String name;
        private double quantity;
        private double price;
        private double razf;
        private String vendor;
        private String lotId;
        private String lotName;
        private String mere1;
        private String mere2;
        private double nal;
        private boolean shift;
        private boolean virtual;
        public List<Barcode> barcodes = new ArrayList<TopArt.Barcode>();

        /**
         * Object.clone makes a shallow copy, so the copy and the original share one barcodes list.
         */
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public String getIdsch() {
            return idsch;
        }

        public void setIdsch(String id) {
            idsch = id;
        }

        public boolean getStatus() {
            return status;
        }

        public void setStatus(boolean st) {
            status = st;
        }

        public boolean getVirtual() {
            return virtual;
        }

        public void setVirtual(boolean virtual) {
            this.virtual = virtual;
        }

        public String getLotId() {
            return lotId;
        }

        public void setLotId(String id) {
            lotId = id;
        }

        public String getLotName() {
            return lotName;
        }

        public void setLotName(String name) {
            lotName = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getQuantity() {
            return quantity;
        }

        public void setQuantity(double quantity) {
            this.quantity = quantity;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public double getRazf() {
            return razf;
        }

        public void setRazf(double razf) {
            this.razf = razf;
        }

        public String getVendor() {
            return vendor;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public String getMere1() {
            return mere1;
        }

        public void setMere1(String mere) {
            this.mere1 = mere;
        }

        public String getMere2() {
            return mere2;
        }

        public void setMere2(String mere) {
            this.mere2 = mere;
        }

        public double getNal() {
            return nal;
        }

        public void setNal(double nal) {
            this.nal = nal;
        }

        /**
         * Finds the scanned code among this row's barcodes and returns its box value truncated to
         * int, reading 0 or less as 1: 12.7 gives 12 and 0 gives 1. Returns -1 when no code
         * matches; a null argument throws NullPointerException.
         */
        public int barcodeGetBox(String barcode) {
            for (Barcode b : barcodes) {
                if (barcode.equals(b.getCode())) {
                    return (b.box > 0) ? (int) b.box : 1;
                }
            }
            return -1;
        }

        /**
         * Ignores this row and counts the rows of the static arts list that are done or virtual,
         * the same test removeDone and getArt use.
         */
        public int doneTest() {
            int res = 0;
            for (Art a : arts) {
                if (a.status || a.virtual)
                    res += 1;
            }
            return res;
        }

        /**
         * Each barcode adds its code in bold tags, " x ", its box value formatted by
         * Global.doubleToStr, and "; ". With no barcodes the result is empty.
         */
        public String barcodeToString() {
            StringBuilder sb = new StringBuilder();
            for (Barcode b : barcodes) {
                sb.append("<b>");
                sb.append(b.getCode());
                sb.append("</b>");
                sb.append(" x ");
                sb.append(Global.doubleToStr(b.getBox(), 2, true));
                sb.append("; ");
            }
            return sb.toString();
        }

    }

    /**
     * The context must be an Activity, because getView casts it to get the layout inflater.
     */
    static public class ArtAdapter extends ArrayAdapter<Art> {
        private Context context;
        private int layoutResourceId;
        private List<Art> data = null;

        public ArtAdapter(Context context, int layoutResourceId, List<Art> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            ViewHolder holder = null;
            Art art = data.get(position);

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // A new row is inflated once and its child views are cached in a ViewHolder tag.
            // Recycled rows reuse that holder, so each branch below must set every text, colour
            // and flag it touches, or values from the previous row stay.
            if (row == null) {
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.Name = row.findViewById(R.id.tv_ArtName);
                holder.KolBox = row.findViewById(R.id.tv_KolBox);
                holder.KolBroj = row.findViewById(R.id.tv_KolBroj);
                holder.box = row.findViewById(R.id.tv_Box);
                holder.broj = row.findViewById(R.id.tv_Broj);
                holder.Lot = row.findViewById(R.id.tv_Lot);
                holder.Address = row.findViewById(R.id.tv_Address);
                holder.imgMarker = row.findViewById(R.id.img_Marker);
                holder.imgCheck = row.findViewById(R.id.img_Check);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            holder.Name.setText(art.getName());
            holder.Lot.setText(art.getLotName());
            holder.Address.setText(art.getAddress());
            holder.broj.setText(art.getMere1());

            // Whole quantities are split into full boxes and loose units. With razf above 1,
            // quantity 25 and razf 12 give bcount 2 and ocount 1; with razf 1 or less all 25 stay
            // in ocount.
            if (art.getQuantity() == (int) art.getQuantity()) {
                holder.KolBox.setVisibility(View.VISIBLE);

                int ocount = (int) art.getQuantity();
                int bcount = 0;
                if (art.getRazf() > 1) {
                    bcount = (int) Math.floor(Math.abs(art.getQuantity()) / art.getRazf());
                    ocount = (int) (ocount % art.getRazf());
                }

                // With no full boxes the box label is INVISIBLE rather than GONE, so the row keeps
                // its column layout.
                if (bcount == 0) {
                    holder.KolBox.setText("");
                    holder.box.setVisibility(View.INVISIBLE);
                } else {
                    holder.KolBox.setText(Global.doubleToStr(bcount, 3, true));
                    holder.box.setVisibility(View.VISIBLE);
                    holder.box.setText(art.getMere2());

                }
                // An exact number of boxes leaves the unit column blank: 24 with razf 12 shows 2
                // and nothing. A quantity of 0 with no boxes still prints 0.
                if (ocount == 0 && bcount != 0) {
                    holder.KolBroj.setText("");
                } else {
                    holder.KolBroj.setText(Global.doubleToStr(ocount, 3, true));
                }
                holder.KolBroj.getLayoutParams().width = (int) Global.pxFromDp(context, 70);
            } else {
                // Fractional quantities skip the split: the box columns are removed and the unit
                // column widens to 140 dp to take their room.
                holder.KolBox.setVisibility(View.GONE);
                holder.box.setVisibility(View.GONE);
                holder.KolBroj.getLayoutParams().width = (int) Global.pxFromDp(context, 140);
                holder.KolBroj.setText(Global.doubleToStr(art.getQuantity(), 3, true));
            }

            // Shows the vendor's PNG from Global.FOLDER_Vendor when that file exists. Otherwise it
            // shows a placeholder, or ic_okw for a virtual row.
            String fName = Global.FOLDER_Vendor + "v" + data.get(position).getVendor() + ".png";
            File f = new File(fName);
            if (f.exists()) {
                Uri uri = Uri.parse("file://" + fName);
                holder.imgMarker.setImageURI(uri);
            } else {
                holder.imgMarker.setImageResource(R.drawable.noimage);
                if (art.getVirtual()) {
                    holder.imgMarker.setImageResource(R.drawable.ic_okw);
                }
            }

            // Done rows get a check, a struck-through name and grey quantities. The else branch
            // clears the check and the strike flag explicitly because a recycled row may still
            // carry them.
            if (art.getStatus()) {
                holder.imgCheck.setImageResource(R.drawable.ic_ok);
                holder.Name.setPaintFlags(holder.Name.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.Name.setTextColor(0xff008000);
                holder.Lot.setTextColor(0xff008000);
                holder.Address.setTextColor(0xff008000);
                holder.KolBox.setTextColor(Color.GRAY);
                holder.KolBroj.setTextColor(Color.GRAY);
                holder.box.setTextColor(Color.GRAY);
                holder.broj.setTextColor(Color.GRAY);
            } else {
                holder.imgCheck.setImageBitmap(null);
                holder.Name.setPaintFlags(holder.Name.getPaintFlags()
                        & (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.Name.setTextColor(0xFFFF9600);
                holder.Lot.setTextColor(Color.BLUE);
                holder.Address.setTextColor(Color.WHITE);
                holder.KolBox.setTextColor(0xFFFF9600);
                holder.box.setTextColor(0xFFFF9600);
                holder.KolBroj.setTextColor(Color.GREEN);
                holder.broj.setTextColor(Color.GREEN);
                // For the "Logistic" user class, open rows whose mere1 is not "БР" get yellow
                // quantities.
                if (Global.UserInfo.g_UserClass.equals("Logistic")) {
                    if (!art.mere1.equals("БР")) {
                        holder.KolBox.setTextColor(Color.YELLOW);
                        holder.KolBroj.setTextColor(Color.YELLOW);
                    }
                }
            }

            // Runs after the box count was written, so under the same condition mere1 replaces
            // that text for done and open rows alike.
            if (Global.UserInfo.g_UserClass.equals("Logistic")) {
                if (!art.mere1.equals("БР")) {
                    holder.KolBox.setText(art.mere1);
                }
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.imgMarker
                    .getLayoutParams();
            // shift indents the marker by 20 raw pixels, not dp, so alternating vendor groups from
            // parseJson stand apart.
            if (art.shift) {
                params.leftMargin = 20;
            } else {
                params.leftMargin = 0;
            }
            holder.imgMarker.setLayoutParams(params);

            // The highlight sets a green background and colours over those set above. currentInx
            // indexes arts, so it matches position only when data is in the same order as arts, as
            // with getArt(false).
            if (currentInx == position) {
                row.setBackgroundResource(R.drawable.btn_green);
                holder.Name.setTextColor(0xFFFFF960);
                holder.Lot.setTextColor(Color.BLACK);
                holder.Address.setTextColor(0xFFFFF960);

            } else
                row.setBackgroundResource(R.drawable.btn_black);

            // Applied last, so virtual rows turn grey even when highlighted or done; only the
            // background keeps the highlight.
            if (art.getVirtual()) {
                holder.Name.setTextColor(Color.GRAY);
                holder.KolBox.setTextColor(Color.GRAY);
                holder.KolBroj.setTextColor(Color.GRAY);
                holder.box.setTextColor(Color.GRAY);
                holder.broj.setTextColor(Color.GRAY);

                holder.Lot.setTextColor(Color.GRAY);
                holder.Address.setTextColor(Color.GRAY);
            }

            return row;

        }

        /**
         * Caches the row's child views so findViewById runs once per inflated row.
         */
        class ViewHolder {
            TextView Name;
            TextView KolBox;
            TextView KolBroj;
            TextView box;
            TextView broj;
            TextView Lot;
            TextView Address;
            ImageView imgMarker;
            ImageView imgCheck;
        }

    }
}
