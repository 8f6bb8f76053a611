/*
 * Runs the driver's working screen. It shows profile data from the "login" preferences, turns the
 * driver's working state on and off, and lists order requests through CustomAdapter. Commands go
 * to the host activity as strings through CommunicationChannel: "checkInternet", "startService",
 * "stopService", "getReqOrder", "changePlate" and "markMap". The host answers by calling
 * changePlate or changList. The working flag is kept in the "service" preferences, so onResume can
 * restore the button and onDestroy can reset it.
 */
package delivery24.myapplication.TapActionbar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import delivery24.myapplication.Backend.ConnectServer_Item.ReqOrder_Item;
import delivery24.myapplication.R;
import delivery24.myapplication.listview.CustomAdapter;

public class Fragment_working extends Fragment implements CustomAdapter.customButtonListener {
    private static final String ARG_SECTION_NUMBER = "section_number";
        TextView text_drivername,text_idplate,im_changePlateID,tv_travelCount,tv_discount,tv_expendCorperate;
        private SharedPreferences  prefs_internet, prefs_login,prefs_serv;
        private SharedPreferences.Editor editor_serv, editor_login;
        private LinearLayout bt_working;
        private TextView bt_workingTxt;
        private ImageView bt_workingImg;
        ImageView start1,start2,start3;
        String inputPlate;
        Double rating;
        View view;
    /**
     * Set in onAttach. sendMessage relies on it, so commands work only while the fragment is
     * attached.
     */
    CommunicationChannel mCommChListner = null;
        private CustomAdapter adapter;
        private ListView listView;

        public Fragment_working(){}

        /**
         * The host activity must implement this. msg names a command; val carries its payload,
         * such as plate text, or is empty.
         */
        public interface CommunicationChannel{
            void setCommunication(String msg,String val);
        }

        public static Fragment_working newInstance(int sectionNumber) {
            Fragment_working mFragment_working = new Fragment_working();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            mFragment_working.setArguments(args);
            return mFragment_working;
        }
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_working, container, false);

            //GET MEMORY
            prefs_serv = this.getActivity().getSharedPreferences("service", Context.MODE_PRIVATE);
            prefs_internet = this.getActivity().getSharedPreferences("internet", Context.MODE_PRIVATE);
            prefs_login = this.getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
            // These editors write to the same files that prefs_serv and prefs_login read from.
            editor_serv = this.getActivity().getSharedPreferences("service", Context.MODE_PRIVATE).edit();
            editor_login = this.getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).edit();

            //LISTVIEW
            adapter = new CustomAdapter(this.getContext(),new ReqOrder_Item(0));
            // A row button calls onButtonClickListner, which sends "markMap" to the host.
            adapter.setCustomButtonListner(Fragment_working.this);
            listView = (ListView) view.findViewById(R.id.listView1);
            listView.setAdapter(adapter);

            //EDITVIEW+ASSET
            text_drivername = (TextView) view.findViewById(R.id.text_drivername);
            text_idplate = (TextView) view.findViewById(R.id.text_idplate);
            im_changePlateID = (TextView) view.findViewById(R.id.im_changePlateID);
            tv_travelCount = (TextView) view.findViewById(R.id.tv_travelCount);
            tv_discount = (TextView) view.findViewById(R.id.tv_discount);
            tv_expendCorperate = (TextView) view.findViewById(R.id.tv_expendCorperate);
            start1 = (ImageView) view.findViewById(R.id.start1);
            start2 = (ImageView) view.findViewById(R.id.start2);
            start3 = (ImageView) view.findViewById(R.id.start3);
            im_changePlateID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changPlateDialog();
                }
            });

            //START
            bt_working = (LinearLayout) view.findViewById(R.id.bt_working);
            bt_workingTxt = (TextView) view.findViewById(R.id.bt_workingText);
            bt_workingImg =(ImageView) view.findViewById(R.id.bt_workingImg);
            bt_working.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When offline, "checkInternet" is sent first. A working driver is switched
                    // off whether or not there is a connection. A driver who is not working is
                    // switched on only when connected. Example: offline and not working sends one
                    // "checkInternet" and leaves the state unchanged.
                    if(!prefs_internet.getBoolean("connection",false)) {
                        sendMessage("checkInternet","");
                    }
                    //CHECK STATUS START
                    if(prefs_serv.getBoolean("driverStartWorking",false)){
                        setDriverStatus(false);
                        // setDriverButtonChange calls setDriverStatus itself, so the button
                        // appearance is set twice.
                        setDriverButtonChange(false);
                    }
                    else {
                        if(prefs_internet.getBoolean("connection",false)) {
                            sendMessage("checkInternet", "");
                            setDriverStatus(true);
                            setDriverButtonChange(true);
                        }
                    }
                }
            });
            // Needs the views bound above, so it must stay after them.
            updateDriverInfomation();
            return view;
        }
        public void updateDriverInfomation(){
            text_drivername.setText(prefs_login.getString("name", ""));
            text_idplate.setText(prefs_login.getString("license", ""));
            // The default "" makes parseDouble throw NumberFormatException, so login must have
            // stored a numeric rating first.
            rating=Double.parseDouble(prefs_login. getString("rating",""));
            changRatingStar(rating);
            tv_travelCount.setText(prefs_login. getString("count_orders",""));
            tv_discount.setText(prefs_login. getString("score",""));
            // Cost equals pay per order times the order count. Example: "20" and "5" give 100,
            // shown as "100฿". A missing count_orders falls back to "", which makes parseInt
            // throw.
            int payOrders = Integer.parseInt(prefs_login. getString("payper_orders","0")) * Integer.parseInt(prefs_login. getString("count_orders",""));
            Log.e("WORKING",String.valueOf(payOrders));
            tv_expendCorperate.setText(String.valueOf(payOrders)+"฿");
        }
        /**
         * Star n, for n from 1 to 3, is an outline when rate is at most n-1, a half star when rate
         * is below n, and a full star otherwise. Example: 1.5 gives full, half, outline. 0 or less
         * gives three outlines, and 3 or more gives three full stars.
         */
        private void changRatingStar (double rate){
            if (rate <= 0) {
                start1.setImageResource(R.drawable.star_outline);
            } else {
                if (rate < 1) {
                    start1.setImageResource(R.drawable.star_half);
                } else {
                    start1.setImageResource(R.drawable.star);
                }
            }
            if (rate <= 1) {
                start2.setImageResource(R.drawable.star_outline);
            } else {
                if (rate < 2) {
                    start2.setImageResource(R.drawable.star_half);
                } else {
                    start2.setImageResource(R.drawable.star);
                }
            }

            if (rate <= 2) {
                start3.setImageResource(R.drawable.star_outline);
            } else {
                if (rate < 3) {
                    start3.setImageResource(R.drawable.star_half);
                } else {
                    start3.setImageResource(R.drawable.star);
                }
            }

        }
        //CHANGE PLATE IDENFIFY
        private void changPlateDialog()
        {
            // The input starts with the current plate. The new text is not shown until the host
            // confirms by calling changePlate.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("เปลี่ยนทะเบียนรถใหม่!");
            // Set up the input
            final EditText input = new EditText(getContext());
            input.setText(text_idplate.getText());
            input.setInputType(InputType.TYPE_CLASS_TEXT );
            builder.setView(input);
            // Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The text is sent to the host and also kept in inputPlate, which changePlate
                    // reads later.
                    sendMessage("changePlate",input.getText().toString());
                    inputPlate =input.getText().toString();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }

        //CHANGE PLATE IDENFIFY
        public void changePlate(){
            Log.e("WORKING","CHANGE PLATE");
            text_idplate.setText(inputPlate);
            editor_login.putString("license",inputPlate);
            editor_login.commit();
        }
        //SET DRIVER BUTTON (TRUE = ON, FALSE=OFF)
        public void setDriverButtonChange(boolean status){
            // Switching on saves the flag, asks the host for the order list, and stops the service
            // before starting it, so any running instance is replaced.
            if (status) {
                setDriverStatus(true);
                editor_serv.putBoolean("driverStartWorking",true);
                editor_serv.commit();
                //TO MAIN
                refreshList();
                //SERVICE
                sendMessage("stopService","");
                sendMessage("startService","");
            }
            else{
                // Switching off clears driverRecUser and the working flag, empties the list and
                // stops the service.
                setDriverStatus(false);
                editor_serv.putBoolean("driverRecUser",false);
                editor_serv.putBoolean("driverStartWorking",false);
                editor_serv.commit();
                pauseWorking();
                sendMessage("stopService","");
            }
        }
        //TOOGLE DRIVER BUTTON
        public void setDriverStatus(boolean status){
            // Changes only the button. With true while offline, it shows a Snackbar and leaves the
            // button as it was. getView must be non-null, so this runs only after onCreateView.
            if (status) {
                if(!prefs_internet.getBoolean("connection",false)){
                    Snackbar.make(getView(), "อินเทอร์เน็ตมีปัญหา", Snackbar.LENGTH_SHORT).show();
                }
                else {
                    bt_workingTxt.setText("ว่างรอรับงานอยู่\nกดที่นี่เพื่อเลิกงาน");
                    bt_workingImg.setImageResource(R.drawable.checkmark);
                    bt_working.setBackgroundColor(0xFF00C853);  //เขียว
                    bt_working.setActivated(true);
                }
            }
            else{
                bt_workingTxt.setText("เลิกงานแล้ว\nกดที่นี่เพื่อเริ่มงาน");
                bt_working.setBackgroundColor(0xFFD50000);  //แดง
                bt_workingImg.setImageResource(R.drawable.delete);
                bt_working.setActivated(false);
            }
    }
        public void pauseWorking(){
            ReqOrder_Item template= new ReqOrder_Item(0);
            changList(template);
        }
        public void refreshList(){sendMessage("getReqOrder","");}
        public void changList(ReqOrder_Item ul) {adapter.updateAdapter(ul);}

        //SEND MESSAGE TO MAIN
        public void sendMessage(String msg,String val) {
            // Throws if mCommChListner has not been set by onAttach.
            mCommChListner.setCommunication(msg,val);
        }
        ////////ON ATACH FOR GET CONNECTION CHANNEL

        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // A host activity that does not implement CommunicationChannel fails here with
            // ClassCastException.
            if (activity instanceof CommunicationChannel)
                mCommChListner =(CommunicationChannel) activity;
            else throw new ClassCastException();
        }
        //ON RESUME
        public void onResume() {
            super.onResume();
           // Restores the button from the saved flag, because the view is rebuilt after the
           // fragment returns.
           setDriverStatus(prefs_serv.getBoolean("driverStartWorking", false));
        }
        //ON DESTOR
        public void onDestroy(){
            // Stops the service and clears both flags, so the next time this screen is created the
            // driver starts as not working.
            super.onDestroy();
            sendMessage("stopService", "");
            editor_serv.putBoolean("driverRecUser", false);
            editor_serv.putBoolean("driverStartWorking", false);
            editor_serv.commit();

        }


    @Override
    public void onButtonClickListner() {
          sendMessage("markMap","");
    }
}
