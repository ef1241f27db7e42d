/*
 * Shows the customer waiting list from the Registro table and routes to the screen that creates or
 * edits entries. onCreate loads each row once into five parallel lists and four text columns, with
 * minutes waited computed against the moment the screen opened. A long press on the names column
 * opens a menu of customers plus a "Nuevo Registro" entry. Picking a customer opens
 * PonerenListadeEspera with that row's data. Picking the extra entry, or pressing the new button,
 * opens it with no extras. The back key is ignored; the back button returns to HostMesas.
 */
package soft.pacific.ps_host;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ListadeEspera extends Activity {

    ComandasBD registro;
	TextView registros;
    /**
     * Parallel lists: index i of each one describes the same Registro row, and menu item orders
     * index into them.
     */
    ArrayList<String>arrayorden = new ArrayList<String>();
    ArrayList<String>arraynombre = new ArrayList<String>();
    ArrayList<String>arraypersonas = new ArrayList<String>();
    ArrayList<String>arraycuenta = new ArrayList<String>();
    ArrayList<String>arrayhora = new ArrayList<String>();
    String id;
    String nombre;
    String personas;
    String cuentas;
    String diferencia;
    String horas;
    SQLiteDatabase db;
    int maxindex;
    Calendar calendario;
    int din;
    int posicion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listade_espera);

        Button rnuevo = (Button)findViewById(R.id.rnuevo);
        Button back = (Button)findViewById(R.id.back);
        TextView tvnombre = (TextView)findViewById(R.id.tvnombre);
        TextView tvorden = (TextView)findViewById(R.id.tvorden);
        TextView tvtiempo = (TextView)findViewById(R.id.tvtiempo);
        TextView tvpersonas = (TextView)findViewById(R.id.tvpersonas);

    	calendario = new GregorianCalendar();
    	
        // Abre la BD
    	
        registro = new ComandasBD
        		(this,"DBComanda", null, 8);
        // Name and version 8 must match ComandasBD's other users so the same schema is opened.
        db = registro.getWritableDatabase();
    		
		Cursor r = db.rawQuery
    			("SELECT Id, Nombre, Personas, Cuentas, Tiempo FROM Registro" , null);
    	// The count bounds the loop, and moveToFirst skips it entirely on an empty table.
    	maxindex = r.getCount();
    	
    	if (r.moveToFirst())
    	{       		
    		for (int i = 0; i < maxindex; i++) 
    		{ 			
    			id = r.getString(0);
    			nombre = r.getString(1);
    			personas = r.getString(2);
    			cuentas = r.getString(3);
    			horas = r.getString(4);	
    			// Tiempo must hold the minute of the day. A non-numeric value throws
    			// NumberFormatException and aborts onCreate.
    			int llegada=Integer.parseInt(horas);
    			// calendario is fixed at onCreate, so all rows are measured against one instant,
    			// as minutes since midnight.
    			int salida=calendario.get(Calendar.HOUR_OF_DAY)*60+calendario.get(Calendar.MINUTE);
    			int dif;
        		// The comparison wraps across midnight: arrival 1430 (23:50) and now 10 gives 20.
        		if(llegada>salida){dif=(salida+1440)-llegada;}
        			else {dif=salida-llegada;}
        			// Stored as text because the lists, text columns and bundle all carry strings.
        			diferencia= Integer.toString(dif);
        		
                // Rows are appended in cursor order, keeping index i aligned across the five
                // lists.
                arrayorden.add(i, id);
         		arraynombre.add(i, nombre);
         		arraypersonas.add(i, personas);
         		arraycuenta.add(i, cuentas);
         		arrayhora.add(i, diferencia);
         		
     	        tvorden.append(id +"\n\n");
        	    tvnombre.append(nombre+"\n\n");
        	    tvpersonas.append(personas+"\n\n");
        	    tvtiempo.append(diferencia+"\n\n");        	    
               	r.moveToNext();
    		}
    	}
    
    	// Everything the handlers need is already in the lists, so the cursor and database can
    	// close here.
    	r.close();
        db.close();
        
        back.setOnClickListener(new  View.OnClickListener() {
     		@Override
     		public void onClick(View v) {
				// Nueva actividad
		        Intent i = new Intent(ListadeEspera.this, HostMesas.class);
		        startActivity(i);
		        finish();
 			}
     	});
        
        // Starts the entry screen with no extras, which selects its new-record path, as the "Nuevo
        // Registro" menu item does.
        rnuevo.setOnClickListener(new  View.OnClickListener() {
     		@Override
     		public void onClick(View v) {
				// Nueva actividad
		        Intent nuevo = new Intent(ListadeEspera.this, PonerenListadeEspera.class);
		        startActivity(nuevo);
		        finish();
		        db.close();
 			}
     	});
    	
    	//Asignamos el TextView al Menu Flotante
        registerForContextMenu(tvnombre);
		tvnombre.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) { 
        		toast("Pulse prolongadamente para seleccionar un cliente").show();
			}
		});
	}
	   
//	Toast
	public Toast toast (String texto){ 
		Toast efe = Toast.makeText(getApplicationContext(), 
				texto,	Toast.LENGTH_LONG); 
		return efe; 
		}
//	Desactivar el botón atrás
	@Override
	public void onBackPressed() {
	};
		
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Cliente");
        for (int i =0; i < arraynombre.size(); i++){
			nombre = arraynombre.get(i);
	      	menu.add(0, v.getId(), i, nombre);
        }
        // Order size+1 leaves this entry after every customer and outside the list indexes.
        menu.add(0, v.getId(), arraynombre.size()+1, "Nuevo Registro");
	 }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		
		// Matching is by title, so a customer whose name is exactly "Nuevo Registro" also takes
		// this branch.
		if(item.getTitle().equals("Nuevo Registro")){
			Intent ponerenlista = new Intent(this, PonerenListadeEspera.class);
			startActivity(ponerenlista);
			finish();
			db.close();
		}else{
		
		// For customers, the order equals the list index set in onCreateContextMenu.
		posicion = item.getOrder();
		id = arrayorden.get(posicion);
		nombre = item.getTitle().toString();
		personas = arraypersonas.get(posicion);
		diferencia = arrayhora.get(posicion);
		String cuenta = arraycuenta.get(posicion);
		Intent ponerenlista = new Intent(this, PonerenListadeEspera.class);
		Bundle bundle = new Bundle();//Creamos el Bundle
        bundle.putString("id",id);
		bundle.putString("nombre", nombre);		
		bundle.putString("personas", personas);
		// The "horas" extra carries minutes already waited, computed in onCreate, not the stored
		// arrival time.
		bundle.putString("horas", diferencia);
		bundle.putString("cuenta", cuenta);      
        ponerenlista.putExtras(bundle);//Añadimos el Bundle al intent
		startActivity(ponerenlista);
		finish();
		// Both branches finish this screen, so the list is rebuilt from the database the next time
		// it opens.
		db.close();
	}
		return true;
	}
}
