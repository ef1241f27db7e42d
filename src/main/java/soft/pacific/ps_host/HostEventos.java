/*
 * Shows a table of events fetched from a web service and filtered by status. On start it reads the
 * service URL and a connection string from preferences, and the user's code and profile from the
 * local Usu table; the profile decides whether the settings tab is visible. Each radio button
 * writes estatus and starts a new tareaAsynk. That task downloads the event XML in the background,
 * then in onPostExecute rebuilds the table and gives each row a click handler that opens
 * EventoNuevo with that event's fields. The mesas, reservaciones and configuracion tabs start
 * their own activity and finish this one.
 */
package soft.pacific.ps_host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class HostEventos extends Activity {

	/**
	 * Loop index of the row-building loop in onPostExecute, kept as a field rather than a local.
	 */
	int i;
	String codigo;
	/**
	 * Web service base URL from the Configuracion preferences; it is passed to every WSConexion
	 * call.
	 */
	String urlfinal;
	/**
	 * Raw XML reply written by tareaAsynk.doInBackground and parsed later in onPostExecute on the
	 * UI thread.
	 */
	String eventos;
	String cadena;
	// "0" vigentes, "1" celebrados, "2" cancelados
	String estatus = "0";
	/**
	 * Result of the eventosCelebrados call, stored by tareaAsynk2.
	 */
	String celeb;
	/**
	 * Profile value of the last row read from Usu; onCreate compares it with "0" and "1".
	 */
	String perfil;
	String siguienteid;
	Cursor c;
	SQLiteDatabase db;
	ComandasBD usdbh;
	/**
	 * Parsed DOM of the latest eventos reply.
	 */
	Document muestraeventos;
	NodeList items;
	/**
	 * Parallel lists: index n of each list holds one attribute of the n-th Evento element in the
	 * reply.
	 */
	ArrayList<String> arrayid = new ArrayList<String>();
	ArrayList<String> arraynombre = new ArrayList<String>();
	ArrayList<String> arrayfecha = new ArrayList<String>();
	ArrayList<String> arrayhora = new ArrayList<String>();
	ArrayList<String> arraycover = new ArrayList<String>();
	ArrayList<String> arrayimagen = new ArrayList<String>();
	ArrayList<String> arraytolerancia = new ArrayList<String>();
	ArrayList<String> arraycargo = new ArrayList<String>();
	TableRow tablerow1;
	TableLayout tablapadre2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_host_eventos);

		TextView mesas = (TextView)findViewById(R.id.mesas);
		TextView reservaciones = (TextView)findViewById(R.id.reservaciones);
		TextView configuracion = (TextView)findViewById(R.id.configuracion);
		Button agregar = (Button)findViewById(R.id.agregar);

		RadioButton vigentes = (RadioButton)findViewById(R.id.vigentes);
		RadioButton celebrados = (RadioButton)findViewById(R.id.celebrados);
		RadioButton cancelados = (RadioButton)findViewById(R.id.cancelados);
		tablapadre2 = (TableLayout)findViewById(R.id.tablapadre2);
		tablerow1 = (TableRow)findViewById(R.id.tableRow1);
		// Both keys fall back to the literal "Default" when no value has been saved.
		SharedPreferences prefs=getSharedPreferences("Configuracion",Context.MODE_PRIVATE);
		urlfinal = prefs.getString("URLWebServices", "Default");
		cadena = prefs.getString("Cadena", "Default");

		// Opens the local DBComanda database at schema version 8 through the ComandasBD helper.
		usdbh = new ComandasBD(this, "DBComanda", null, 8);
		db = usdbh.getWritableDatabase();
		// When Usu has several rows the loop overwrites codigo and perfil each time, so the last
		// row's values are the ones kept.
		c = db.rawQuery("SELECT id, codigo, perfil FROM Usu", null);
		if (c.moveToFirst()){
			do{
				codigo= c.getString(1);
				perfil= c.getString(2);
			}while(c.moveToNext());
			db.close();
			c.close();
		}

		c.close();

		// perfil is assigned only when the query returns at least one row. Profiles "0" and "1"
		// see the settings tab; any other value hides it and frees its space (GONE).
		if (perfil.equals("0") || perfil.equals("1")){
			configuracion.setVisibility(View.VISIBLE);
		}else{
			configuracion.setVisibility(View.GONE);
		}
		db.close();

		// Starts the celebrated-events request at the same time as the first list load; the two
		// tasks run independently.
		tareaAsynk2 tarea2 = new tareaAsynk2();
		tarea2.execute();
		// Sets the filter to current events before the first load, so the screen opens on the
		// vigentes list.
		estatus = "0";
		tareaAsynk tarea1 = new tareaAsynk();
		tarea1.execute();

				
		// An AsyncTask instance can run only once, so every click builds a new task. estatus is
		// written first because doInBackground reads the field when it runs.
		vigentes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				estatus = "0";
				tareaAsynk tarea1 = new tareaAsynk();
				tarea1.execute();

			}
		});
		cancelados.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				estatus = "2";
				tareaAsynk tarea1 = new tareaAsynk();
				tarea1.execute();

			}
		});
		celebrados.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				estatus = "1";
				tareaAsynk tarea1 = new tareaAsynk();
				tarea1.execute();
			}
		});
		// Opens EventoNuevo with no extras, unlike a row click, which passes the event's fields.
		agregar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent agregar = new Intent(HostEventos.this, EventoNuevo.class);
				startActivity(agregar);
			}
		});
		
		// finish() drops this screen after navigating, so Back does not return to it.
		mesas.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Intent a = new Intent(HostEventos.this, HostMesas.class);
				startActivity(a);
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
				finish();
			}
		});

		reservaciones.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent con = new Intent(HostEventos.this, HostReservaciones.class);
				startActivity(con);
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
				finish();
			}
		});

		// Uses the left-side animations, while the mesas and reservaciones tabs use the right-side
		// pair.
		configuracion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent a = new Intent(HostEventos.this, HostConfiguracion.class);
				startActivity(a);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
				finish();
			}
		});
	}
	/**
	 * Only builds the Toast; callers must call show() on the result.
	 */
	public Toast toast(String texto)
	{	
		Toast efe;
		efe = Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);	
		return efe;
	}

	/**
	 * Fetches celebrated events off the UI thread; the reply is kept in celeb and onPostExecute
	 * does nothing with it.
	 */
	private class tareaAsynk2 extends AsyncTask<Void,Integer,Boolean>{


		@Override
		protected Boolean doInBackground(Void... params) {

			WSConexion celebrados = new WSConexion();
			celeb = celebrados.eventosCelebrados(urlfinal, cadena);

			return true;
		}

		protected void onProgressUpdate(Integer...values){

		}
		@Override
		protected void onPreExecute(){

		}
		@Override
		protected void onPostExecute(Boolean result){

			if(result){

			}	
		}
	}
	/**
	 * Loads the list for the current estatus and redraws the whole table. Each run appends to the
	 * parallel lists at the same indexes as the rows it builds.
	 */
	private class tareaAsynk extends AsyncTask<Void,Integer,Boolean>{


		@Override
		protected Boolean doInBackground(Void... params) {

			WSConexion listaeventos = new WSConexion();
			// estatus is read here on the background thread, so the filter used is whatever the
			// field holds when the task starts working.
			eventos = listaeventos.listaEventos(estatus, urlfinal, cadena);

			return true;
		}

		protected void onProgressUpdate(Integer...values){

		}
		@Override
		protected void onPreExecute(){

		}
		@Override
		protected void onPostExecute(Boolean result){

			// doInBackground always returns true, so this branch always runs.
			if(result){
				try{
					// Clears the previous rows and header so that switching filters does not stack
					// tables.
					tablapadre2.removeAllViews();

					// Header row whose six columns line up with the six visible cells added to
					// each event row.
					TableRow fila0 = new TableRow(getApplicationContext());
					tablapadre2.addView(fila0);

					TextView tvnom =  new TextView(getApplicationContext());
					TextView tvfe =  new TextView(getApplicationContext());
					TextView tvhor =  new TextView(getApplicationContext());
					TextView tvcov =  new TextView(getApplicationContext());
					TextView tvcargo =  new TextView(getApplicationContext());
					TextView tvtolerancia =  new TextView(getApplicationContext());

					tvnom.setText("Nombre");
					tvnom.setTextSize(20);
					tvnom.setTextColor(Color.parseColor("#000000"));
					tvnom.setPadding(0,0,10,10);
					tvnom.setGravity(Gravity.CENTER);
					fila0.addView(tvnom);

					tvfe.setText("Fecha");
					tvfe.setTextSize(20);
					tvfe.setTextColor(Color.parseColor("#000000"));
					tvfe.setPadding(0,0,10,10);
					tvfe.setGravity(Gravity.CENTER);
					fila0.addView(tvfe);

					tvhor.setText("Hora");
					tvhor.setTextSize(20);
					tvhor.setTextColor(Color.parseColor("#000000"));
					tvhor.setPadding(0,0,10,10);
					tvhor.setGravity(Gravity.CENTER);
					fila0.addView(tvhor);

					tvcov.setText("Cover");
					tvcov.setTextSize(20);
					tvcov.setTextColor(Color.parseColor("#000000"));
					tvcov.setPadding(0,0,10,10);
					tvcov.setGravity(Gravity.CENTER);
					fila0.addView(tvcov);

					tvcargo.setText("Cargo");
					tvcargo.setTextSize(20);
					tvcargo.setTextColor(Color.parseColor("#000000"));
					tvcargo.setPadding(0,0,10,10);
					tvcargo.setGravity(Gravity.CENTER);
					fila0.addView(tvcargo);

					tvtolerancia.setText("Tolerancia");
					tvtolerancia.setTextSize(20);
					tvtolerancia.setTextColor(Color.parseColor("#000000"));
					tvtolerancia.setPadding(0,0,10,10);
					tvtolerancia.setGravity(Gravity.CENTER);
					fila0.addView(tvtolerancia);
					
					// Any parse failure or missing Evento attribute is caught below and reported
					// in a long toast.
					MetodosDOM parseevento = new MetodosDOM();
					muestraeventos = parseevento.xmlDOM(eventos);
					Element root = muestraeventos.getDocumentElement();
					items = root.getElementsByTagName("Evento");
					for (i=0; i<items.getLength();i++){

						// attributes are read by position
						NamedNodeMap attrs = items.item(i).getAttributes();
						// Order used: 0 id, 1 nombre, 2 fecha, 3 hora, 4 cover, 5 imagen, 6 cargo,
						// 7 tolerancia. An element with fewer than eight attributes makes item()
						// return null, which fails on getValue.
						Attr atriid= (Attr)attrs.item(0);
						Attr atrinombre = (Attr)attrs.item(1);
						Attr atrifecha = (Attr)attrs.item(2);
						Attr atrihora = (Attr)attrs.item(3);
						Attr atricover = (Attr)attrs.item(4);
						Attr atrimagen = (Attr)attrs.item(5);
						Attr atricargo = (Attr)attrs.item(6);
						Attr atritolerancia = (Attr)attrs.item(7);

						String id = atriid.getValue();
						String nombre = atrinombre.getValue();
						String fecha = atrifecha.getValue();
						String hora = atrihora.getValue();
						String cover = atricover.getValue();
						String imagen = atrimagen.getValue();
						String cargo = atricargo.getValue();
						String tolerancia = atritolerancia.getValue();

						// add(i, …) inserts at position i, so the get(i) calls below read back the
						// value inserted just now.
						arrayid.add(i, id);
						arraynombre.add(i, nombre);
						arrayfecha.add(i, fecha);
						arrayhora.add(i, hora);
						arraycover.add(i, cover);
						arrayimagen.add(i, imagen);
						arraycargo.add(i, cargo);
						arraytolerancia.add(i, tolerancia);

						TableRow fila = new TableRow(getApplicationContext());
						// The row's view id is its position in this reply.
						fila.setId(i);
						tablapadre2.addView(fila);

						// Declared final so the row's click handler can read their text later.
						final TextView tvnombre =  new TextView(getApplicationContext());
						final TextView tvfecha =  new TextView(getApplicationContext());
						final TextView tvhora =  new TextView(getApplicationContext());
						final TextView tvcover = new TextView(getApplicationContext());
						// idev and img are never added to the row; they only carry the event id
						// and image value to the click handler.
						final TextView idev = new TextView(getApplicationContext());
						final TextView img = new TextView(getApplicationContext());
						final TextView tvcargo2 =  new TextView(getApplicationContext());
						final TextView tvtolerancia2 =  new TextView(getApplicationContext());

						idev.setText(arrayid.get(i));
						img.setText(arrayimagen.get(i));
						tvnombre.setText(arraynombre.get(i));
						tvnombre.setTextColor(Color.parseColor("#000000"));
						tvnombre.setPadding(0,0,10,10);
						fila.addView(tvnombre);

						tvfecha.setText(arrayfecha.get(i));
						tvfecha.setTextColor(Color.parseColor("#000000"));
						tvfecha.setPadding(0,0,10,10);
						fila.addView(tvfecha);

						tvhora.setText(arrayhora.get(i));
						tvhora.setTextColor(Color.parseColor("#000000"));
						tvhora.setPadding(0,0,10,10);
						fila.addView(tvhora);

						// The "$" prefix becomes part of the text, so a cover of "150" is shown,
						// and later passed on, as "$150".
						tvcover.setText("$"+arraycover.get(i));
						tvcover.setTextColor(Color.parseColor("#000000"));
						tvcover.setPadding(0,0,0,10);
						tvcover.setGravity(Gravity.RIGHT);
						fila.addView(tvcover);

						tvcargo2.setText("$"+arraycargo.get(i));
						tvcargo2.setTextColor(Color.parseColor("#000000"));
						tvcargo2.setPadding(0,0,0,10);
						tvcargo2.setGravity(Gravity.RIGHT);
						fila.addView(tvcargo2);

						tvtolerancia2.setText(arraytolerancia.get(i));
						tvtolerancia2.setTextColor(Color.parseColor("#000000"));
						tvtolerancia2.setPadding(0,0,0,10);
						tvtolerancia2.setGravity(Gravity.CENTER);
						fila.addView(tvtolerancia2);

						// Builds the EventoNuevo extras from the row's cells. cover and cargo
						// therefore carry the "$" prefix, and estatus is sent as an int.
						fila.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent desplegar = new Intent(HostEventos.this, EventoNuevo.class);
								desplegar.putExtra("id", idev.getText().toString());
								desplegar.putExtra("nombre", tvnombre.getText().toString());
								desplegar.putExtra("fecha", tvfecha.getText().toString());
								desplegar.putExtra("hora", tvhora.getText().toString());
								desplegar.putExtra("cover", tvcover.getText().toString());
								desplegar.putExtra("imagen", img.getText().toString());
								desplegar.putExtra("cargo", tvcargo2.getText().toString());
								desplegar.putExtra("tolerancia", tvtolerancia2.getText().toString());
								// Reads estatus when the row is clicked, not when the row was
								// built.
								int estatu = Integer.parseInt(estatus);
								desplegar.putExtra("estatus", estatu);
								startActivity(desplegar);

							}
						});
					}					
				}catch(Exception e){
					// Shows the exception text to the user; whatever rows were added before the
					// failure stay in the table.
					toast("Ha ocurrido un error"+e.toString()).show();
				}
			}	
		}
	}
}
