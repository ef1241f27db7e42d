/*
 * Shows the waiting list stored in the Registro table so that a host can pick a customer for a
 * table. The table id and "cupo" arrive as intent extras. onCreate reads every row once, computes
 * minutes waited, and fills five parallel lists plus four text columns. A long press on the names
 * column opens a context menu with one item per customer. Choosing one forwards that row, the
 * table id and cupo to AsignarMesa and closes this screen. The back key is ignored, so the only
 * exit is the return button.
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

public class ListaAsignar extends Activity {

    ComandasBD registro;
    TextView registros;
    /**
     * The five lists are parallel: index i in each one holds the same Registro row, and
     * context-menu item orders depend on that.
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
    String horas;
    String cupo;
    SQLiteDatabase db;
    int maxindex;
    Calendar calendario;
    int din;
    int posicion;
    /**
     * Table id from the "id" extra; it is forwarded as "idmesa" so AsignarMesa knows which table
     * to fill.
     */
    String idmesa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_asignar);
		
        TextView tvnombre = (TextView)findViewById(R.id.tvnombre);
        TextView tvorden = (TextView)findViewById(R.id.tvorden);
        TextView tvtiempo = (TextView)findViewById(R.id.tvtiempo);
        TextView tvpersonas = (TextView)findViewById(R.id.tvpersonas);
        Button volver = (Button)findViewById(R.id.volvAtras);
    	calendario = new GregorianCalendar();
        
		// Recuperar el ID de la mesa
    	
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, which would throw here;
		// callers must pass "id" and "cupo".
		idmesa = extras.getString("id");
		cupo = extras.getString("cupo");
		
        volver.setOnClickListener( new  View.OnClickListener() {
     		@Override
     		public void onClick(View v) {
				// Nueva actividad
		        Intent i = new Intent(ListaAsignar.this, HostMesas.class);
		        startActivity(i);
		        finish();
 			}
     	});
        
        
        // Abre la BD
    	
        registro = new ComandasBD
        		(this,"DBComanda", null, 8);
        // Database name and version 8 must match the other screens so ComandasBD opens the same
        // schema.
        db = registro.getWritableDatabase();
      		
		Cursor r = db.rawQuery
    			("SELECT Id, Nombre, Personas, Cuentas, Tiempo FROM Registro" , null);
    	// The row count drives the loop, and moveToFirst guards the empty table, which leaves
    	// every list and column empty.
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
    			// calendario is created once in onCreate, so every row is measured against the
    			// same instant, in minutes of the day.
    			int salida=calendario.get(Calendar.HOUR_OF_DAY)*60+calendario.get(Calendar.MINUTE);
    			int dif;
            		// Minutes of the day are compared, so the difference wraps across midnight.
            		// Arrival 1430 (23:50) and now 10 gives (10+1440)-1430 = 20.
            		if(llegada>salida){dif=(salida+1440)-llegada;}
            			else {dif=salida-llegada;}
            			String diferencia= Integer.toString(dif);
                		 
                // add(i, ...) appends here because rows are added in order starting from 0.
                arrayorden.add(i, id);
         		arraynombre.add(i, nombre);
         		arraypersonas.add(i, personas);
         		arraycuenta.add(i, cuentas);
         		arrayhora.add(i, diferencia);
         		
     	        tvorden.append(id +"\n\n");
        	    tvnombre.append(nombre+"\n\n");
        	    tvpersonas.append(personas+"\n\n");
        	    tvtiempo.append(diferencia+"\n"+"\n");
               	r.moveToNext();
    		}
    	}
    	// The cursor and database are closed once the lists hold everything the menu handlers
    	// need.
    	r.close();
    	db.close();
    	//Asignamos el TextView al Menu Flotante
        registerForContextMenu(tvnombre);
		// A plain tap only shows a hint; selection needs the long press registered for the context
		// menu.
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
		
// Asignando el Context Menu al TextView
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Asignar mesa a:");
        // Each item's order is its list index, which onContextItemSelected uses to find the
        // matching row.
        for (int i =0; i < arraynombre.size(); i++){
			nombre = arraynombre.get(i);
	      	menu.add(0, v.getId(), i, nombre);
        }
    }
    
//  Menu Item Listener
	@Override
    public boolean onContextItemSelected(MenuItem item) {		
		// The order set in onCreateContextMenu indexes the parallel lists; the title is taken from
		// the menu item itself.
		posicion = item.getOrder();
		id = arrayorden.get(posicion);
		nombre = item.getTitle().toString();
		personas = arraypersonas.get(posicion);
		// horas now holds minutes already waited, not the stored arrival time.
		horas = arrayhora.get(posicion);
		String cuenta = arraycuenta.get(posicion);
		Intent asignarmesa = new Intent(this, AsignarMesa.class);
		Bundle bundle = new Bundle();//Creamos el Bundle
        bundle.putString("idmesa",idmesa);
		bundle.putString("id",id);
		bundle.putString("nombre", nombre);		
		bundle.putString("personas", personas);
		bundle.putString("horas", horas);
		bundle.putString("cuenta", cuenta);
		// estado is always sent as "0" from this screen.
		bundle.putString("estado", "0");        
		bundle.putString("cupo", cupo);        
        asignarmesa.putExtras(bundle);//Añadimos el Bundle al intent
        startActivity(asignarmesa);
        // finish removes this screen, so returning from AsignarMesa does not show a stale list.
        finish();
        
		return true;
	}
}
