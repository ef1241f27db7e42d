/*
 * Searches the reservations stored locally, filtering by a column chosen in a spinner, and lists
 * each match as a TextView inside llpadre. The "fecha" filter uses a date text field filled from a
 * DatePickerDialog and needs an exact match. Every other filter uses a free-text field and a LIKE
 * substring match. The database is opened on each search click and closed at its end. The date
 * picker listener also builds webfecha by reversing the order of the date parts.
 */
package soft.pacific.ps_host;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BuscaReservacion extends Activity {

	//Variables y elementos.
	static final int DATE_DIALOG_ID = 3;
	/**
	 * Initial year, month and day for the date picker, seeded from today in onCreate.
	 */
	int mYear;
	int mMonth;
	int mDay;
	EditText cod;
	TextView fec;
	String codcli, webfecha;
	Calendar calendario;
	ComandasBD usdbh;
	SQLiteDatabase db;
	TextView tvresult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_busca_reservacion);
		 cod = (EditText) findViewById(R.id.codi);
		 fec = (TextView) findViewById(R.id.fec); 
		 final Button buscar = (Button) findViewById(R.id.btbus);
		 calendario = new GregorianCalendar();
		 usdbh = new ComandasBD(this,"DBComanda", null, 8);	
		 final Spinner spbusca = (Spinner) findViewById(R.id.spbusca);
		 final LinearLayout llpadre = (LinearLayout) findViewById(R.id.llpadre);
		 // Each entry is inserted into the WHERE clause as a column name, so it must match a
		 // Reservacion column defined in ComandasBD.
		 String[] elementos = new String[]{"IdCliente", "Nombre", "Telefono", "fecha", "Hora", "idEvento"};
		 ArrayAdapter<String> adaptador=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, elementos);
		 adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spbusca.setAdapter(adaptador);
		 
		 
		// Starts the date field at today's date in dd/MM/yyyy form.
		fec.setText(fechabd());
		
		mYear = calendario.get(Calendar.YEAR);
        mMonth = calendario.get(Calendar.MONTH);
        mDay = calendario.get(Calendar.DAY_OF_MONTH);

		//Sentencias Condicionales
        spbusca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing "fecha" hides the text field and shows the date field; any other choice
				// does the opposite.
				if(spbusca.getSelectedItem().toString() == "fecha"){
					cod.setVisibility(View.GONE);
					fec.setVisibility(View.VISIBLE);
				}else{
					cod.setVisibility(View.VISIBLE);
					fec.setVisibility(View.GONE);
				}				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
		buscar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				db =usdbh.getWritableDatabase();
				// Clears the previous results before each search.
				llpadre.removeAllViews();
				
				codcli = cod.getText().toString();
				
				// An empty text field blocks the search only while the date field is hidden, that
				// is, for every filter except "fecha".
				if(codcli.length() == 0 && !fec.isShown() ){
					//Toast datos vacíos
					Toast.makeText(getApplicationContext(), "Inserta datos", Toast.LENGTH_SHORT).show();
				}else{
					try {
						//Query de búsqueda según el filtro seleccionado.
						String filtro = spbusca.getSelectedItem().toString();
						Cursor c;
						if(filtro.equals("fecha")){
							// Exact match against the date string as it is shown in the field.
							c = db.rawQuery("SELECT Nombre, Personas, idMesa, area FROM Reservacion WHERE " +filtro+ " = ?", new String[]{fec.getText().toString()});
						}else{
							// Substring match: for example, "55" matches a stored phone "5551234".
							c = db.rawQuery("SELECT Nombre, Personas, idMesa, area FROM Reservacion WHERE " +filtro+ " LIKE ?", new String[]{"%"+codcli+"%"});
						}
						
						if(c.moveToFirst()){
							do{
							//Muestra textos
							tvresult = new TextView(getApplicationContext());
							// Builds one line per row in the form "<name> No. Personas: <n> Mesa:
							// <m> Area: <a>".
							String result = c.getString(0)+" No. Personas: "+c.getString(1)+" Mesa: "+c.getString(2)+" Area: "+c.getString(3);
							tvresult.append(result+"\n\n");
							llpadre.addView(tvresult);
							tvresult.setTextSize(20);
							int color = Color.parseColor("#000000");
							tvresult.setTextColor(color);
							
							}while(c.moveToNext());
							}else{
							//Sin resultados
							llpadre.removeAllViews();
							Toast.makeText(getApplicationContext(), "No hay resultados", Toast.LENGTH_LONG).show();
							}
							// Reached after both branches; if an exception is thrown, the catch
							// shows its text instead.
							c.close();
						}catch(Exception e){
							
							Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
						}
				}
				// The database is closed after every click and reopened on the next one.
				db.close();
			}
		});
		
		fec.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				   // The first call builds the dialog through onCreateDialog, and later calls
				   // reuse it.
				   showDialog(DATE_DIALOG_ID);
				
			}
		});

	}
	
	//DatePicketController
    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for any id other than DATE_DIALOG_ID.
        Dialog dialog = null;
         switch (id) {
        case DATE_DIALOG_ID:
                  dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
               break;
         }
         
         return dialog;
    }
    
    
	//Metodo para obtener la fecha en base al Calendar
	public DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int dayOfMonth, int monthOfYear) 
		{  
			mYear = year;
			mDay = dayOfMonth +1;
			mMonth = monthOfYear;
			
				// Values below 10 get a leading zero: mMonth 3 and mDay 12 give "03/12/" followed
				// by the year.
				if (mMonth<10  && mDay<10) { 
					fec.setText(("0"+mMonth) + "/" + ("0"+mDay) + "/"+ mYear); 
				}else if(mMonth<10 && mDay>=10){
					fec.setText(("0"+mMonth) + "/"  + mDay + "/"+ mYear); 
				}else if(mMonth>=10 && mDay<10){
					fec.setText( mMonth + "/" + ("0"+mDay) + "/"+ mYear); 							
				}else if(mMonth>=10 && mDay>=10){
					fec.setText(mMonth + "/" + mDay + "/"+ mYear);
				}
				
				webfecha = fec.getText().toString();
				String webfecha1="",webfecha2="",webfecha3="";
				// Splits on "/" and rejoins the parts in reverse order, so "03/12/" plus the year
				// becomes the year followed by "12" and "03"; the loop assigns the same three
				// values on every pass.
				String[] fechasplit = webfecha.split("/");
						for (int i = 0; i < fechasplit.length; i++) {
					     webfecha1 = fechasplit[2];
					     webfecha2 = fechasplit[1];
					     webfecha3 = fechasplit[0];			
							}
				webfecha = webfecha1+webfecha2+webfecha3;
		}
	};
	
	//Función para obtener la fecha del sistema.
	 private String fechabd(){
		   // Formats the current system date as dd/MM/yyyy.
		   Calendar cal = new GregorianCalendar();
		   SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		   Date date = cal.getTime();
		   String formatteDate = df.format(date);

		   return formatteDate;
	   }
}
