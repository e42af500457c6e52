/*
 * Shows price, seat position, order and delivery-customer details for one ticket. onCreate takes a
 * list of InfoResults from the intent extra stored under INFORMATION and looks up all text views.
 * onStart then fills them from the list's first element each time the screen becomes visible, so
 * the extra must be present and non-empty before onStart runs.
 */
package de.bratero.smartscan.activity;

import android.os.Bundle;
import android.widget.TextView;

import de.bratero.smartscan.R;
import de.bratero.smartscan.base.BaseActivity;
import de.bratero.smartscan.models.InfoResults;

import java.io.Serializable;
import java.util.ArrayList;

public class TicketInfoActivity extends BaseActivity {

    private ArrayList<InfoResults> infos;
    private TextView price;
    private TextView row;
    private TextView seat;
    private TextView sector;
    private TextView subsector;
    private TextView site;

    private TextView contractDate;
    private TextView contractPresalesite;
    private TextView contractNumber;
    private TextView contractPlace;

    private TextView shippingCustomerName;
    private TextView shippingCustomerNumber;
    private TextView shippingCustomerStreet;

    /**
     * Extra key built from the class name, so it reads
     * de.bratero.smartscan.activity.TicketInfoActivity.INFO; callers must put the list under this
     * key.
     */
    public static String INFORMATION = TicketInfoActivity.class.getName() + ".INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_info);

        // The cast to ArrayList<InfoResults> is unchecked; a missing extra leaves infos null.
        Serializable s = getIntent().getSerializableExtra(INFORMATION);
        if(s != null){
            infos = (ArrayList<InfoResults>) s;
        }

        // Views are looked up once here and reused by every onStart.
        price = findViewById(R.id.ticketinfo_price);
        row = findViewById(R.id.ticketinfo_row);
        seat = findViewById(R.id.ticketinfo_seat);
        sector = findViewById(R.id.ticketinfo_sector);
        subsector = findViewById(R.id.ticketinfo_subsector);
        site = findViewById(R.id.ticketinfo_site);

        contractDate = findViewById(R.id.ticketinfo_contractinfo_date);
        contractPresalesite = findViewById(R.id.ticketinfo_contractinfo_presalesite);
        contractNumber = findViewById(R.id.ticketinfo_contractinfo_number);
        contractPlace = findViewById(R.id.ticketinfo_contractinfo_place);

        shippingCustomerName = findViewById(R.id.ticketinfo_shippingcustomer_name);
        shippingCustomerNumber = findViewById(R.id.ticketinfo_shippingcustomer_number);
        shippingCustomerStreet = findViewById(R.id.ticketinfo_shippingcustomer_street);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only the first result is shown; any further entries in the list are ignored.
        InfoResults ir = infos.get(0);

        price.setText(ir.getPreiskategorie());
        row.setText(ir.getReihe());
        seat.setText(ir.getPlatz());
        sector.setText(ir.getBereich());
        subsector.setText(ir.getUnterbereich());
        site.setText(ir.getSeite());

        contractDate.setText(ir.getAuftragsdatum());
        contractPresalesite.setText(ir.getVVKStelle());
        contractNumber.setText(ir.getAuftragsID());
        contractPlace.setText(ir.getOrt());

        shippingCustomerName.setText(ir.getKunde());
        shippingCustomerNumber.setText(ir.getLieferkundenNr());
        shippingCustomerStreet.setText(ir.getStrasse());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
