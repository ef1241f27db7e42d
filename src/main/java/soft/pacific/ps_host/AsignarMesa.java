/*
 * Shows one table's details received through intent extras and lets the host assign a party to it,
 * release it, open the list screen or go back to the table view. The table state in the extras
 * decides which buttons are enabled. Assigning and releasing each call WSConexion in a background
 * task, which stores the raw XML reply in a field. onPostExecute then parses that reply with
 * MetodosDOM, reading the first two attributes of each "asignacion" element. A successful
 * assignment also deletes the matching row from the local Registro table. The service URL and the
 * "Cadena" value come from the "Configuracion" shared preferences.
 */
package soft.pacific.ps_host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AsignarMesa extends Activity {

	//Deficinición de variables
	EditText nom,  per, cuen;
	/**
	 * These fields are shared between the click handlers and the background tasks: nomb, pert,
	 * cuent, idme, urlfinal and cadena are set on the UI thread before execute() and read in
	 * doInBackground, while asignarmesa and desasignarmesa hold the XML replies.
	 */
	String cadena, urlfinal, id, nomb, pert, cuent, idme, descripcion, exitoso, asignarmesa, desasignarmesa;
	ComandasBD registro;
	SQLiteDatabase db;
	Document desasignar, asignar;
	NodeList items;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asignar_mesa);
		
		//Creación de botones y Controles.
		Button lista = (Button) findViewById(R.id.lista);
		Button asignar = (Button) findViewById(R.id.asignar);
		nom = (EditText) findViewById(R.id.nom);
		per = (EditText) findViewById(R.id.per);
		cuen = (EditText) findViewById(R.id.cuen);
		TextView idmesa = (TextView) findViewById(R.id.idmesa);
		Button desasignar = (Button) findViewById(R.id.desasignar);
		ImageView imgmesa = (ImageView) findViewById(R.id.imgmesa);
		Button volver = (Button) findViewById(R.id.Volv);
		
		//Obtención de valores de Configuración.
		SharedPreferences config = getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
        // Falls back to "Default" when no service URL has been saved, and to an empty string for
        // the chain value.
        urlfinal = config.getString("URLWebServices", "Default");
        cadena = config.getString("Cadena", "");
		
		Bundle extras = getIntent().getExtras();
		// getExtras() returns null when the intent carries no extras, so this screen needs to be
		// started with them; idm is final so the lista listener can capture it.
		final String idm = extras.getString("idmesa");
		idme = idm;
		id = extras.getString("id");
		String nombre = extras.getString("nombre");
		String personas = extras.getString("personas");
		String cuenta = extras.getString("cuenta");
		String estado = extras.getString("estado");
		final String cupo = extras.getString("cupo");
		//Condición de estado para las mesas.
		if(!estado.equals("0")){
			lista.setEnabled(false);
			asignar.setEnabled(false);
			imgmesa.setImageResource(R.drawable.mesa_ocupada);
		}else{
			lista.setEnabled(true);
			asignar.setEnabled(true);
			desasignar.setEnabled(false);
			imgmesa.setImageResource(R.drawable.mesa_vacia);
		}	
		// For example, idm "5" and cupo "4" show "Mesa 5 Cupo 4".
		idmesa.setText("Mesa "+idm+" Cupo "+cupo);
		nom.setText(nombre);
		per.setText(personas);
		cuen.setText(cuenta);
		
		volver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AsignarMesa.this, HostMesas.class);
				startActivity(i);
				finish();				
			}
		});
		
		asignar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if( nom.getText().length()!=0 && per.getText().length()!=0 && cuen.getText().length()!=0){
					//Validación de espacios, si las personas que se asignan no sobrepasan el cupo.
					int cupomesa = Integer.parseInt(cupo);
					int personasasignadas = Integer.parseInt(per.getText().toString());
					if(cupomesa>=personasasignadas){
						//Asiganr mesas
						nomb = nom.getText().toString();
						pert = per.getText().toString();
						cuent = cuen.getText().toString();
						tareaAsynk tarea = new tareaAsynk();
						tarea.execute();
						// Returns to HostMesas right after starting the task without waiting for
						// the reply; the result toast comes later from onPostExecute using the
						// application context.
						Intent i = new Intent(AsignarMesa.this, HostMesas.class);
						startActivity(i);
						finish();
					}else{
						toast("La mesa no es lo suficientemente grande, por favor elija otra").show();	
					}					
				}else{
					toast("Hay campos vacíos").show();
				}
			}
		});
		
		desasignar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Starts the release request and closes this screen without waiting for the reply.
				tareaAsynk2 tarea2 = new tareaAsynk2();
				tarea2.execute();
				finish();
			}
		});
		
		lista.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//Intento de conexión con ListaAsignar.class
				Intent listaasignar = new Intent(AsignarMesa.this, ListaAsignar.class);
				// Passes the table id and its capacity on to ListaAsignar.
				Bundle extras = new Bundle();
				extras.putString("id", idm);
				extras.putString("cupo", cupo);
				listaasignar.putExtras(extras);
				startActivity(listaasignar);
				finish();
			}
		});
	}

	//Mensajes tipo Toast.
	public Toast toast (String texto){
		Toast aviso = Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);
		return aviso;
	}
	
	@Override
	public void onBackPressed() {
		//Bloqueo del botón back.
	}
	
	//Tarea Asincrona para desaginar Mesas.
	private class tareaAsynk2 extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			WSConexion mesa = new WSConexion();
			
			desasignarmesa = mesa.DesasignarMesa(idme, urlfinal, cadena);
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
									
			if(result == true){
				
				try {
					
					MetodosDOM parseasignacion = new MetodosDOM();
					desasignar = parseasignacion.xmlDOM(desasignarmesa);
					Element root = desasignar.getDocumentElement();
//Variables asociadas al xml de servicio.
					items = root.getElementsByTagName("asignacion");
					
					// Shows the description of every "asignacion" element as its own toast.
					for (int i=0;i<items.getLength();i++){
						 
					       
					       //Get specific attribute
					       Node item = items.item(i);
					       NamedNodeMap attributes = item.getAttributes();
					       // Attributes are taken by position: index 0 is read as the success flag
					       // and index 1 as the description.
					       Attr atriexitoso = (Attr)attributes.item(0);
					       Attr atridescripcion = (Attr)attributes.item(1);
						  
					       exitoso = atriexitoso.getValue();
					       descripcion = atridescripcion.getValue();
					       toast(descripcion).show();
					       
					}
										
				}catch (Exception e) {
					
					toast("Ha ocurrido un error" + e.toString()).show();
				}
				
			}
			
		}
		
	}
	
	//Tarea asincrona para asignar Mesas
	private class tareaAsynk extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			WSConexion mesa = new WSConexion();
			
			// Sends the table id, name, number of people and account to the service.
			asignarmesa = mesa.Asignarmesa(idme, nomb, pert, cuent, urlfinal, cadena);
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
									
			// Opens the local database (name "DBComanda", version 8) on the UI thread; it is
			// closed at the end of this method whatever the result.
			registro = new ComandasBD(getApplicationContext(), "DBComanda", null, 8);
			db=registro.getWritableDatabase();	
			if(result == true){
				
				try {
					
					MetodosDOM parseasignacion = new MetodosDOM();
					asignar = parseasignacion.xmlDOM(asignarmesa);
					Element root = asignar.getDocumentElement();
//Variables asociadas al xml de servicio.
					items = root.getElementsByTagName("asignacion");
					
					// Each pass overwrites exitoso and descripcion, so only the last "asignacion"
					// element decides the outcome.
					for (int i=0;i<items.getLength();i++){
						 
					       
					       //Get specific attribute
					       Node item = items.item(i);
					       NamedNodeMap attributes = item.getAttributes();
					       Attr atriexitoso = (Attr)attributes.item(0);
					       Attr atridescripcion = (Attr)attributes.item(1);
						  
					       exitoso = atriexitoso.getValue();
					       descripcion = atridescripcion.getValue();
					       
					}
					//Condición de Exitoso y descripción del XML.
					if(exitoso.equals("0") && descripcion.equals("Mesa asignada")){
					toast("Mesa Asignada a " + nom.getText().toString()).show();
					//Query con sentencia DELETE.
					db.execSQL("DELETE FROM Registro WHERE Id=?", new Object[]{id});
					}else{
						toast("La mesa no fue asignada").show();
					}
				}catch (Exception e) {
					toast("Ha ocurrido un error" + e.toString()).show();
				}
			}
			db.close();
		}
		
	}
}
